package com.google.firebase.perf;

/** Test fixture: on the class path, it is how the SDK finds Firebase performance monitoring in the app. */
public class FirebasePerformance {
}

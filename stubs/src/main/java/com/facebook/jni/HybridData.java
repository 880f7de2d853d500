package com.facebook.jni;

/**
 * Stands in for fbjni's HybridData (its AAR is not on Maven Central), the handle of a Java object
 * to its C++ peer. react-android's bridge maps and arrays hold one; on the JVM they have no C++
 * peer (their values live in stubs.react.NativeShadows), so the handle is only a type.
 */
public class HybridData {
}

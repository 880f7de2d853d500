// Stand-in for play-services-basement's availability checker (GoogleApiAvailabilityLight) under the app's R8
// name com.google.android.gms.common.a. The fragments only hand it on.
package com.google.android.gms.common;

/** The Play services availability checker that a connecting client is handed. */
public class a {
}

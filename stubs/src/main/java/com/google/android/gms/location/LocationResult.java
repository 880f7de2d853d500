// Stand-in for play-services-location's com.google.android.gms.location.LocationResult; the fragments only receive
// it.
package com.google.android.gms.location;

/** A batch of locations. */
public final class LocationResult {
}

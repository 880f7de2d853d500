// Stand-in for play-services-location's com.google.android.gms.location.LocationAvailability; the fragments only
// receive it.
package com.google.android.gms.location;

/** Whether locations are currently available. */
public final class LocationAvailability {
}

// Stand-in for play-services-maps' com.google.android.gms.maps.GoogleMapOptions; the fragments only hand it on.
package com.google.android.gms.maps;

/** The options a map view is created with. */
public final class GoogleMapOptions {
}

// Stand-in for play-services-maps' com.google.android.gms.maps.OnMapReadyCallback; the fragments only hand it to
// the map delegate, which calls it.
package com.google.android.gms.maps;

/** Told by the map delegate when the map is ready. */
public interface OnMapReadyCallback {
}

// Stand-in for play-services-maps' com.google.android.gms.maps.OnMapReadyCallback.
package com.google.android.gms.maps;

/** Told when the map is ready; the stand-in hands over the map delegate. */
public interface OnMapReadyCallback {
    void onMapReady(Object map);
}

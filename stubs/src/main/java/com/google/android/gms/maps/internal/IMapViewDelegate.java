// Stand-in for play-services-maps' com.google.android.gms.maps.internal.IMapViewDelegate (the map view that the Play
// services app creates for a MapView).
package com.google.android.gms.maps.internal;

import android.os.Bundle;
import android.view.View;

import com.google.android.gms.maps.OnMapReadyCallback;

/** The map behind a MapView: its view, its lifecycle and its map requests. */
public interface IMapViewDelegate {
    void onCreate(Bundle savedInstanceState);

    void onResume();

    void onPause();

    void onDestroy();

    void getMapAsync(OnMapReadyCallback callback);

    /**
     * Gives the View itself; Play services wraps it in IObjectWrapper.
     */
    View getView();
}

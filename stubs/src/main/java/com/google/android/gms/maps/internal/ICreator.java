// Stand-in for play-services-maps' com.google.android.gms.maps.internal.ICreator (the Play services app's factory of
// map delegates).
package com.google.android.gms.maps.internal;

import android.content.Context;

import com.google.android.gms.maps.GoogleMapOptions;

/** Makes the delegate of a map view. */
public interface ICreator {
    /**
     * Takes a Context, where Play services takes an IObjectWrapper.
     */
    IMapViewDelegate newMapViewDelegate(Context context, GoogleMapOptions options);
}

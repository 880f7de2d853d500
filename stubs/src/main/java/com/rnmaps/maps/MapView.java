/*
 * Holds its map as a plain Object, unlike the library's GoogleMap field.
 */
package com.rnmaps.maps;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * Stand-in for react-native-maps' map view (com.rnmaps.maps.MapView), which no registry serves as
 * a build: a view that holds its map once the map is ready.
 */
public class MapView extends FrameLayout {

    /** The map shown by this view; null until it is ready. */
    public Object map;

    public MapView(Context context) {
        super(context);
    }
}

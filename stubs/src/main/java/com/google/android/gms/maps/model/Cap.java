// Stand-in for play-services-maps' com.google.android.gms.maps.model.Cap (the cap at the end of a polyline).
package com.google.android.gms.maps.model;

/** A line cap of a type: 0 butt, 1 square, 2 round, 3 custom. */
public class Cap {
    private final int type;

    protected Cap(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }
}

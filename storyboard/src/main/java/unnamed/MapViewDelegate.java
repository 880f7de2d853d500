/*
 * The owning MapViewBase must call onCreate first, because only that call creates the delegate;
 * the later lifecycle calls forward to it or do nothing. getMapAsync either forwards the callback
 * at once or queues it in pendingCallbacks, and onCreate drains that queue in arrival order once
 * the delegate exists.
 */
package unnamed;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.internal.ICreator;
import com.google.android.gms.maps.internal.IMapViewDelegate;
import com.google.android.gms.maps.internal.MapsCreators;

import java.util.ArrayList;
import java.util.List;

/**
 * Gets the map view's delegate from Play services when the view is created, shows the delegate's view, and hands
 * it the lifecycle and the map requests, also those made before it existed. Without Play services there is no
 * delegate and the calls do nothing.
 */
public final class MapViewDelegate {
    public final MapViewBase view;
    public final Context context;
    public final GoogleMapOptions options;
    public final List<OnMapReadyCallback> pendingCallbacks = new ArrayList<>();
    public IMapViewDelegate delegate;

    public MapViewDelegate(MapViewBase view, Context context, GoogleMapOptions options) {
        this.view = view;
        this.context = context;
        this.options = options;
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        if (delegate != null) {
            delegate.getMapAsync(callback);
        } else {
            pendingCallbacks.add(callback);
        }
    }

    public void onCreate(Bundle savedInstanceState) {
        ICreator creator = MapsCreators.get();
        // Returns early when a delegate already exists, so a repeated onCreate never replaces it.
        // It also returns early when MapsCreators.get gives no creator, which leaves any queued
        // callbacks waiting.
        if (delegate != null || creator == null) {
            return;
        }
        delegate = creator.newMapViewDelegate(context, options);
        delegate.onCreate(savedInstanceState);
        // Clears whatever the view held before, so that it shows only the delegate's view.
        view.removeAllViews();
        view.addView(delegate.getView());
        // Replays the callbacks queued before creation, then empties the queue so none is sent
        // twice.
        for (OnMapReadyCallback callback : pendingCallbacks) {
            delegate.getMapAsync(callback);
        }
        pendingCallbacks.clear();
    }

    /**
     * Null until onCreate has created the delegate.
     */
    public IMapViewDelegate getMapDelegate() {
        return delegate;
    }

    public void onResume() {
        if (delegate != null) {
            delegate.onResume();
        }
    }

    public void onPause() {
        if (delegate != null) {
            delegate.onPause();
        }
    }

    public void onDestroy() {
        if (delegate != null) {
            delegate.onDestroy();
        }
    }
}

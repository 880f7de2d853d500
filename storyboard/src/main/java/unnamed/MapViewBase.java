/*
 * Hosts a map inside a FrameLayout and forwards create, resume, pause and destroy to a
 * MapViewDelegate built in the constructor. getMapAsync requires the main thread and a non-null
 * callback before it delegates. onCreate relaxes the StrictMode thread policy while the delegate
 * sets up. It shows a fallback view when no inner map delegate results.
 */
package unnamed;

import android.content.Context;
import android.os.Bundle;
import android.os.StrictMode;
import android.widget.FrameLayout;

import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.OnMapReadyCallback;

public abstract class MapViewBase extends FrameLayout {
   public final MapViewDelegate mapDelegate;

   public MapViewBase(Context context, GoogleMapOptions options) {
      super(context);
      this.mapDelegate = new MapViewDelegate(this, context, options);
      this.setClickable(true);
   }

   public void getMapAsync(OnMapReadyCallback callback) {
      Preconditions.checkMainThread("getMapAsync() must be called on the main thread");
      Preconditions.checkNotNull(callback, "callback must not be null.");
      this.mapDelegate.getMapAsync(callback);
   }

   public void onCreate(Bundle savedInstanceState) {
      // The old policy is saved so that the finally block restores it even if delegate creation
      // throws. Meanwhile, permitAll lets the delegate read disk or use the network on this thread
      // without a policy violation.
      StrictMode.ThreadPolicy oldPolicy = StrictMode.getThreadPolicy();
      StrictMode.setThreadPolicy((new StrictMode.ThreadPolicy.Builder(oldPolicy)).permitAll().build());
      try {
         this.mapDelegate.onCreate(savedInstanceState);
         // A null inner delegate after onCreate is treated as the map being unavailable, so
         // FallbackViews fills the view instead.
         if (this.mapDelegate.getMapDelegate() == null) {
            FallbackViews.showFallback(this);
         }

      } finally {
         StrictMode.setThreadPolicy(oldPolicy);
      }
   }

   public void onResume() {
      this.mapDelegate.onResume();
   }

   public void onPause() {
      this.mapDelegate.onPause();
   }

   public void onDestroy() {
      this.mapDelegate.onDestroy();
   }
}

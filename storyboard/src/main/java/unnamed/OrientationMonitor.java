/*
 * Tracks device orientation from configuration changes, notifies registered listeners when it
 * changes, and reports moves to the background from memory-trim signals. onConfigurationChanged
 * runs updateOrientation, which stores the new value, and calls notifyOrientationChanged only when
 * that value changed. onTrimMemory calls enterBackground on the ActivityContext for four trim
 * levels, unless it already reports being in the background. Exceptions from either callback, and
 * from each listener, are logged rather than propagated.
 */
package unnamed;

import android.content.ComponentCallbacks2;
import android.content.res.Configuration;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class OrientationMonitor extends ComponentCallbacksAdapter {
   public static final Logger log = LoggerFactory.getLogger(OrientationMonitor.class);
   public final ActivityContext application;
   /**
    * Copy-on-write list, so listeners added during a notification do not disturb the iteration in
    * progress; null listeners are never added.
    */
   public final List listeners = new CopyOnWriteArrayList();
   /**
    * Starts undefined, so the first defined orientation received always counts as a change.
    */
   public int orientation = Configuration.ORIENTATION_UNDEFINED;

   public OrientationMonitor(ActivityContext application) {
      this.application = application;
   }

   @Override
   public Logger getLogger() {
      return log;
   }

   public void addOrientationListener(OrientationChangedListener orientationChangedListener) {
      if (orientationChangedListener != null) {
         log.log('i', "New Orientation changed listener %s added", orientationChangedListener);
         this.listeners.add(orientationChangedListener);
      }

   }

   public final boolean updateOrientation(int newOrientation) {
      boolean changed;
      // Undefined is never stored. For example, with current 1 and new 0 the value stays 1 and no
      // change is reported, while current 1 and new 2 stores 2 and returns true.
      if (newOrientation != this.orientation && newOrientation != Configuration.ORIENTATION_UNDEFINED) {
         log.log('d', "Orientation changed from %d to %d", this.orientation, newOrientation);
         this.orientation = newOrientation;
         changed = true;
      } else {
         changed = false;
      }

      return changed;
   }

   public final void notifyOrientationChanged() {
      Iterator iterator = this.listeners.iterator();

      while(iterator.hasNext()) {
         OrientationChangedListener listener = (OrientationChangedListener)iterator.next();

         // Each listener call is wrapped on its own, so one listener that throws does not stop the
         // others from being notified.
         try {
            listener.onOrientationChanged(this, this.orientation);
         } catch (Exception e) {
            log.logException('e', "Exception when calling OrientationChangedListener %s", e, listener);
         }
      }

   }

   @Override
   public void onConfigurationChanged(Configuration newConfig) {
      super.onConfigurationChanged(newConfig);

      try {
         boolean changed = this.updateOrientation(newConfig.orientation);
         if (changed) {
            this.notifyOrientationChanged();
         }
      } catch (Exception e) {
         log.logException('e', "Exception when processing onConfigurationChanged event", e);
      }

   }

   @Override
   public void onTrimMemory(int level) {
      super.onTrimMemory(level);
      // Running-state trim levels do not signal a move to the background.
      if (ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN == level || ComponentCallbacks2.TRIM_MEMORY_BACKGROUND == level || ComponentCallbacks2.TRIM_MEMORY_MODERATE == level || ComponentCallbacks2.TRIM_MEMORY_COMPLETE == level) {
         try {
            log.log('i', "Application enter background");
            // Skips enterBackground when the application already reports being in the background,
            // so repeated trim signals do not re-enter it.
            if (!this.application.isInBackground()) {
               this.application.enterBackground();
            }
         } catch (Exception e) {
            log.logException('e', "Exception when processing onTrimMemory event", e);
         }
      }

   }
}

/*
 * Reports the battery charge as a percentage, read from the sticky ACTION_BATTERY_CHANGED intent.
 */
package unnamed;

import android.app.Application;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

/**
 * Reads the device's state through the application context: the battery level from the sticky
 * battery broadcast.
 */
public class ContextHelper implements BatteryMonitor {
    public final Application application;

    public ContextHelper(Application application) {
        this.application = application;
    }

    @Override
    public Float getBatteryLevel() {
        // A null receiver registers nothing and just returns the last sticky battery intent, or
        // null when there is none.
        Intent battery = application.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (battery == null) {
            return null;
        }
        int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        // Example: level 45 of scale 50 gives 90.0; a missing extra (-1) or a zero scale gives
        // null instead of a negative or infinite value.
        return level < 0 || scale <= 0 ? null : level * 100f / scale;
    }
}

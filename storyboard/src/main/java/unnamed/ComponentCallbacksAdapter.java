/*
 * Base for component callbacks where subclasses override only what they need; configuration
 * changes and memory trims are ignored, and low memory is logged at debug level through the
 * subclass's logger.
 */
package unnamed;

import android.content.ComponentCallbacks2;
import android.content.res.Configuration;

/**
 * Application component callbacks that do nothing unless overridden; each subclass gives its
 * logger.
 */
public abstract class ComponentCallbacksAdapter implements ComponentCallbacks2 {

    public abstract Logger getLogger();

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    }

    @Override
    public void onLowMemory() {
        getLogger().log('d', "onLowMemory");
    }

    @Override
    public void onTrimMemory(int level) {
    }
}

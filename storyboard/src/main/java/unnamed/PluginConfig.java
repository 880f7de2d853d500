/*
 * Wires the Application to session state: the constructor reads the package's version, creates a
 * DeviceState from it, and registers the given observer for activity lifecycle callbacks, so every
 * instance adds one more registration. getSessionHandle exposes that DeviceState typed as Event2.
 * reset reinitialises the same object in place, so references handed out earlier stay current.
 */
package unnamed;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * Keeps the running session's handle (service 13) and the app's version, and registers the app's
 * lifecycle observer; reset starts the handle afresh for the next session.
 */
public class PluginConfig {
    public static final Logger LOG = LoggerFactory.getLogger(PluginConfig.class);

    public final Application application;
    public final LifecycleObserver lifecycleObserver;
    public final VersionInfo versionInfo;
    public final DeviceState sessionHandle;

    public PluginConfig(Application application, LifecycleObserver lifecycleObserver) {
        this.application = application;
        this.lifecycleObserver = lifecycleObserver;
        this.versionInfo = VersionInfo.of(application);
        this.sessionHandle = new DeviceState(application, versionInfo);
        application.registerActivityLifecycleCallbacks(lifecycleObserver);
    }

    public Event2 getSessionHandle() {
        return sessionHandle;
    }

    /** A new session starts: its handle starts afresh (the components keep the same handle). */
    public void reset() {
        sessionHandle.reset();
    }

    public VersionInfo getVersionInfo() {
        return versionInfo;
    }

    /** The app's version name and code from its package. */
    public static class VersionInfo {
        public final String versionName;
        public final int versionCode;

        public VersionInfo(String versionName, int versionCode) {
            this.versionName = versionName;
            this.versionCode = versionCode;
        }

        public static VersionInfo of(Application application) {
            try {
                PackageInfo info = application.getPackageManager().getPackageInfo(application.getPackageName(), 0);
                // getLongVersionCode puts the major version in the high 32 bits, and the int cast
                // keeps only the low 32 bits, which hold the plain versionCode.
                return new VersionInfo(info.versionName, (int) info.getLongVersionCode());
            } catch (PackageManager.NameNotFoundException | RuntimeException e) {
                // Any lookup failure, runtime errors included, is logged as a warning and gives a
                // null name and code 0 instead of failing the constructor.
                LOG.logException('w', "Can't read the app's version", e);
                return new VersionInfo(null, 0);
            }
        }

        public String getVersionName() {
            return versionName;
        }

        public int getVersionCode() {
            return versionCode;
        }
    }
}

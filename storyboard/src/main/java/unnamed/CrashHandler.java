/*
 * Chains into the JVM's default uncaught-exception handler. install saves the handler already set
 * and puts this one in its place, each crash is reported and then passed to the saved handler, and
 * uninstall puts the saved one back. Each configuration update calls install or uninstall
 * according to crashRecording.enabled.
 */
package unnamed;

import java.util.Collection;

/**
 * The default uncaught-exception handler while installed: a crash is reported to the session,
 * then handed to the handler that was there before. The configuration's crashRecording.enabled
 * (true when absent) installs or uninstalls it; while enabled is false (a start with crash
 * reporting off), install does nothing.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler, ActivityLifecycleListener {
    public static final Logger LOG = LoggerFactory.getLogger(CrashHandler.class);

    public final UncaughtExceptionReporter reporter;
    public Thread.UncaughtExceptionHandler previous;
    public boolean installed;
    public boolean enabled = true;

    public CrashHandler(UncaughtExceptionReporter reporter) {
        this.reporter = reporter;
    }

    public synchronized void install() {
        // installed stops a second install from saving this handler as its own previous, which
        // would make it call itself forever.
        if (enabled && !installed) {
            previous = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(this);
            installed = true;
        }
    }

    /** Puts the previous handler back, unless another one was installed over this one since. */
    public synchronized void uninstall() {
        if (installed) {
            // If something else replaced this handler since, that handler stays in place and only
            // the flag is reset.
            if (Thread.getDefaultUncaughtExceptionHandler() == this) {
                Thread.setDefaultUncaughtExceptionHandler(previous);
            }
            installed = false;
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        try {
            // Reported as fatal, on the crashing thread, before the previous handler runs.
            reporter.report(thread, throwable, true);
        } catch (Throwable e) {
            LOG.logException('e', "Failed reporting crash", e);
        }
        // With no handler before this one, the crash ends here once it is reported.
        if (previous != null) {
            previous.uncaughtException(thread, throwable);
        }
    }

    @Override
    public void onConfig(RemoteConfig2 config) {
        if ((Boolean) config.getSection("crashRecording").get("enabled", Boolean.TRUE)) {
            install();
        } else {
            uninstall();
        }
    }

    @Override
    public Collection getConfigTypes() {
        return RemoteConfig2.DEFAULT_KEYS;
    }
}

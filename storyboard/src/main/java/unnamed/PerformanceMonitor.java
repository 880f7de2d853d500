/*
 * Detects the library by trying to load its entry class.
 */
package unnamed;

/**
 * Tells whether Firebase Performance Monitoring, which also hooks URL connections, is in the app,
 * and names URL's static protocol-to-handler map that UrlHookManager edits.
 */
public class PerformanceMonitor {
    /** The name of URL's static handler map field, on the JVM and on Android. */
    public static final String STREAM_HANDLERS_FIELD = "handlers";

    /**
     * Only ClassNotFoundException means the class is absent; other linkage errors propagate. When
     * found, Class.forName also initializes the class.
     */
    public boolean isParallel() {
        try {
            Class.forName("com.google.firebase.perf.FirebasePerformance");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }
}

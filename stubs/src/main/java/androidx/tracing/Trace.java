package androidx.tracing;

/**
 * Stands in for AndroidX tracing's {@code Trace} (Google's Maven repository), which react-android's
 * Systrace calls: the sections and counters go to the platform's {@link android.os.Trace}.
 */
public final class Trace {

    private Trace() {
    }

    public static void beginSection(String label) {
        // Label is not truncated, unlike AndroidX's Trace, which cuts it to 127 characters.
        android.os.Trace.beginSection(label);
    }

    public static void endSection() {
        android.os.Trace.endSection();
    }

    public static void beginAsyncSection(String methodName, int cookie) {
        android.os.Trace.beginAsyncSection(methodName, cookie);
    }

    public static void endAsyncSection(String methodName, int cookie) {
        android.os.Trace.endAsyncSection(methodName, cookie);
    }

    public static void setCounter(String counterName, int counterValue) {
        android.os.Trace.setCounter(counterName, counterValue);
    }
}

package unnamed;

public final class UnityInfo {
    public static volatile String unityVersion;
    public static final UnityInfo instance = new UnityInfo();

    public static final String getUnityVersion() {
        return unityVersion;
    }

    /**
     * Reads the volatile field once, so the null check and the string test see the same value.
     */
    public static final boolean isUnityEngine() {
        String str = unityVersion;
        // Kotlin string helper, called with its default ignoreCase flag
        return str != null && kotlin.text.StringsKt.startsWith(str, "Unity.", false);
    }
}

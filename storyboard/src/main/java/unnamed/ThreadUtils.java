/*
 * Reports whether the caller runs on the Android main thread by comparing Loopers.
 */
package unnamed;

import android.os.Looper;

public abstract class ThreadUtils
{
    public static boolean isOnMainThread()
    {
        return Looper.getMainLooper() == Looper.myLooper();
    }
}

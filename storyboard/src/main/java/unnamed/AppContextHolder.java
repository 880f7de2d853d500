/*
 * Keeps the application Context behind a static WeakReference, so any code can read it without
 * keeping it alive. getAppContext throws instead of returning null.
 */
package unnamed;

import android.content.Context;

import java.lang.ref.WeakReference;

public abstract class AppContextHolder
{
    public static WeakReference appContext;
    public static Context getAppContext()
    {
        Context context = null;
        if(appContext != null)
        {
            context = (Context)appContext.get();
            if(context != null)
            {
                return context;
            }
        }
        // Reached when setAppContext never ran with a non-null context, and when the referent was
        // collected or cleared.
        throw new NullPointerException("Application Context isn't available at this time");
    }

    public static void setAppContext(Context context)
    {
        if(context != null)
        {
            appContext = new WeakReference(context);
        }
    }

    public static boolean isAppContextMissing()
    {
        return appContext == null || appContext.get() == null;
    }

    public static void clearAppContext()
    {
        if(appContext != null)
        {
            // Only the referent is cleared and the WeakReference object stays, so
            // isAppContextMissing returns true afterwards.
            appContext.clear();
        }
    }
}

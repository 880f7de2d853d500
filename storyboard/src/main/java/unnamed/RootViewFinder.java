/*
 * Collects the window objects behind each root view by reflecting into the platform's window
 * manager global. A static initializer looks up its getInstance method, its view list field and a
 * decor class field once for the whole process. Each instance then loads the global object through
 * a Source and scans its views. For each view the RootViewHandlers are tried in order, the
 * decor-view finder first and an SDK-specific one second, and the first non-null window object is
 * kept.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.os.Build;
import android.view.View;

import androidx.annotation.NonNull;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class RootViewFinder extends RootFinderBase {
    public static final Logger LOG = LoggerFactory.getLogger(RootViewFinder.class);

    /**
     * Set to true once the global class itself is found, even when a later member lookup failed
     * and left its field null.
     */
    public static boolean initialized = false;

    public static Method getInstanceMethod;
    public static Field viewsField;
    public static Field rootField;
    public static Class managerClass;

    static {
        // Runs once per class load, so every instance shares the same reflected members.
        memoizeInitFields();
    }
    public Iterable<RootViewHandler> finders;

    public RootViewFinder() {
        // The Source gets the global object by calling its static getInstance with a null
        // receiver. Any failure, including a method that was never found, is logged and yields
        // null.
        super(new Source() {
            @Override
            public Object load() {
                // init has been done on startup.
                RootViewFinder.ensureInitialized();
                try {
                    return getInstanceMethod.invoke(null);
                } catch (InvocationTargetException e) {
                    LOG.log('e', "Invocation target exception when trying to invoke method getInstance for class WindowManagerGlobal");
                } catch (IllegalAccessException e) {
                    LOG.log('e', "Illegal access exception when trying to invoke method getInstance for class WindowManagerGlobal");
                } catch (Exception e) {
                    LOG.log('e', "General exception when trying to obtain WindowManagerGlobal object", e);
                }
                return null;
            }
        });
        ArrayList<RootViewHandler> build = new ArrayList<>();
        build.add(new DecorViewWindowFinder(managerClass, rootField));
        // Order matters: findRootViews stops at the first handler that recognises the view and
        // returns a non-null object.
        build.add(createFinder());
        finders = build;
    }

    public static void ensureInitialized() {
        checkInitialized();
    }

    public static void checkInitialized() {
        // Throws RootViewException only when the global class could not be loaded; members that
        // are missing are not detected here.
        if (!initialized) {
            throw new RootViewException("Failed to initialize WindowManagerGlobal reflection fields");
        }
    }

    @SuppressLint("PrivateApi")
    private static void memoizeInitFields() {
        try {
            // Each member lookup below has its own try, so one failure does not stop the others.
            // Only a failure to load this class skips setting initialized.
            Class<?> wmgC = Class.forName(ReflectionNames.WINDOW_MANAGER_GLOBAL_CLASS);
            try {
                getInstanceMethod = wmgC.getMethod(ReflectionNames.GET_INSTANCE_METHOD);
            } catch (Exception e) {
                LOG.log('e', "failed to init required fields, it might be related to unsupported sdk or a new untested sdk",
                        e);
            }
            try {
                viewsField = wmgC.getDeclaredField("mViews");
                // Lets findRootViews read the field even when it is not public.
                viewsField.setAccessible(true);
            } catch (Exception e) {
                LOG.log('e', "failed to init required fields, it might be related to unsupported sdk or" +
                        " a new untested sdk.", e);
            }

            try {
                managerClass = Class.forName(ReflectionNames.WINDOW_DECOR_CLASS);
                rootField = managerClass.getDeclaredField(ReflectionNames.WINDOW_DECOR_FIELD);
                rootField.setAccessible(true);
            } catch (Exception e) {
                LOG.log('e', "failed to init required fields, it might be related to unsupported sdk" +
                        " or a new untested sdk.", e);
            }

            initialized = true;
        } catch (Exception e) {
            LOG.log('e', "failed to init required fields, it might be related to unsupported sdk" +
                    " or a new untested sdk.", e);
        }
    }

    @SuppressLint("PrivateApi")
    @Override
    public List<Object> findRootViews(Object wmgObject) {
        checkInitialized();

        // Null input throws instead of returning an empty result.
        if (wmgObject == null) {
            throw new RootViewException("Expecting windowManagerGlobal not null");
        }
        final ArrayList<Object> result = new ArrayList<>();

        // Any exception below is logged, and the list collected before it is returned, so a
        // partial or empty list is possible.
        try {
            Object views = viewsField.get(wmgObject);
            // Returns null, not an empty list, when the global holds no view list yet.
            if (views == null) {
                LOG.log('w',
                        "WindowManagerGlobal does not hold any reference to any root views at this point");
                return null;
            }
            ViewListWrapper viewListWrapper = new ViewListWrapper(views);
            for (View v : viewListWrapper) {
                LOG.log('d',
                        "current root view class %s hash %d", v.getClass(), v.hashCode());
                // break leaves only the handler loop; scanning continues with the next root view.
                for (RootViewHandler finder : finders) {
                    if (finder.isDecorView(v)) {
                        LOG.log('d',
                                "current root view is indeed a window's DecorView");
                        Object rootView = finder.getWindowObject(v);
                        if (rootView != null) {
                            result.add(rootView);
                            break;
                        }
                    }
                }
            }
        } catch (IllegalAccessException e) {
            LOG.log('e', "Illegal access exception when trying to obtain mViews field from " +
                    "WindowManagerGlobal");
        } catch (ClassCastException e) {
            LOG.log('e', "ClassCastException when trying to cast mViews field of WindowManagerGlobal " +
                    "to List<View>");
        } catch (Exception e) {
            LOG.log('e', "General exception when trying to obtain Active stack window.", e);
        }
        return result;
    }

    @NonNull
    public RootViewHandler createFinder() {
        // On API 28 and lower, the handler reads the inner window class's implicit outer-instance
        // field this$0. If that lookup fails, or on newer releases, the default handler is used.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            try {
                Class native_window_class = Class.forName(ReflectionNames.INNER_WINDOW_CLASS);

                Field this0 = native_window_class.getDeclaredField("this$0");
                this0.setAccessible(true);
                return new LegacyRootViewHandler(native_window_class, this0);
            } catch (Exception e) {
                LOG.log('e',
                        "failed to init required fields, it might be related to unsupported sdk or a new untested sdk.",
                        e);
            }
        }

        return new DefaultRootViewHandler();
    }

    public static class ViewListWrapper implements Iterable<View> {

        public List<View> views;

        /**
         * Accepts the view list as either a List or a View array. Null or any other type throws
         * RootViewException, which findRootViews catches and logs.
         */
        public ViewListWrapper(Object list) {
            if (list == null)
                throw new RootViewException("mViews can't be null!");
            if (list instanceof List) {
                this.views = (List<View>) list;
            } else if (list instanceof View[]) {
                // Arrays.asList wraps the array without copying, so iteration sees the array's
                // current contents.
                this.views = Arrays.asList((View[])list);
            } else {
                String msg = String.format("Expecting either Views [] or List<View>; actual %s",
                        list.getClass().getSimpleName());
                throw new RootViewException(msg);
            }
        }

        @Override
        public Iterator<View> iterator() {
            return views.iterator();
        }
    }
}

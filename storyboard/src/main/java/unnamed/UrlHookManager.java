/*
 * Intercepts Java URL traffic by replacing the http and https handlers in URL's handler map,
 * reached by reflection, with UrlStreamHandlerInterceptor wrappers. refreshHooks drives this from
 * onEvent and onConfig: it unhooks when raw capture is disabled; otherwise it resolves the
 * reflected field once, checks that both protocols parse and installs fresh interceptors. Each
 * interceptor forwards its overridden URLStreamHandler calls to the original handler through
 * cached reflective Methods and wraps opened connections for payload filtering when the recorder
 * has a rule for the URL. hookState, urlStreamHandlersField and disableHooking form static state
 * shared by all instances.
 */
package unnamed;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.HttpsURLConnection;

public class UrlHookManager implements ActivityLifecycleListener, EventListener
{
    //region Fields

    public static final Logger LOG = LoggerFactory.getLogger(UrlHookManager.class);
    /**
     * Reflected handler-map field of URL, set by initReflection; it is static, so every manager
     * shares it.
     */
    public static Field urlStreamHandlersField;
    /**
     * 1 until initReflection first runs, 3 once the field is accessible, 2 after disableHooking;
     * only state 1 tries reflection, and nothing in this class leaves state 2.
     */
    public static int hookState = 1;

    public final PerformanceMonitor performanceMonitor;

    public EventRecorder eventRecorder;
    /**
     * Set by refreshHooks when the monitor reports parallel running and never cleared here, so
     * each later onConfig adds the warning again.
     */
    public boolean parallelWithFirebase;
    /**
     * Weak references let this list track installed interceptors without keeping them alive; URL's
     * handler map holds them strongly.
     */
    public List<WeakReference<UrlStreamHandlerInterceptor>> interceptors = Collections.synchronizedList(new ArrayList());
    
    public ConfigSource configuration;

    //endregion

    //region Constructors

    public UrlHookManager(PerformanceMonitor performanceMonitor)
    {
        this.performanceMonitor = performanceMonitor;
    }

    //endregion

    //region Helper Methods

    public final void unhookAll()
    {
        // Stopping an interceptor only turns off its payload filtering; the interceptors stay
        // installed in URL's handler map.
        if (interceptors.isEmpty())
        {
            return;
        }

        for (WeakReference<UrlStreamHandlerInterceptor> interceptorRef : interceptors)
        {
            UrlStreamHandlerInterceptor interceptor = interceptorRef.get();
            if (interceptor != null)
            {
                interceptor.onStop();
            }
        }

        // After disableHooking the list is empty and unmodifiable, so the early return above keeps
        // clear from being called on it.
        interceptors.clear();
    }

    public final boolean isProtocolValid(String protocol)
    {
        // The URL constructor throws MalformedURLException when no handler exists for the
        // protocol, which is reported as false.
        String urlString = String.format("%s://dummy.com", protocol);
        try
        {
            URL url = new URL(urlString);
        }
        catch (MalformedURLException exc)
        {
            LOG.log('e', "Failed creating url for protocol %s", protocol, exc);
            return false;
        }
        return true;
    }

    /**
     * Synchronized on this manager, so calls through it replace protocol entries one at a time.
     */
    public final synchronized boolean hookProtocol(String protocol)
    {
        boolean success = false;
        try
        {
            // The static map is read with a null receiver; an IllegalAccessException or
            // ClassCastException here disables hooking for good.
            Map<String, URLStreamHandler> streamHandlers = (Map<String, URLStreamHandler>) urlStreamHandlersField.get(null);
            URLStreamHandler handler = streamHandlers.get(protocol);
            // A missing handler returns false without disabling hooking, unlike the exceptions
            // below.
            if(handler == null)
            {
                LOG.log('w', "UnExpected Handler for %s is null", protocol);
                return false;
            }

            // An entry that is already an interceptor is unwrapped first, so a second hook of http
            // wraps the original handler rather than the first interceptor.
            if (handler instanceof UrlStreamHandlerInterceptor)
            {
                handler = ((UrlStreamHandlerInterceptor) handler).getDelegate();
            }

            LOG.log('i', "Hooking handler %s for protocol %s with URLStreamHandlerInterceptor", handler.getClass().getName(), protocol);

            UrlStreamHandlerInterceptor interceptor = new UrlStreamHandlerInterceptor(eventRecorder, handler);
            streamHandlers.put(protocol, interceptor);
            // Tracked weakly so that unhookAll can later stop it.
            interceptors.add(new WeakReference(interceptor));

            success = true;
        }
        catch (IllegalAccessException exc)
        {
            disableHooking();
            LOG.logException('e', "Exception while trying to obtain streamHandlers field of URL", exc);
        }
        catch (ClassCastException exc)
        {
            disableHooking();
            LOG.logException('e', "Exception when trying to cast streamHandlers field to Map<String, URLStreamHandler>", exc);
        }

        return success;
    }

    //endregion

    //region Overridden Methods

    @Override
    public void onStop()
    {
        // Turns off payload filtering in current interceptors; URL's handler map keeps them
        // installed.
        unhookAll();
    }

    @Override
    public void onConfig(final RemoteConfig2 m)
    {
        // Does nothing until onEvent has created the recorder; the recorder takes the config
        // before the hooks are refreshed, and the warning is written into the config map.
        if (eventRecorder != null)
        {
            eventRecorder.applyConfig(m);
            refreshHooks();
            if(parallelWithFirebase)
                m.put("warnMsg", "We\u2019ve detected both Firebase performance monitoring and examplesight are activated, Please consider using only one of the two");
        }
    }

    @Override
    public Collection<String> getConfigTypes()
    {
        return RemoteConfig2.DEFAULT_KEYS;
    }

    //endregion

    //region Helper Methods

    public final void refreshHooks()
    {
        // configuration is assigned in onEvent; when raw capture is off, installed interceptors
        // only lose filtering and no hooking is attempted.
        if(!configuration.isEnabled(Feature2.rawCapture))
        {
            unhookAll();
            return;
        }

        if (!initReflection())
            return;

        // Both protocols must yield a URL before either one is hooked.
        if (!isProtocolValid("http") || !isProtocolValid("https"))
            return;

        if (performanceMonitor.isParallel())
        {
            LOG.log('s', "Running in parallel with firebase performance");
            parallelWithFirebase = true;
        }
        
        // A new list replaces the old one, dropping references to earlier interceptors without
        // stopping them.
        interceptors = Collections.synchronizedList(new ArrayList());
        
        // || short-circuits, so https is not tried when http fails; an exception inside
        // hookProtocol has already disabled hooking, a missing handler has not.
        if (!hookProtocol("http") || !hookProtocol("https"))
        {
            LOG.log('w', "Hooking http and https protocol failed");
        }
    }

    public final void disableHooking()
    {
        // Interceptors already in URL's handler map stay in place; only the state and the tracking
        // list change.
        hookState = 2;
        interceptors = Collections.unmodifiableList(new ArrayList<>());
    }

    public final boolean initReflection()
    {
        if (hookState == 1)
        {
            try
            {
                // The field name comes from PerformanceMonitor.STREAM_HANDLERS_FIELD;
                // setAccessible lets the later get read it whatever its access modifier.
                urlStreamHandlersField = URL.class.getDeclaredField(PerformanceMonitor.STREAM_HANDLERS_FIELD);
                urlStreamHandlersField.setAccessible(true);
                hookState = 3;
            }
            catch (Exception e)
            {
                LOG.logException('e', "Failed to initialize reflection fields for URL hooking", e);
                // Any failure, including one from setAccessible, moves the state to 2, so
                // reflection is not tried again.
                disableHooking();
            }
        }

        return hookState == 3;
    }
    
    //endregion

    //region Base Overrides

    @Override
    public void onEvent(ServiceLocator serviceLocator)
    {
        // Service 12 is the feature config that refreshHooks checks; services 4, 11 and 10 build
        // the recorder that each new interceptor receives.
        configuration = (ConfigSource) serviceLocator.getService(12);
        eventRecorder = new EventRecorder((EventRouter) serviceLocator.getService(4),
                                                  (RemoteConfig2) serviceLocator.getService(11),
                                                  (TaskScheduler) serviceLocator.getService(10));
        
        refreshHooks();
    }

    @Override
    public void onQueueDepleted()
    {

    }

    //endregion

    public static class UrlStreamHandlerInterceptor
            extends URLStreamHandler
            implements EventListener
    {
        //region Fields

        public static final Logger LOG = LoggerFactory.getLogger(UrlStreamHandlerInterceptor.class);
        /**
         * Reflected delegate methods keyed by a name chosen per override and filled on first use;
         * a concurrent map, so handler calls from several threads can share it.
         */
        public final Map<String, Method> methodCache = new ConcurrentHashMap<>();
        /**
         * Keys whose delegate call raised SecurityException; those overrides go straight to the
         * URLStreamHandler base implementation from then on.
         */
        public final Set<String> failedMethods = Collections.synchronizedSet(new HashSet<>());
        public final URLStreamHandler delegate;
        public final EventRecorder recorder;
        /**
         * Starts true and is set again by onEvent; onStop clears it, after which wrapConnection
         * returns connections unwrapped.
         */
        public boolean payloadFilterEnabled;

        //endregion

        //region Constructors

        public UrlStreamHandlerInterceptor(EventRecorder recorder, URLStreamHandler delegate)
        {
            this.delegate = delegate;
            this.recorder = recorder;
            payloadFilterEnabled = true;
        }

        //endregion

        //region Helper Methods

        public final Object invokeDelegate(Method m, Object... arguments)
        {
            // An exception thrown inside the delegate is rethrown when unchecked and otherwise
            // only logged; access failures are logged too, and both of those paths return null.
            try
            {
                return m.invoke(delegate, arguments);
            }
            catch (InvocationTargetException e)
            {
                LOG.log('e', "InvocationTargetException Exception %s when trying to invoke method %s with %d parameters on class %s", e.getMessage(), m.getName(), arguments != null ? arguments.length : 0, delegate.getClass().getName());
                // The delegate's own RuntimeException reaches the caller, so a SecurityException
                // raised by the delegate triggers the caller's fallback.
                if (e.getCause() instanceof RuntimeException)
                {
                    throw (RuntimeException) e.getCause();
                }
            }
            catch (IllegalAccessException e)
            {
                LOG.log('e', "IllegalAccessException Exception %s when trying to invoke method %s with %d parameters on class %s", e.getMessage(), m.getName(), arguments != null ? arguments.length : 0, delegate.getClass().getName());
            }

            return null;
        }

        public final void cacheMethod(String name, String methodName, Class... paramTypes)
        {
            Method method = null;
            // Walks up from the delegate's class while each class is still a URLStreamHandler
            // subtype, and takes the first class that declares the method with exactly these
            // parameter types.
            for (Class clazz = delegate.getClass(); URLStreamHandler.class.isAssignableFrom(clazz); clazz = clazz.getSuperclass())
            {
                method = findDeclaredMethod(clazz, methodName, paramTypes);
                if (method != null)
                {
                    break;
                }
            }

            if (method != null)
            {
                methodCache.put(name, method);
            }
            else
            {
                // A method found nowhere in that chain is fatal: the call fails with
                // WrappedException and never falls back to the base class.
                LOG.log('e', "Failed getting method %s for class %s cannot delegate execution...", methodName, delegate.getClass().getName());
                throw new WrappedException(String.format("Acmetrics java.net.URL Hooking manager could not delegate call to method %s of class %s. Please contact acmetrics support", methodName, delegate.getClass().getName()));
            }
        }

        public final Method findDeclaredMethod(Class clazz, String name, Class... params)
        {
            try
            {
                // getDeclaredMethod sees only the class's own methods, hence the walk in
                // cacheMethod; setAccessible allows the protected handler methods to be invoked on
                // the delegate.
                Method method = clazz.getDeclaredMethod(name, params);
                method.setAccessible(true);
                return method;
            }
            catch (NoSuchMethodException e)
            {
                // A miss is logged and gives null, so cacheMethod moves on to the superclass.
                LOG.log('w', "Failed getting method %s with %d parameters from class %s", name, params != null ? params.length : 0, clazz.getName());
            }

            return null;
        }

        public final URLConnection wrapConnection(URL url, URLConnection connection)
        {
            PayloadFilterRule filterRule = recorder.getFilterRule(url);
            // The connection passes through unwrapped when filtering is off, the URL is null or no
            // rule matches.
            if (!payloadFilterEnabled || url == null || filterRule == null)
            {
                LOG.log('d', "filter out payload for url %s", url);
                return connection;
            }

            // HTTPS connections go to the https wrapper; any other connection is cast to
            // HttpURLConnection, and both wrappers get the rule's maximum length.
            return connection instanceof HttpsURLConnection
                    ? new FilteredHttpsConnection(url, (HttpsURLConnection) connection, recorder, filterRule.getMaxLength())
                    : new FilteredHttpConnection(url, (HttpURLConnection) connection, recorder, filterRule.getMaxLength());
        }

        //endregion

        //region Overridden Methods

        @Override
        public void onQueueDepleted()
        {

        }

        @Override
        public void onStop()
        {
            payloadFilterEnabled = false;
        }

        public URLStreamHandler getDelegate()
        {
            return delegate;
        }

        @Override
        public boolean equals(URL u1, URL u2)
        {
            final String METHOD_NAME = "equals";
            // Pattern used by the overrides below: go to the base class after a recorded failure,
            // cache the delegate method on first use, call it, and on SecurityException record the
            // failure and use the base class.
            if (failedMethods.contains(METHOD_NAME))
            {
                return super.equals(u1, u2);
            }

            if (!methodCache.containsKey(METHOD_NAME))
            {
                cacheMethod(METHOD_NAME, METHOD_NAME, URL.class, URL.class);
            }

            try
            {
                // The reflective result is unboxed into the primitive return type.
                return (boolean) invokeDelegate(methodCache.get(METHOD_NAME), u1, u2);
            }
            catch (SecurityException e)
            {
                failedMethods.add(METHOD_NAME);
                return super.equals(u1, u2);
            }
        }

        @Override
        public int getDefaultPort()
        {
            // Passing no parameter types to cacheMethod matches the no-argument method.
            final String METHOD_NAME = "getDefaultPort";
            if (failedMethods.contains(METHOD_NAME))
            {
                return super.getDefaultPort();
            }

            if (!methodCache.containsKey(METHOD_NAME))
            {
                cacheMethod(METHOD_NAME, METHOD_NAME);
            }

            try
            {
                return (int) invokeDelegate(methodCache.get(METHOD_NAME));
            }
            catch (SecurityException e)
            {
                failedMethods.add(METHOD_NAME);
                return super.getDefaultPort();
            }
        }

        @Override
        public InetAddress getHostAddress(URL url)
        {
            // Resolves the host through the delegate, or through the base class once a
            // SecurityException has been recorded.
            final String METHOD_NAME = "getHostAddress";
            if (failedMethods.contains(METHOD_NAME))
            {
                return super.getHostAddress(url);
            }

            if (!methodCache.containsKey(METHOD_NAME))
            {
                cacheMethod(METHOD_NAME, METHOD_NAME, URL.class);
            }

            try
            {
                return (InetAddress) invokeDelegate(methodCache.get(METHOD_NAME), url);
            }
            catch (SecurityException e)
            {
                failedMethods.add(METHOD_NAME);
                return super.getHostAddress(url);
            }
        }

        @Override
        public int hashCode(URL url)
        {
            // The cache key only has to be unique across overrides; the second argument to
            // cacheMethod is the name looked up on the delegate.
            final String METHOD_NAME = "hashCode_URL";
            if (failedMethods.contains(METHOD_NAME))
            {
                return super.hashCode(url);
            }

            if (!methodCache.containsKey(METHOD_NAME))
            {
                cacheMethod(METHOD_NAME, "hashCode", URL.class);
            }

            try
            {
                return (int) invokeDelegate(methodCache.get(METHOD_NAME), url);
            }
            catch (SecurityException e)
            {
                failedMethods.add(METHOD_NAME);
                return super.hashCode(url);
            }
        }

        @Override
        public boolean hostsEqual(URL u1, URL u2)
        {
            // Stored under its own key, so its Method and failure flag are separate from equals,
            // which takes the same parameter types.
            final String METHOD_NAME = "hostsEqual_URL_URL";
            if (failedMethods.contains(METHOD_NAME))
            {
                return super.hostsEqual(u1, u2);
            }

            if (!methodCache.containsKey(METHOD_NAME))
            {
                cacheMethod(METHOD_NAME, "hostsEqual", URL.class, URL.class);
            }

            try
            {
                return (boolean) invokeDelegate(methodCache.get(METHOD_NAME), u1, u2);
            }
            catch (SecurityException e)
            {
                failedMethods.add(METHOD_NAME);
                return super.hostsEqual(u1, u2);
            }
        }

        @Override
        public URLConnection openConnection(URL u)
        {
            final String METHOD_NAME = "openConnection_url";
            // No failure check or base-class fallback here: URLStreamHandler.openConnection(URL)
            // is abstract, so the delegate is the only source of a connection.
            if (!methodCache.containsKey(METHOD_NAME))
            {
                cacheMethod(METHOD_NAME, "openConnection", URL.class);
            }

            URLConnection connection = (URLConnection) invokeDelegate(methodCache.get(METHOD_NAME), u);
            // Each connection the delegate returns is offered to wrapConnection for payload
            // filtering.
            return wrapConnection(u, connection);
        }

        @Override
        public URLConnection openConnection(URL u, Proxy proxy)
        {
            final String METHOD_NAME = "openConnection_url_proxy";
            // The base class's proxy form throws UnsupportedOperationException, so this override
            // also relies on the delegate alone.
            if (!methodCache.containsKey(METHOD_NAME))
            {
                cacheMethod(METHOD_NAME, "openConnection", URL.class, Proxy.class);
            }

            URLConnection connection = (URLConnection) invokeDelegate(methodCache.get(METHOD_NAME), u, proxy);
            return wrapConnection(u, connection);
        }

        @Override
        public void parseURL(URL u, String spec, int start, int limit)
        {
            // A void call whose effect is the delegate updating u; the result of invoke is
            // ignored.
            final String METHOD_NAME = "parseURL_url_spec_start_end";
            if (failedMethods.contains(METHOD_NAME))
            {
                super.parseURL(u, spec, start, limit);
                return;
            }

            if (!methodCache.containsKey(METHOD_NAME))
            {
                cacheMethod(METHOD_NAME, "parseURL", URL.class, String.class, int.class, int.class);
            }

            try
            {
                invokeDelegate(methodCache.get(METHOD_NAME), u, spec, start, limit);
            }
            catch (SecurityException e)
            {
                failedMethods.add(METHOD_NAME);
                super.parseURL(u, spec, start, limit);
            }
        }

        @Override
        public boolean sameFile(URL u1, URL u2)
        {
            // The key is used only within methodCache and failedMethods; the delegate is searched
            // for "sameFile".
            final String METHOD_NAME = "sameFilel_URL_URL";
            if (failedMethods.contains(METHOD_NAME))
            {
                return super.sameFile(u1, u2);
            }

            if (!methodCache.containsKey(METHOD_NAME))
            {
                cacheMethod(METHOD_NAME, "sameFile", URL.class, URL.class);
            }

            try
            {
                return (boolean) invokeDelegate(methodCache.get(METHOD_NAME), u1, u2);
            }
            catch (SecurityException e)
            {
                failedMethods.add(METHOD_NAME);
                return super.sameFile(u1, u2);
            }
        }

        @Override
        public void setURL(URL u, String protocol, String host, int port, String authority, String userInfo, String path, String query, String ref)
        {
            // Nine-argument form, matched by exact parameter types with int.class for the port.
            final String METHOD_NAME = "setURL_URL_protocol_host_port_authority_userInfo_path_query_ref";
            if (failedMethods.contains(METHOD_NAME))
            {
                super.setURL(u, protocol, host, port, authority, userInfo, path, query, ref);
                return;
            }

            if (!methodCache.containsKey(METHOD_NAME))
            {
                cacheMethod(METHOD_NAME, "setURL", URL.class, String.class, String.class, int.class, String.class, String.class, String.class, String.class, String.class);
            }

            try
            {
                invokeDelegate(methodCache.get(METHOD_NAME), u, protocol, host, port, authority, userInfo, path, query, ref);
            }
            catch (SecurityException e)
            {
                failedMethods.add(METHOD_NAME);
                super.setURL(u, protocol, host, port, authority, userInfo, path, query, ref);
            }
        }

        @Override
        public void setURL(URL u, String protocol, String host, int port, String file, String ref)
        {
            // Six-argument form, kept under its own key so its Method and failure flag stay
            // separate from those of the nine-argument form.
            final String METHOD_NAME = "setURL_URL_protocol_host_port_file_ref";
            if (failedMethods.contains(METHOD_NAME))
            {
                super.setURL(u, protocol, host, port, file, ref);
                return;
            }

            if (!methodCache.containsKey(METHOD_NAME))
            {
                cacheMethod(METHOD_NAME, "setURL", URL.class, String.class, String.class, int.class, String.class, String.class);
            }

            try
            {
                invokeDelegate(methodCache.get(METHOD_NAME), u, protocol, host, port, file, ref);
            }
            catch (SecurityException e)
            {
                failedMethods.add(METHOD_NAME);
                super.setURL(u, protocol, host, port, file, ref);
            }
        }

        @Override
        public String toExternalForm(URL url)
        {
            // Returns the delegate's string form of the URL, or the base class's once a
            // SecurityException has been recorded.
            final String METHOD_NAME = "toExternalForm_url";
            if (failedMethods.contains(METHOD_NAME))
            {
                return super.toExternalForm(url);
            }

            if (!methodCache.containsKey(METHOD_NAME))
            {
                cacheMethod(METHOD_NAME, "toExternalForm", URL.class);
            }

            try
            {
                return (String) invokeDelegate(methodCache.get(METHOD_NAME), url);
            }
            catch (SecurityException e)
            {
                failedMethods.add(METHOD_NAME);
                return super.toExternalForm(url);
            }
        }

        @Override
        public void onEvent(ServiceLocator instance)
        {
            // Any service-locator event turns payload filtering back on after an onStop.
            payloadFilterEnabled = true;
        }

        //endregion
    }
}

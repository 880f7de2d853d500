/*
 * Injects a JavaScript bridge into each WebView it is given, so the page's script can ask for the
 * current session id and post events. The ServiceLocator arrives with onEvent and is dropped on
 * onStop, while the monitorSession setting of each configuration turns recording on or off. Both
 * fields are volatile because the bridge methods run on a WebView thread, not the thread that
 * updates them.
 */
package unnamed;

import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Records the web pages of the WebViews handed to SessionAgent.trackView: the page's script
 * reaches the agent through the "StoryboardAgent" JavaScript interface, reads the session id
 * there and posts its events, which go to the session's event store as WebViewEvent events.
 * Nothing is taken while the configuration does not monitor the session.
 */
public class Counter implements ViewTrackerBase, EventListener, ActivityLifecycleListener {
    public static final String BRIDGE_NAME = "StoryboardAgent";

    public volatile ServiceLocator services;
    public volatile boolean monitored = true;
    /** WebViews tracked so far. */
    public volatile int count;

    @Override
    public boolean accepts(View view) {
        return view instanceof WebView;
    }

    /** JavaScript must be on in the WebView, or its page can't reach the agent. */
    @Override
    public boolean track(View view) {
        WebView webView = (WebView) view;
        // Without JavaScript the bridge would never be called, so the view is reported as not
        // tracked and nothing is added.
        if (!webView.getSettings().getJavaScriptEnabled()) {
            return false;
        }
        // The bridge keeps its WebView so each posted event can name the view it came from.
        webView.addJavascriptInterface(new Bridge(webView), BRIDGE_NAME);
        count++;
        return true;
    }

    /** What the web page calls. */
    public class Bridge {
        public final WebView webView;

        public Bridge(WebView webView) {
            this.webView = webView;
        }

        @JavascriptInterface
        public String getSessionId() {
            // services is read once into a local, so an onStop between the null check and the call
            // can't null it.
            ServiceLocator locator = services;
            // Null both before the agent is ready and while the configuration turns monitoring
            // off, so the page gets no id in either case.
            return locator == null || !monitored ? null : ((SessionIdHolder) locator.getService(22)).getSessionId();
        }

        @JavascriptInterface
        public boolean postEvent(String json) {
            ServiceLocator locator = services;
            EventRouter store = locator == null ? null : (EventRouter) locator.getService(4);
            if (store == null || !monitored) {
                return false;
            }
            // The page's JSON string is stored as it came, under "message", without being parsed
            // here.
            Map<String, Object> data = new HashMap<>();
            data.put("message", json);
            EventData event = new EventData(EventRouter.EventType.WebViewEvent.name(), data);
            event.view = webView;
            // Returning false above and true here lets the page see whether the event was taken.
            store.onEvent(EventRouter.EventType.WebViewEvent, event);
            return true;
        }
    }

    /** The agent is initialized (or a new session began): pages read the session from it. */
    @Override
    public void onEvent(ServiceLocator serviceLocator) {
        this.services = serviceLocator;
    }

    @Override
    public void onQueueDepleted() {
    }

    @Override
    public void onStop() {
        services = null;
    }

    /** Whether web pages are recorded (hybrid replay): the configuration monitors the session. */
    public boolean isEnabled() {
        return monitored;
    }

    public int getCount() {
        return count;
    }

    /** A configuration (or the opt-out's override) decides whether pages are recorded. */
    public void update(RemoteConfig2 config) {
        // An absent monitorSession keeps recording on; the value is cast, so it must be a Boolean.
        monitored = (Boolean) config.get("monitorSession", Boolean.TRUE);
    }

    @Override
    public void onConfig(RemoteConfig2 config) {
        update(config);
    }

    @Override
    public Collection getConfigTypes() {
        return RemoteConfig2.DEFAULT_KEYS;
    }
}

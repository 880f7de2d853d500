/*
 * Implements ConfigFetcher with a single fetch: it builds an EventTransport from the app settings
 * and the agent's ServiceLocator, asks that transport for the configuration, and reports one
 * result to the callback.
 */
package unnamed;

import java.net.ConnectException;
import java.util.Map;

/**
 * Fetches the application configuration from the collection server for the running agent, over
 * the transport of the app's settings, and reports the answer (or why there is none) to the
 * configuration manager.
 */
public class AnalyticsCollector implements ConfigFetcher {
    public static final Logger LOG = LoggerFactory.getLogger(AnalyticsCollector.class);

    public final TaskScheduler scheduler;
    public final SessionAgent agent;
    public final AppSettingsProvider settings;

    public AnalyticsCollector(TaskScheduler scheduler, SessionAgent agent, AppSettingsProvider settings) {
        this.scheduler = scheduler;
        this.agent = agent;
        this.settings = settings;
    }

    /** Runs on the caller's thread (the configuration manager's LoadConfig task). */
    @Override
    public void fetch(Callback callback, Map params) {
        String configuration;
        try {
            // Only NoConfigException and ConnectException are turned into a failed result carrying
            // the exception's message; any other exception leaves fetch without a callback and
            // reaches the caller.
            EventTransport transport = ServiceConfigFactory.create(settings, agent.getServiceLocator());
            configuration = transport.fetchAppConfiguration(params);
        } catch (NoConfigException e) {
            LOG.log('w', "No application configuration on the server for %s", settings.getAppId());
            callback.onConfigFetched(false, e.getMessage());
            return;
        } catch (ConnectException e) {
            LOG.logException('w', "Fetching the application configuration failed", e);
            callback.onConfigFetched(false, e.getMessage());
            return;
        }
        // On success the callback gets true and the configuration text exactly as fetched.
        callback.onConfigFetched(true, configuration);
    }
}

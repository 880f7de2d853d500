/*
 * Runs work requests through a ServiceUtils that is built on first use and rebuilt whenever the
 * incoming config's settings differ, by deep equality, from those of the last one used. It also
 * acts as a service locator that maps integer service types to the context, configs, display info,
 * itself, a config loader or an encoder. As a token listener, it stores an auth token and two
 * session-token maps for the getters to return.
 */
package unnamed;

import android.content.Context;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class WorkRequestService implements ServiceLocator, TokenListener {

    public static final Logger LOGGER = LoggerFactory.getLogger(WorkRequestService.class);
    public final Context context;
    public ServiceUtils serviceUtils;
    public String authToken;
    public Map primaryTokens;
    public Map secondaryTokens;
    public AppSettingsProvider config;

    public WorkRequestService(Context context) {
        this.context = context;
        this.serviceUtils = null;
        config = null;
    }

    public ResultStatus executeWorkRequest(ConfigHolder workRequest, final AppSettingsProvider config, ItemCounter batchSizeLimit) {
        try {
            int workRequestType = workRequest.getRequestType();
            // On the first call serviceUtils is null, so the check stops before this.config, still
            // null, is dereferenced.
            if (this.serviceUtils == null || !Objects.deepEquals(config.getSettings(), this.config.getSettings())) {
                LOGGER.log('d', "instantiating service utils.");
                // Passes this service to the config factory so the built configuration can reach
                // it.
                this.serviceUtils = ServiceUtils.create(this.context, ServiceConfigFactory.create(config, this));
            }
            // Stored on every call so the next call compares against the most recent config.
            this.config = config;

            ResultStatus response = serviceUtils.execute(workRequest);
            LOGGER.log('d', "Work request status for %s is %b", workRequestType, response.isSuccess());

            return response;
        } catch (EncryptionException | ProcessingException | SecurityException e) {
            if (e instanceof EncryptionException) {
                LOGGER.log('e', "Security breach !!, remote server invalid certificate. canceling request");
            }
            ResultStatus result = new ResultStatus(false);
            result.cancelled = true;
            return result;
        } catch (SdkRuntimeException e) {
            LOGGER.logException('e', "Sdk Internal error was caught for action %s", e, workRequest);
        } catch (Exception e) {
            LOGGER.logException('e', "Exception when trying to perform action %s", e, workRequest);
        }
        return ResultStatus.FAILURE;
    }

    public Map getSecondaryTokens() {
        return secondaryTokens;
    }

    public final Object resolveService(int serviceType) {
        switch (serviceType) {
            case 6:
                return context;
            case 11:
                return RemoteConfig.buildConfig();
            case 13:
                // Builds new display objects on every request.
                DisplayConfig displayConfig = new DisplayConfig();
                DisplayConfigHolder displayConfigHolder = new DisplayConfigHolder(displayConfig, context);
                DisplayInfoReader displayUtils = new DisplayInfoReader(context, displayConfigHolder);
                return displayUtils.getDisplayInfo();
            case 15:
                return this;
            // Types 18 and 20 get a fresh config through getService(11) on each call. The config
            // loader also takes this.config, which is null until executeWorkRequest has run.
            case 18: {
                RemoteConfig2 configMap = (RemoteConfig2) this.getService(11);
                return new ConfigLoader(configMap, this.context, this.config);
            }
            case 20: {
                RemoteConfig2 configMap = (RemoteConfig2) this.getService(11);
                return DataEncoder.forConfig(configMap);
            }
            default:
                // Unknown types throw IllegalArgumentException.
                String msg = String.format("Service %s isn't supported for ClarisiteService context", serviceType);
                throw new IllegalArgumentException(msg);
        }
    }

    @Override
    public Object getService(int serviceType) {
        return resolveService(serviceType);
    }

    public String getAuthToken() {
        return authToken;
    }

    public Map getPrimaryTokens() {
        return primaryTokens;
    }

    @Override
    public void setAuthToken(String token) {
        // Null or empty tokens are ignored, so the previous token is kept.
        if (!TextUtils.isEmpty(token)) {
            authToken = token;
        }
    }

    @Override
    public void setSessionTokens(Map tokens, boolean primary) {
        LOGGER.log('d', "Setting session tokens");
        if (primary) {
            // Copies the map, so later changes to the caller's map don't show. A null map throws
            // from the HashMap constructor.
            primaryTokens = new HashMap<>(tokens);
        } else {
            secondaryTokens = new HashMap<>(tokens);
        }
    }
}

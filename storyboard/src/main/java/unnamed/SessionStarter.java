/*
 * Decides whether a session may start by running a fixed, ordered list of startup checks against a
 * ConfigMap; each check aborts by throwing StartupCheckException with a numeric code. The checks
 * share state: the local-config check stores its parsed result in localConfig, which the upper SDK
 * bound check then reads, so their order matters. runChecks stops at the first failure; only after
 * every check passes does it copy localConfig into the metadata and rewrite the url with the CUID.
 * Two static helpers handle the opt-out preference and resolving an Application from a Context.
 */
package unnamed;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;

public class SessionStarter {

    public static final Logger logger = LoggerFactory.getLogger(SessionStarter.class);
    /**
     * The upper bound is inclusive: SDK 36 passes, while 37 fails with code 1 unless the local
     * config sets recordUnsupportedOSMajorVer to true.
     */
    public static final Integer MAX_SDK_VERSION = 36;
    /**
     * The lower bound is inclusive: SDK 23 fails with code 0 and 24 passes.
     */
    public static final Integer MIN_SDK_VERSION = 24;

    /**
     * Shared metadata that the checks read; the monitoring check and runChecks also write to it.
     */
    public final ConfigMap config;
    /**
     * A fixed-size list from Arrays.asList; its order is the order in which the checks run.
     */
    public final Collection checks;
    /**
     * Stays null unless the second check finds a non-empty configPath and parses that file.
     */
    public RemoteConfig2 localConfig;

    /**
     * Wires in the default permission checker, config manager and asset reader for the given
     * context.
     */
    public SessionStarter(Context context, ConfigMap config) {
        this(context,
                config,
                PermissionCheckers.forContext(context),
                ConfigManager.getInstance(),
                new VersionReader(context));
    }

    /**
     * Only builds the checks, capturing context and the collaborators; nothing is checked until
     * runChecks.
     */
    public SessionStarter(final Context context,
                          final ConfigMap config,
                          final PermissionChecker permissionChecker,
                          final ConfigManager configManager,
                          final VersionReader versionReader) {

        this.config = config;
        this.checks = Arrays.asList(
                new StartupCheck() {
                    @Override
                    public void check() throws StartupCheckException {
                        if (Build.VERSION.SDK_INT < MIN_SDK_VERSION) {
                            throw new StartupCheckException("Insufficient sdk level, Clarisite Agent requires SDK level 24 to run", 0);
                        }
                    }
                },
                new StartupCheck() {
                    @Override
                    public void check() throws StartupCheckException {
                        // Absent keys give null here; TextUtils.isEmpty treats null and "" alike,
                        // so either one skips loading.
                        final String cfgPath = (String) config.getMetadataOrDefault("configPath", null);
                        // The stored value must be a Boolean, or this cast fails.
                        final boolean isTokenizerOn = (Boolean) config.getMetadataOrDefault("sensitiveDataHardeningConfiguration", Boolean.FALSE);
                        if (!TextUtils.isEmpty(cfgPath)) {
                            // An empty or unreadable asset fails with code 6; text that is not
                            // valid JSON fails with code 7.
                            final String configStr = versionReader.readAsset(cfgPath);
                            if (TextUtils.isEmpty(configStr)) {
                                throw new StartupCheckException(String.format("Can't load configuration file from assets folder in path %s", cfgPath), 6);
                            }
                            try {
                                localConfig = configManager.parseConfig(configStr);
                            } catch (JSONException e) {
                                throw new StartupCheckException(String.format("invalid json %s", configStr), 7);
                            }
                        }else if (isTokenizerOn){
                            throw new StartupCheckException("Sensitive data hardening configuration setting is not applicable without the local config setting. " +
                                    "Did you forget to add local config path to start up settings?", 9);
                        }
                    }
                },
                new StartupCheck() {
                    @Override
                    public void check() throws StartupCheckException {
                        // This check reads localConfig, so it must run after the check that fills
                        // it; run earlier, the override could never apply.
                        int sdkVersion = Build.VERSION.SDK_INT;
                        if ((sdkVersion > MAX_SDK_VERSION)) {
                            logger.log('d', "Current SDK Version: %s is not supported by Glassbox", sdkVersion);
                            if (localConfig != null){
                                // The override is honored only when the local config holds the
                                // Boolean true.
                                boolean recordUnsupportedOSMajorVer = (Boolean) localConfig.get("recordUnsupportedOSMajorVer", Boolean.FALSE);
                                if (recordUnsupportedOSMajorVer) {
                                    logger.log('d', "Android SDK Version check ignored due to Configuration.");
                                return;
                                }
                            }
                            throw new StartupCheckException(String.format("SDK level unsupported. latest supported SDK is %s", MAX_SDK_VERSION), 1);
                        }
                    }
                },
                new StartupCheck() {
                    @Override
                    public void check() throws StartupCheckException {
                        final String url = (String) config.getMetadata("url");
                        // The url must be present and must pass UrlUtils.isValidUrl. A null url fails
                        // before the validator is called.
                        if (url == null || !UrlUtils.isValidUrl(url)) {
                            throw new StartupCheckException(String.format("Service not configured properly, no meta-data for key %s\n please add a meta-data field with this key to Clarisite service in your application manifest ", "url"), 3);
                        }
                    }
                },
                new StartupCheck() {
                    @Override
                    public void check() throws StartupCheckException {
                        // A missing appid fails with code 3, before the pattern is built.
                        final String appId = (String) config.getMetadata("appid");
                        if (appId == null) {
                            throw new StartupCheckException(String.format("SDK StartupSettings or Glassboxjob service not configured properly, no %s is configured in your StartupSettings or no meta-data for key %s\n in Glassboxjob service in your application manifest ", "appid", "appid"), 3);
                        }
                        // The pattern is anchored, so find() tests the whole string: 8-4-4-4-12
                        // hex digits, any letter case; e.g. "123e4567-E89B-12d3-a456-426614174000"
                        // passes.
                        Pattern uuid = Pattern.compile("^[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}$", Pattern.CASE_INSENSITIVE);
                        Matcher matcher = uuid.matcher(appId);
                        boolean isUuid = matcher.find();
                        if (!isUuid) {
                            throw new StartupCheckException(String.format("SDK StartupSettings or Glassboxjob service not configured properly, invalid %s was provided \n in StartupSettings or in meta-data for key %s\n in Glassboxjob service in your application manifest ", "appid", "appid"), 3);
                        }
                    }
                },
                new StartupCheck() {
                    @Override
                    public void check() throws StartupCheckException {
                        // CUID is optional: null passes and "abcd" passes, but "abc" fails with
                        // code 3.
                        final String customerUserId = (String) config.getMetadata("CUID");
                        if(customerUserId != null && customerUserId.length() < 4)
                            throw new StartupCheckException(
                                    String.format("Session didn't start, CUID:%s format is invalid,CUID must be at least 4 characters long!", customerUserId),
                                    3
                            );
                    }
                },
                new StartupCheck() {
                    @Override
                    public void check() throws StartupCheckException {
                        checkOptOut(context);
                    }
                },
                new StartupCheck() {
                    @Override
                    public void check() throws StartupCheckException {
                        // Either ratio may be null; both are passed on unchanged.
                        Integer monitorSessionRatio = (Integer) config.getMetadataOrDefault("monitorSessionRatio", null);
                        Integer deviceMonitorSessionRatio = (Integer) config.getMetadataOrDefault("deviceMonitorSessionRatio", null);
                        try {
                            // The callback stores the outcome under monitorSession; any exception
                            // here is logged and swallowed, so the check continues with whatever
                            // value the metadata already holds.
                            RemoteConfig.updateDeviceMonitorSession(context, deviceMonitorSessionRatio, monitorSessionRatio, new Consumer<Boolean>() {
                                @Override
                                public void accept(Boolean monitorSession) {
                                    config.putMetadata("monitorSession", monitorSession);
                                }
                            });
                        }catch (Exception e){
                            logger.logException('e', "this exception shouldn't happen.. ", e);
                        }
                        // Without a stored value the session is monitored by default; only an
                        // explicit false fails, with code 8.
                        final Boolean monitorSession = (Boolean) config.getMetadataOrDefault("monitorSession", Boolean.TRUE);
                        if (!monitorSession){
                            throw new StartupCheckException("Session configured to not be monitored", 8);
                        }
                    }
                },

                new StartupCheck() {
                    @Override
                    public void check() throws StartupCheckException {
                        // A missing INTERNET permission fails with code 5.
                        final String permission = "android.permission.INTERNET";
                        if ( !permissionChecker.hasPermission(permission)) {
                            throw new StartupCheckException(String.format("%s permission is required.", permission), 5);
                        }
                    }

                },
                new StartupCheck() {
                    @Override
                    public void check() throws StartupCheckException {
                        // Applies only when the SDK service runs in a process of its own. The check
                        // passes quietly when ActivityManager or the process list is unavailable.
                        final boolean serviceInRemoteProcess = config.isRemoteProcess();
                        if (!serviceInRemoteProcess) return;

                        // Without an ActivityManager the check passes.
                        final ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                        if (am == null) return;
                        final int pid = android.os.Process.myPid();

                        final List<ActivityManager.RunningAppProcessInfo> runningAppProcessInfoList = am.getRunningAppProcesses();
                        // only relevant when more than one process is running
                        if (runningAppProcessInfoList == null || runningAppProcessInfoList.size() < 2) return;

                        for (ActivityManager.RunningAppProcessInfo processInfo : runningAppProcessInfoList) {
                            // Read again on each pass; only the entry whose pid matches this
                            // process goes on to the test below.
                            String serviceProcessName = config.getProcessName();
                            if (processInfo.pid != pid) continue;

                            // Only the entry for this process is tested. It fails with code 4 when
                            // this is the SDK service's own process (getProcessName gives the
                            // service's process, not the package) or it is not in the foreground.
                            if (processInfo.processName.equals(serviceProcessName) ||
                                    ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND != processInfo.importance) {
                                logger.log('e', "detected what most likely is an invocation from a remote service running on a separated process. process name %s", serviceProcessName);
                                throw new StartupCheckException("Detected Recursive invocation, Are you calling Glassbox sdk from An App onCreate method", 4);
                            }
                        }
                    }
                }
        );
    }


    /**
     * Reads the optOut preference, which defaults to false. When it is true, the check fails with
     * code 8, the same code the monitoring check uses, so the code alone does not tell the two
     * apart.
     */
    public static void checkOptOut(Context context) throws StartupCheckException {
        PreferenceReader prefReader = new PreferenceReader(context);
        boolean optOut = prefReader.getBoolean("optOut", false);
        if (optOut)
            throw new StartupCheckException("User has opted out from Session monitoring", 8);
    }

    /**
     * makes sure the application context is provided.
     *
     * @param context
     * @return the application context.
     * @throws FlushException in case that no application context is provided.
     */
    public static Application requireApplication(Context context) throws FlushException {
        // Takes the context itself when it is an Application, and otherwise its application
        // context. A null context makes getApplicationContext throw; that is logged and caught,
        // app stays null, and FlushException follows.
        Application app = null;
        try {
            if (context instanceof Application) {
                app = (Application) context;
            } else {
                if (context.getApplicationContext() instanceof Application) {
                    app = (Application) (context.getApplicationContext());
                }
            }

        } catch (Exception e) {
            logger.log('e', "Failed extracting application context %s", e.getMessage());
        }
        if (app == null) {
            throw new FlushException("Provided context is not application context or context was not provided, please provide an application context via glassbox startup settings");
        }
        return app;
    }

    /**
     * Runs only after every check has passed, so the url has already been found non-null and
     * valid; the CUID may still be null here.
     */
    public final void persistCredentials() {
        final String url = (String) config.getMetadataOrDefault("url", null);
        final String cuid = (String) config.getMetadataOrDefault("CUID", null);
        final String sessionUrl = UrlUtils.appendCuid(url, cuid);
        config.putMetadata("url", sessionUrl);
    }

    /**
     * The first failing check throws and ends the run, so later checks, storing localConfig and
     * rewriting the url are all skipped.
     */
    public void runChecks() throws StartupCheckException {
        for (StartupCheck c : (Collection<StartupCheck>) this.checks) {
            c.check();
        }
        if (localConfig != null) {
            config.putMetadata("localConfig", localConfig);
        }
        persistCredentials();
    }

    /**
     * A single startup rule; it passes by returning and fails by throwing.
     */
    public interface StartupCheck {

        void check() throws StartupCheckException;
    }
}

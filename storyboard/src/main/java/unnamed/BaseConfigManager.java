/*
 * Loads, fetches, applies and stores the app's remote configuration, and reports the outcomes to
 * listeners. loadConfiguration reads the stored string and schedules one task that applies it,
 * merged with any local config, and then starts a fetch. A fetch result returns through
 * onConfigFetched, which subclasses implement; applyFetchResult passes such a result to
 * applyConfiguration. applyConfiguration reloads the config source and saves the fetched string.
 * Registered listeners get onConfig for matching types and onConfigError for every failure. The
 * static initialized flag allows doStart to run only once across all instances.
 */
package unnamed;

import android.content.Context;
import android.text.TextUtils;

import java.net.ConnectException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;

/**
 * Subclasses supply doStart and onConfigFetched. This base class serves as both the light-mode
 * start handler and the fetcher's callback.
 */
public abstract class BaseConfigManager implements LightModeHandler, ConfigFetcher.Callback {
   public static final Logger log = LoggerFactory.getLogger(BaseConfigManager.class);
   /**
    * Passed to the device filter, so this key is left out when matching the device.
    */
   public static final Collection ignoredKeys = new HashSet(Collections.singletonList("performanceGrade"));
   /**
    * Static, so doStart runs at most once per start of the agent across all instances. Later start
    * calls return false, and a doStart that returns false is not run again, until stopSession
    * clears the flag.
    */
   public static final AtomicBoolean initialized = new AtomicBoolean(false);
   /**
    * reloadConfig reports whether a configuration string was accepted, and toJsonString merges a
    * local config, a string and the hardening flag into one JSON string.
    */
   public final RemoteConfig configSource;
   public final ConfigFetcher fetcher;
   public final Context context;
   public final PreferenceReader storage;
   /**
    * Runs the single LoadConfig task that loadConfiguration schedules.
    */
   public final TaskScheduler executor;
   public final ServiceLocator serviceLocator;
   /**
    * Read only by fetchConfiguration.
    */
   public final boolean fetchRequired;
   /**
    * Lets applyConfiguration continue after a "Network is unreachable" failure instead of
    * aborting.
    */
   public final boolean offlineAllowed;
   public final Collection configListeners;
   /**
    * The device description that isDeviceExcluded checks against a config's device filter.
    */
   public final Event2 deviceInfo;

   public BaseConfigManager(RemoteConfig configSource, ConfigFetcher fetcher, Context context, PreferenceReader storage, TaskScheduler executor, Event2 deviceInfo, ServiceLocator serviceLocator, boolean offlineAllowed, boolean fetchRequired) {
      this.fetchRequired = fetchRequired;
      this.configSource = configSource;
      this.fetcher = fetcher;
      this.context = context;
      this.storage = storage;
      this.executor = executor;
      // Copy-on-write, so listeners can be added while notifications iterate over the list.
      this.configListeners = new CopyOnWriteArrayList();
      this.serviceLocator = serviceLocator;
      this.offlineAllowed = offlineAllowed;
      this.deviceInfo = deviceInfo;
   }

   @Override
   public boolean start() {
      // compareAndSet runs first, so once the flag is set doStart is not even called. Example:
      // with two managers, the first flips the flag and runs doStart, and the second gets false
      // without running it.
      return initialized.compareAndSet(false, true) && this.doStart();
   }

   public abstract boolean doStart();

   /**
    * Only listeners whose types include the config's type are told about the change.
    */
   public void onConfigUpdated(RemoteConfig2 config) {
      // A listener with no matching type is skipped without notice. With no listeners, the update
      // is dropped.
      Iterator iterator = this.configListeners.iterator();

      while(iterator.hasNext()) {
         ConfigListener configListener = (ConfigListener)iterator.next();
         if (configListener.getConfigTypes().contains(config.getType())) {
            configListener.onConfig(config);
         }
      }
   }

   /**
    * On failure, currentConfiguration carries the error message. Only an offline-allowed "Network
    * is unreachable" failure gets past the first check, and it then nulls the string. The empty
    * check below reports "No application configuration" and returns false.
    */
   public boolean applyConfiguration(boolean success, String currentConfiguration, String defaultConfiguration) throws JSONException {
      // Stays false on every failure path. It becomes true only after reloadConfig accepts a
      // configuration and that configuration has been saved.
      boolean localConfigPresent = false;
      // The message is compared ignoring case.
      boolean isNetworkUnreachable = !success && "Network is unreachable".equalsIgnoreCase(currentConfiguration);
      if (!success) {
         if (!this.offlineAllowed || !isNetworkUnreachable) {
            log.log('e', "Application configuration does not exist on server and there is no local configuration on the device storage. aborting...");
            // The failure text passed in becomes the message of the exception that listeners
            // receive.
            ConnectException ce = new ConnectException(currentConfiguration);
            this.notifyError(ce);
            return false;
         }

         log.log('i', "Fetch config failed but offline execution is permitted and the error is recoverable");
         // offline: go on without a fetched configuration
         currentConfiguration = null;
      }

      // TextUtils.isEmpty catches both the null set on the offline path and a successful fetch
      // that returned an empty string.
      if (TextUtils.isEmpty(currentConfiguration)) {
         IllegalArgumentException iae = new IllegalArgumentException("No application configuration");
         this.notifyError(iae);
         return false;
      }

      RemoteConfig2 localConfiguration = this.getLocalConfig();
      // With no local config, the fetched string is applied as it is. Otherwise it is merged with
      // the local config and the hardening flag before reloading.
      if (localConfiguration.isEmpty()) {
         // Mode 0 is passed here, while loadConfiguration passes 1.
         if (this.configSource.reloadConfig(currentConfiguration, 0)) {
            // Saved only after reloadConfig accepts it, so a rejected string does not overwrite
            // the stored one here.
            this.saveConfiguration(currentConfiguration);
            localConfigPresent = true;
         } else {
            IllegalArgumentException iae = new IllegalArgumentException("Bad application configuration");
            this.notifyError(iae);
         }

         return localConfigPresent;
      }

      boolean isSessionOverrideMode = this.isSensitiveDataHardening();
      // Merges the local config, the fetched string and the hardening flag, which is read from the
      // service 3 metadata.
      String jsonUpdatedCurrentConfig = this.configSource.toJsonString(localConfiguration, currentConfiguration, isSessionOverrideMode);
      if (this.configSource.reloadConfig(jsonUpdatedCurrentConfig, 0)) {
         // The fetched configuration is persisted, not the merged JSON.
         this.saveConfiguration(currentConfiguration);
         localConfigPresent = true;
      } else {
         IllegalArgumentException iae = new IllegalArgumentException("Bad application configuration");
         this.notifyError(iae);
      }

      return localConfigPresent;
   }

   public final RemoteConfig2 getLocalConfig() {
      // A missing localConfig key yields ConfigProvider.emptyConfig() rather than null, so callers
      // test it with isEmpty.
      return (RemoteConfig2)((ConfigMap)this.serviceLocator.getService(3)).getMetadataOrDefault("localConfig", ConfigProvider.emptyConfig());
   }

   public final boolean isSensitiveDataHardening() {
      // A missing key reads as false.
      return (Boolean)((ConfigMap)this.serviceLocator.getService(3)).getMetadataOrDefault("sensitiveDataHardeningConfiguration", false);
   }

   /**
    * key, challengeKey and encryptedKey are always stripped before storing. encryptionPublicKey is
    * also stripped unless resolvePublicKeyPersistency is true; a missing flag counts as false.
    * Unparseable input throws JSONException.
    */
   public final void saveConfiguration(String currentConfiguration) throws JSONException {
      Map currentConfig = JsonUtils.parseJson(currentConfiguration);
      // The flag comes from the same configuration that is being stored, so each configuration
      // decides whether its own public key is kept.
      Boolean resolvePublicKeyPersistencyTemp = (Boolean)currentConfig.get("resolvePublicKeyPersistency");
      boolean resolvePublicKeyPersistency = resolvePublicKeyPersistencyTemp != null ? resolvePublicKeyPersistencyTemp : false;
      ArrayList fieldsToRemove = new ArrayList();
      fieldsToRemove.add("key");
      fieldsToRemove.add("challengeKey");
      fieldsToRemove.add("encryptedKey");
      if (!resolvePublicKeyPersistency) {
         fieldsToRemove.add("encryptionPublicKey");
      }

      Map fieldsToUpdate = new HashMap();
      fieldsToUpdate.put("encryptionPublicKey", "sdkId");
      // FilteredConfig receives the parsed map, an empty map, the one-entry map from
      // encryptionPublicKey to sdkId, and the removal list. Its toString is what gets stored.
      FilteredConfig baseConfig = new FilteredConfig(currentConfig, Collections.emptyMap(), fieldsToUpdate, fieldsToRemove);
      // fetchConfiguration and loadConfiguration read this same key, and clearConfiguration clears
      // it.
      this.storage.putString("clarisite_configuration", baseConfig.toString());
   }

   public void clearConfiguration() {
      // Storing null clears the saved configuration, so the next session starts without one.
      this.storage.putString("clarisite_configuration", null);
   }

   public void notifyError(Throwable exception) {
      // Every listener receives every error, with no type filtering as in onConfigUpdated.
      Iterator iterator = this.configListeners.iterator();

      while(iterator.hasNext()) {
         ConfigListener configListener = (ConfigListener)iterator.next();
         configListener.onConfigError(exception);
      }

   }

   /**
    * When no fetch is required, the stored configuration is reported as a successful fetch, even
    * if nothing is stored.
    */
   public final void fetchConfiguration() {
      // Example: with fetchRequired false and nothing stored, onConfigFetched receives
      // success=true and a null string.
      if (this.fetchRequired) {
         log.log('d', "Attempting to fetch new configuration from server");
         AppSettingsProvider stateSnapshot = (AppSettingsProvider)this.serviceLocator.getService(26);
         // The request is built from the service 26 settings. This manager is the callback that
         // receives the answer.
         this.fetcher.fetch(this, FetchRequestFactory.create(stateSnapshot, this.serviceLocator));
      } else {
         String lastKnownConfig = this.storage.getString("clarisite_configuration");
         log.log('d', "Using current existing configuration");
         this.onConfigFetched(true, lastKnownConfig);
      }

   }

   public void addConfigListener(ConfigListener configListener) {
      // A null listener is logged and dropped, so the notification loops never meet a null that
      // came through this method.
      if (configListener == null) {
         log.log('w', "Not registering config listener as recived null listener.");
      } else {
         this.configListeners.add(configListener);
      }
   }

   public boolean applyFetchResult(boolean success, String messageOrConfiguration) throws JSONException {
      // Returns applyConfiguration's result, true only when a configuration was reloaded and
      // saved. A JSONException from saving propagates to the caller.
      return this.applyConfiguration(success, messageOrConfiguration, null);
   }

   /**
    * The disk read happens on the calling thread; the apply and the fetch run as one scheduled
    * LoadConfig task.
    */
   public void loadConfiguration() {
      // Read before scheduling, so the task uses the string as it was at this call.
      String diskConfig = this.storage.getString("clarisite_configuration");
      boolean hasLoadedConfig = !TextUtils.isEmpty(diskConfig);
      if (hasLoadedConfig) {
         log.log('d', "loaded configuration from disk from past session. config %s", diskConfig);
      }

      RemoteConfig2 localConfiguration = this.getLocalConfig();

      try {
         // Scheduled once as a LoadConfig task with no delay. If scheduling throws
         // SchedulerException, neither the apply nor the fetch runs.
         this.executor.scheduleOnce(() -> {
            // Applied only when a local config or a stored config exists. The fetch below runs in
            // every case.
            if (!localConfiguration.isEmpty() || hasLoadedConfig) {
               try {
                  String jsonCurrentConfig = this.configSource.toJsonString(localConfiguration, diskConfig, this.isSensitiveDataHardening());
                  // Mode 1 is passed here, unlike the 0 in applyConfiguration.
                  boolean configurationApplied = this.configSource.reloadConfig(jsonCurrentConfig, 1);
                  if (configurationApplied) {
                     ConfigMap config = (ConfigMap)this.serviceLocator.getService(3);
                     // domRecordingEnabled mirrors takeSnapshot and defaults to true when the key
                     // is absent.
                     config.putMetadata("domRecordingEnabled", (Boolean)this.configSource.getConfig().get("takeSnapshot", true));
                  } else {
                     // A stored config that fails to reload is cleared, so it is not reused next
                     // session.
                     this.clearConfiguration();
                  }
               } catch (JSONException ex) {
                  // A merge that fails to parse leaves the stored config in place and falls
                  // through to the fetch.
                  log.log('w', "Failed building configuration from %s, using default configuration", diskConfig);
               }
            }

            try {
               this.fetchConfiguration();
            } catch (RejectedExecutionException ex) {
               log.log('w', "Fetching configuration is already underway.");
            }

         }, TaskScheduler.TaskType.LoadConfig, false, 0L);
      } catch (SchedulerException ex) {
         log.log('e', "Failed building configuration from %s, using default configuration", diskConfig, ex);
      }

   }

   /**
    * Returns true when monitoring is off, or when the device is excluded, which forces both
    * monitoring flags to false. Returns false only for a monitored, accepted device.
    */
   public boolean applyMonitorOverride(RemoteConfig2 appConfig) {
      // A missing monitorSession key reads as false, so a config without that key returns true at
      // once.
      boolean shouldMonitor = (Boolean)appConfig.get("monitorSession", false);
      if (!shouldMonitor) {
         return true;
      } else if (this.isDeviceExcluded(appConfig)) {
         // Example: with monitorSession true and a device section that rejects this device, both
         // flags become false and the method returns true.
         appConfig.put("isDeviceMonitored", false);
         appConfig.put("monitorSession", false);
         return true;
      } else {
         return false;
      }
   }

   public final boolean isDeviceExcluded(RemoteConfig2 appConfig) {
      RemoteConfig2 deviceConfig = appConfig.getSection("device");
      // An empty device section means no filter, so the device is never excluded.
      if (!deviceConfig.isEmpty()) {
         // The filter is built again from the section on every call.
         return !(new DeviceFilterParser()).parse(deviceConfig.asMap()).accepts(this.deviceInfo, ignoredKeys);
      } else {
         return false;
      }
   }

   /**
    * fetchConfiguration calls this directly when no fetch is required; otherwise the fetcher,
    * which was given this manager as its callback, delivers the result.
    */
   @Override
   public abstract void onConfigFetched(boolean success, String messageOrConfiguration);
}

package unnamed;

import android.view.View;

import java.security.SecureRandom;
import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class ClickMapFeature extends EventProcessor2 implements ActivityLifecycleListener {

  public static final Logger logger = LoggerFactory.getLogger(ClickMapFeature.class);
  public static final SecureRandom random = new SecureRandom();
  public static final Set captureTypes;

  /**
   * Maps a screen name to the OR of the event type flags already captured for it.
   */
  public final Map capturedScreenFlags = new ConcurrentHashMap<>();
  public final Environment environment;
  public final ConfigSource clickmapService;
  public final ViewTraversal viewTraverser;

  public boolean clickmapEnabled;
  public int clickmapsPerSession;
  public float clickmapCaptureChance;
  public int clickmapsCaptured;
  public boolean captureOnTap;
  public boolean forceClickmap;

  public ContentCaptureConfig selectorSettings;

  static {
    captureTypes =
        SetFactory.of(
            InputEventType.EventType.Activity,
            InputEventType.EventType.Fragment,
            InputEventType.EventType.Dialog,
            InputEventType.EventType.StartScreenName);
  }

  public ClickMapFeature(ServiceLocator serviceLocator, ViewTraversal viewTraverser) {
    this.viewTraverser = viewTraverser;
    this.serviceLocator = serviceLocator;
    this.clickmapService = (ConfigSource) serviceLocator.getService(12);
    this.environment = (Environment) serviceLocator.getService(7);
  }

  @Override
  public EventProcessor2.ProcessResult process(InputEventType.EventType eventKey, UserActionEvent event, AnimationSegmentTracker animationTracker) {

    // Retried events skip the view traversal. They only get a fresh id and have their flags
    // recorded, but shouldCapture still applies the draw and the session count.
    if (event.getRetryCount() > 0) {
      if (shouldCapture(event, eventKey)) {
        event.setEventId(UUID.randomUUID());
        recordCapture(eventKey, event, event.getEventType());
      }
      return EventProcessor2.ProcessResult.Processed;
    }

    if (shouldCapture(event, eventKey)) {
      logger.log('d', "About to capture clickmap for screen %s", event.getScreenRef().getIdentifier());

      final long startTime = System.currentTimeMillis();
      final Collection clickableViews = collectClickableViews(event.getAnchorView(), event.getContextInfoValue());
      final long totalCollectionTime = System.currentTimeMillis() - startTime;
      event.putExtra("ClickableViewsTotalTraverseTimeMillis", totalCollectionTime);

      int eventTypeValue = event.getEventType();
      // If no views are collected, nothing is recorded. The session count was already advanced
      // inside shouldCapture.
      final boolean shouldUpload = !CollectionUtils.isEmpty(clickableViews);
      if (shouldUpload) {
        event.setAffectedViews(clickableViews);
        event.setEventCategory(EventType.clickMap);
        event.setEventId(UUID.randomUUID());

        recordCapture(eventKey, event, eventTypeValue);
      }
    }
    return EventProcessor2.ProcessResult.Processed;
  }

  public final String getScreenName(UserActionEvent event) {
    return event.getActionTypeValue() == GestureType.Alert ? this.getDialogScreenName(event) : event.getScreenRef().getIdentifier();
  }

  @Override
  public void onConfig(RemoteConfig2 remoteConfig) {
    clickmapEnabled = clickmapService.isEnabled(Feature2.clickmap);

    final RemoteConfig2 config = remoteConfig.getSection("clickmap");

    // When the feature is disabled, the earlier values are left unchanged.
    if (this.clickmapEnabled) {
      this.captureOnTap = (Boolean) config.get("captureOnTap", false);
      this.forceClickmap = (Boolean) config.get("forceClickmap", false);
      this.clickmapsPerSession = (Integer) config.get("clickmapsPerSession", 1);
      this.clickmapCaptureChance = config.getFloat("clickmapCaptureChance", 0.1F);
      this.selectorSettings = ContentCaptureConfig.fromConfig(remoteConfig);

      logger.log('i',
          "Clickmap feature enabled with configuration:[forceClickmap: %b; maxClickmapToCapture: %d; clickmapCaptureChance: %f;  selectorBuilderSettings:%s]",
          this.forceClickmap, this.clickmapsPerSession, this.clickmapCaptureChance, this.selectorSettings);
    }
  }

  @Override
  public Collection getConfigTypes() {
    return RemoteConfig2.DEFAULT_KEYS;
  }

  public final void addScreenFlag(String screenName, int eventTypeFlags) {
    Integer storedFlags = (Integer) capturedScreenFlags.get(screenName);

    if (storedFlags != null) {
      // Flags for a screen are OR-merged, never replaced. For example, stored 0b01 plus a new 0b10
      // gives 0b11.
      eventTypeFlags = eventTypeFlags | storedFlags;
    }

    capturedScreenFlags.put(screenName, eventTypeFlags);
  }

  public final void recordCapture(InputEventType.EventType eventType, UserActionEvent userAction, int eventTypeFlags) {

    if (eventType == InputEventType.EventType.Activity) {
      addScreenFlag(userAction.getScreenRef().activityName, eventTypeFlags);
    }

    if (eventType == InputEventType.EventType.Fragment) {
      addScreenFlag(ByteUtils.lastOrNull(userAction.getScreenRef().fragmentNames), eventTypeFlags);
    }

    if (eventType == InputEventType.EventType.StartScreenName) {
      addScreenFlag(userAction.getScreenRef().screenName, eventTypeFlags);
    }

    if (eventType == InputEventType.EventType.Dialog) {
      addScreenFlag(getDialogScreenName(userAction), eventTypeFlags);
    }

    // Event keys not matched here record no flags.
    if (eventType == InputEventType.EventType.Touch) {
      addScreenFlag(getScreenName(userAction), eventTypeFlags);
    }
  }

  // True when none of the event's type flags has been recorded for this screen yet.
  public final boolean isNotYetCaptured(UserActionEvent userAction, String screenName) {
    final Integer flag = (Integer) capturedScreenFlags.get(screenName);

    int eventTypeflag = 0;
    if (flag != null) {
      eventTypeflag = flag;
    }

    // Any overlapping bit counts as captured. For example, stored 0b11 with event 0b10 gives
    // false.
    return (userAction.getEventType() & eventTypeflag) == 0;
  }

  public final boolean shouldCapture(UserActionEvent userAction, InputEventType.EventType eventType) {

    if (!clickmapEnabled) return false;

    if (!isCaptureEligible(userAction, eventType)) return false;

    if (forceClickmap) return true;

    final ScreenTracker.ScreenNamesState screenNames = userAction.getScreenRef();

    // Defaults to the activity name. Taps use getScreenName, which gives alerts the dialog name.
    String screenName = screenNames.activityName;

    if (eventType == InputEventType.EventType.Fragment) {
      screenName = ByteUtils.lastOrNull(screenNames.fragmentNames);
    } else if (eventType == InputEventType.EventType.StartScreenName) {
      screenName = screenNames.screenName;
    } else if (eventType == InputEventType.EventType.Dialog) {
      screenName = getDialogScreenName(userAction);
    } else if (GestureType.isTap(userAction.getActionTypeValue())) {
      screenName = getScreenName(userAction);
    }

    // The per-screen check comes before the session limit and the draw, so a screen already
    // captured uses no random draw.
    if (!isNotYetCaptured(userAction, screenName)) return false;
    if (clickmapsCaptured >= clickmapsPerSession) return false;

    final float sample = clickmapCaptureChance * 100;

    // The chance is scaled to a percent and compared with a draw from 1 to 100. For example, 0.1
    // gives 10, so draws 1–10 capture, about 10% of the time. A chance of 0 never captures, and 1
    // or more always does.
    final boolean shouldCapture = sample != 0 && sample >= random.nextInt(100) + 1;

    // The session count only rises when the draw succeeds. Forced captures return earlier and are
    // never counted.
    if (shouldCapture) clickmapsCaptured++;

    return shouldCapture;
  }

  /***
   * Screen lifecycle events are always eligible; tap events only when "captureOnTap" is enabled.
   */
  public final boolean isCaptureEligible(UserActionEvent userAction, InputEventType.EventType eventType) {
    boolean shouldCapture = captureTypes.contains(eventType) ||
        (GestureType.isTap(userAction.getActionTypeValue()) && captureOnTap);

    return shouldCapture &&
        !userAction.getContextInfoValue().isSensitive() &&
        !userAction.wasCancelled();
  }

  public final String getDialogScreenName(UserActionEvent userAction) {
    // Name is the activity name, ">Dialog>", then the anchor view's string form.
    return userAction.getScreenRef().activityName + ">Dialog>" + userAction.getAnchorView();
  }

  @Override
  public String toString() {
    return ClickMapFeature.class.getSimpleName();
  }

  /**
   * Synchronized so that traversals on one instance never overlap.
   */
  public final synchronized Collection collectClickableViews(View decorView, ScreenInfo screenInfo) {
    // Returns null, not an empty collection, when the view has no resources.
    if (decorView.getResources() == null) return null;

    ViewHierarchyScanner viewHierarchyScanner = new ViewHierarchyScanner(
        this.environment,
        decorView.getResources().getDisplayMetrics(),
        this.selectorSettings,
        screenInfo);

    viewTraverser.traverse(decorView, viewHierarchyScanner);

    return viewHierarchyScanner.collected;
  }
}

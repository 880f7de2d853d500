/*
 * Decides for each trigger event whether to capture a screen snapshot, draws the app's window
 * hierarchy into a painter while masking sensitive views, and attaches the frame, masked views and
 * masked rectangles to the event. process runs a chain of checks (registered trigger, screen
 * state, sensitive screen, excluded action, throttling, root view, background), then takes
 * painterLock with a timeout, builds a painter sized to the root view and calls the BitmapTaker
 * registered for the trigger. Each registered taker ends in performSnapshot, which runs a
 * MaskingTask through executor.runAndWait; the task walks the view elements, draws each one and
 * collects sensitive rectangles. performSnapshot then applies plugin and rectangle masking and
 * copies results into the shared fields processTime, floatWindowFound and rootViews. process's
 * finally block reads and resets those fields before releasing the lock, and onConfig sets the
 * flags that steer throttling, pixel copy, asterisk masking and skipping.
 */
package unnamed;

import android.graphics.Rect;
import android.text.TextUtils;
import android.view.View;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Function;
import java.util.stream.Collectors;

public class SnapshotProcessor
        extends EventProcessor2
        implements
        ActivityLifecycleListener {

    public static final Logger LOG = LoggerFactory.getLogger(SnapshotProcessor.class);
    /**
     * Serializes use of the painter across process calls; it is taken with tryLock using
     * getTimeoutMillis and released in process's finally only when the local flag locked records
     * that it was acquired.
     */
    public final Lock painterLock                          = new ReentrantLock();

    public final Drawing                         painter;
    public final Session                         snapshotSettings;
    /**
     * Only trigger types with an entry here are handled; process returns Processed at once for any
     * other type. Web is not registered, so the Web branch in shouldTakeSnapshot is never reached
     * through process.
     */
    public final Map<InputEventType.EventType, BitmapTaker>     triggerHandlers                   = new HashMap<>();
    public final ViewMaskingHelper               viewMasker;
    public final SessionTracker2                  sessionTracker;
    public final Clock2.ThreadChecker                  threadChecker;
    public final ViewRectResolver                  rectResolver;
    public final PluginViewRenderer              asyncDrawer;
    public final CounterStore             counterStore;
    public final ScreenTracker        screenStateProvider;

    /**
     * Filled from the masking task's messages after each performSnapshot and cleared in process's
     * finally; when non-empty its text is added to the event as the "root_views" extra.
     */
    public Collection<String>             rootViews;
    public boolean pixelCopy;

    /**
     * Replaced on every performSnapshot run and added to events that end without a completed
     * snapshot on encryption-enabled screens. Compound steps lock the list itself, because clear
     * followed by addAll, or iterating it, is not atomic on a synchronized list.
     */
    public final         Collection<ViewElementInfo>           maskedViews                       = Collections.synchronizedList(new ArrayList<>());
    /**
     * Held in milliseconds: 0.7 seconds becomes 700. onConfig overwrites it with the configured
     * seconds times 1000.
     */
    public             float                               minimumDelayMillis              = 0.7f * 1000;
    public               boolean                             asterisksMode;
    public               boolean                             disableDrawingCache;
    public             boolean                             takeSnapshot                      = true;
    public             boolean                             enableFlutterRendering          = true;
    public             SnapshotMode        snapshotMode                    = SnapshotMode.All;
    public             boolean                             maskOnUiThread                    = true;
    /**
     * CPU time of the last masking task; process compares it with the session threshold, writes it
     * to the event and resets it to 0.
     */
    public                     long                                processTime                   = 0;
    public                   boolean                             floatWindowFound              = false;
    /**
     * Wall-clock time of the last allowed Touch or Web snapshot. Starting at 0 makes the first
     * difference huge, so the first such trigger always passes the throttle.
     */
    public                   long                                lastSnapshotTime              = 0;
    /**
     * Set to the longest animation seen when a masking task is cancelled, so the next Touch or Web
     * snapshot waits at least that long; shouldTakeSnapshot clears it once a snapshot is allowed.
     */
    public               long                                animationDuration            = 0;
    public final ActivityContext   applicationState;
    public final Environment             screenStateMapper;
    public final Clock2                           executor;
    /**
     * Read once at construction and passed to createRequestState for every event; the request
     * state may report its own scale factor, which is what the painter actually uses.
     */
    public final         int                                 scaleFactor;

    /**
     * Pulls collaborators from the service locator and casts them to their types, then registers
     * the trigger handlers. Only the Touch handler checks isSnapshotEnabled; the other four types
     * go straight to performSnapshot.
     */
    public SnapshotProcessor(
            final Drawing painter,
            final Session snapshotSettings,
            final ServiceLocator serviceLocator,
            final ViewMaskingHelper viewMasker,
            final Clock2.ThreadChecker threadChecker
    ) {
        super(serviceLocator);
        this.painter = painter;
        this.snapshotSettings = snapshotSettings;
        this.viewMasker = viewMasker;
        sessionTracker = (SessionTracker2) serviceLocator.getService(25);
        this.threadChecker = threadChecker;
        rectResolver = (ViewRectResolver) serviceLocator.getService(29);
        screenStateProvider = (ScreenTracker) serviceLocator.getService(28);
        applicationState = (ActivityContext) serviceLocator.getService(1);
        screenStateMapper = (Environment) serviceLocator.getService(7);
        executor = (Clock2) serviceLocator.getService(9);
        asyncDrawer = (PluginViewRenderer) serviceLocator.getService(32);
        counterStore = (CounterStore) serviceLocator.getService(33);
        scaleFactor = ((Event2) serviceLocator.getService(13)).getPainterConfig();
        triggerHandlers.put(InputEventType.EventType.Touch, (event,processingContext,painter1) -> {
            // With SnapshotMode Load and the app not loading, a touch yields BitmapNotTaken
            // without drawing, so process returns Processed and the finally block still attaches
            // masked views and regions.
            if (!isSnapshotEnabled()) {
                LOG.log('d',"Touch event should be ignored");
                return TakeResult.BitmapNotTaken;
            }
            return performSnapshot(painter1,processingContext,event) ? TakeResult.BitmapTaken : TakeResult.BitmapNotTaken;
        });
        BitmapTaker rest = (event,processingContext,painter12) -> performSnapshot(painter12,processingContext,event) ? TakeResult.BitmapTaken : TakeResult.BitmapNotTaken;
        triggerHandlers.put(InputEventType.EventType.Activity, rest);
        triggerHandlers.put(InputEventType.EventType.Fragment, rest);
        triggerHandlers.put(InputEventType.EventType.StartScreenName, rest);
        triggerHandlers.put(InputEventType.EventType.Dialog, rest);
    }

    /**
     * A null or empty argument leaves the list empty rather than keeping the previous snapshot's
     * views.
     */
    public final void replaceMaskedViews(Collection<ViewElementInfo> elements) {
        synchronized (maskedViews) {
            maskedViews.clear();
            if (!CollectionUtils.isEmpty(elements)) {
                maskedViews.addAll(elements);
            }
        }
    }

    public boolean isAsterisksMode(final ScreenInfo contextInfo){
        // Needs both the screen's text masking mode and the asterisksOnTextualMaskingMode config
        // flag; either one alone keeps normal masking.
        return contextInfo.getMaskingMode() == ScreenInfo.LEVEL_TEXT && asterisksMode;
    }

    public final void applyMaskedViews(UserActionEvent event) {
        // Masked views are attached only on screens with encryption enabled; elsewhere the event
        // gets none from this list.
        if (event.getContextInfoValue().isEncryptionEnabled()) {
            synchronized (maskedViews) {
                event.addIgnoredViews(maskedViews);
            }
        }
    }

    public final int getTimeoutMillis() {
        // A caller on the main thread waits at most 20 ms for painterLock, any other thread up to
        // 500 ms, before process gives up with a "Could not acquire lock" extra.
        if (this.threadChecker.isMainThread()) {
            return 20;
        }
        return 500;
    }

    public final Boolean isSnapshotEnabled() {
        // All always enables, Load enables only while the app reports loading, and any other mode
        // leaves the default FALSE.
        Boolean snapshotEnable = Boolean.FALSE;
        if(SnapshotMode.All == snapshotMode){
            snapshotEnable = Boolean.TRUE;
        }
        else if(SnapshotMode.Load == snapshotMode){
            snapshotEnable = applicationState.isLoading();
        }

        return snapshotEnable;
    }

    @Override
    public ProcessResult process(
            final InputEventType.EventType triggerMethod,
            final UserActionEvent event,
            final AnimationSegmentTracker snapshotState
    ) {
        boolean locked = false;
        if (!triggerHandlers.containsKey(triggerMethod)) {
            LOG.log('d',"Event due to trigger method %s should not be handled by the snapshot processor",
                    triggerMethod);
            return ProcessResult.Processed;
        }

        // Refreshes the event's screen reference and context info when they differ from the
        // current screen, so every later check reads the current screen's configuration.
        final ScreenTracker.ScreenNamesState screenState = this.screenStateProvider.getScreenNamesState();
        if (!event.getScreenRef().equals(screenState)) {
            event.setScreenRef(screenState);
            event.setContextInfo(this.screenStateMapper.getScreenInfo(screenState));
        }

        // Sensitive screens cancel the event outright; unlike the excluded-action and throttle
        // paths, no masked views or regions are attached.
        if (event.getContextInfoValue().isSensitive()) {
            LOG.log('d',"Excluding snapshot on screen state %s as sensitive screen configuration forbid it",
                    event.getScreenRef());
            event.markCancelled();
            return ProcessResult.Processed;
        }

        // An action listed in the screen's excluded actions gets no snapshot, but still carries
        // masked views and regions so the event describes what must stay hidden.
        if(event.getContextInfoValue().getExcludeSnapshotActions().contains(event.getActionTypeValue())){
            LOG.log('d',"Excluding snapshot with action %s on ExcludeSnapshotActions %s as "+
                            "ExcludeSnapshotActions screen configuration forbid it",event.getActionTypeValue(),
                    CollectionUtils.toDisplayString(event.getContextInfoValue().getExcludeSnapshotActions()));

            applyMaskedViews(event);
            setMaskedRegions(event);
            return ProcessResult.Processed;
        }

        // Covers both the takeSnapshot config flag and the Touch/Web throttle; in both cases
        // masking data is still attached.
        if (!shouldTakeSnapshot(triggerMethod)) {
            LOG.log('d',"Snapshot should not be taken for this session");
            applyMaskedViews(event);
            setMaskedRegions(event);
            return ProcessResult.Processed;
        }

        View rootView = this.applicationState.getRootView();

        // For events flagged to skip analytics, the view inside a current window element of the
        // plugin window type replaces the root view, so the painter is sized to that view.
        if(event.isSkipAnalytics()){
            ViewElement element = applicationState.getCurrentViewElement();
            if(element instanceof ViewElementFactory.FlutterWindowElement) {
                View view =  ((ViewElementFactory.FlutterWindowElement) element).getView();
                if(view != null){
                    rootView = view;
                }
            }
        }
        // Null root view returns Processed, while background returns Discard; both return before
        // the try block, so neither touches the lock or the finally cleanup.
        if (rootView == null) {
            LOG.log('w',"Current application root view is null, can't take screenshot");
            return ProcessResult.Processed;
        } else if (this.applicationState.isInBackground()) {
            LOG.log('w',"Taking snapshot when application is in the background is not allowed. event %s is rejected",
                    triggerMethod);
            return ProcessResult.Discard;
        }
        // The request state is attached before trying the lock, so the event carries it even when
        // the lock or painter creation fails.
        final RequestState requestState = this.snapshotSettings.createRequestState(this.scaleFactor, event.getEventCategory());
        event.setRequestState(requestState);

        Drawing.Painter canvasBuilder = null;
        try {
            try {
                // Returns from inside the outer try run the finally block, which still sets the
                // duration, attaches fallback masking and resets state; locked stays false, so no
                // unlock happens.
                if (!this.painterLock.tryLock(getTimeoutMillis(), TimeUnit.MILLISECONDS)) {
                    LOG.log('e',"could not acquire lock for painter");
                    event.putExtra("snapshotPainter", "Could not acquire lock for painter");
                    return ProcessResult.Processed;
                }
                locked = true;

                final int width = rootView.getWidth();
                final int height = rootView.getHeight();
                final boolean asterisks = isAsterisksMode(event.getContextInfoValue());
                // createPainter may throw IllegalStateException, which the next catch reports as a
                // painter that is already in use.
                canvasBuilder = this.painter.createPainter(width, height, this.snapshotSettings.getPainterMode(), requestState.getScaleFactor(), asterisks, this.pixelCopy);
            } catch (final IllegalStateException e) {
                LOG.log('e',"painter is already in process, Snapshot should not be taken for this event");
                event.putExtra("snapshotPainter", "painter is already in process, Snapshot is not taken for this event");

                return ProcessResult.Processed;
            } catch (final InterruptedException e) {
                LOG.logException('e',"could not acquire lock for painter", e);
                event.putExtra("snapshotPainter",
                        "could not acquire lock for painter, error = " + e.getMessage());
                return ProcessResult.Processed;
            }
            if (LOG.isDebugEnabled()) {
                // Debug-only logging of the root view size before and after scaling.
                logScaleInfo(rootView.getWidth(), rootView.getHeight(), requestState.getScaleFactor());
            }
            // Never null here, since the trigger was checked against triggerHandlers at the start.
            final BitmapTaker processor = this.triggerHandlers.get(triggerMethod);

            TakeResult snapshotResult;
            try {
                snapshotResult = processor.take(event, snapshotState, canvasBuilder);
                if(!CollectionUtils.isEmpty(rootViews)){
                    // The messages from the masking task, each naming a view drawn or skipped,
                    // travel with the event.
                    event.putExtra("root_views", rootViews.toString());
                }
            } catch (SnapshotAbortedException sne) {
                // Aborted snapshots and UI-thread failures keep the event as Processed, while any
                // other exception recycles the whole painter and discards the event.
                LOG.logException('e',"Snapshot was aborted, this event won't have a snapshot", sne);
                return ProcessResult.Processed;
            } catch (UiThreadException uie) {
                LOG.logException('e',"Failed to run action on UI thread, this event won't have a snapshot", uie);
                return ProcessResult.Processed;
            } catch (Exception e) {
                LOG.logException('e',"Failed taking snapshot", e);
                LOG.log('i',"Recycling painter object");
                this.painter.recycle();
                return ProcessResult.Discard;
            }
            switch (snapshotResult) {
                case BitmapTaken:
                    // Only this case builds the frame and marks the event completed; completion
                    // makes the finally block skip the fallback masked views and regions.
                    event.setFrameState(canvasBuilder.buildFrame(requestState.getFrameConfig()));
                    event.markCompleted();
                    break;
                case BitmapNotTaken:
                    LOG.log('d',"Snapshot should not be taken for this event");
                    return ProcessResult.Processed;
                // A Failure result discards the event; the finally block still releases the
                // painter and the lock.
                case Failure:
                    LOG.log('w',"Failed to take a snapshot !!");
                    return ProcessResult.Discard;
            }

            // Logs the screen hierarchy when the masking task ran longer than the session's CPU
            // threshold; the %b value is floatWindowFound, though the text labels it
            // maskOnUiThread.
            if (processTime > sessionTracker.getCpuTimeThreshold()) {
                LOG.log('s',"cpu process time for event %s took %d which exceed threshold of %d. " +
                        "Screen Hierarchy: %s. maskOnUiThread: %b",event.describeAction(), processTime, sessionTracker.getCpuTimeThreshold(), applicationState.getHierarchyDescription(), floatWindowFound);
            }
        } finally {
            // processTime is still the value copied from the masking task here; it is reset only
            // below.
            event.setDurationMs(processTime);

            if(canvasBuilder != null) {
                // Draw info is read before release. If either call throws, the whole painter is
                // recycled instead.
                try {
                    event.setDrawInfo(canvasBuilder.getDrawInfo());
                    canvasBuilder.release();
                } catch (final Exception e) {
                    LOG.logException('e',"Exception when trying to recycle painter object", e);
                    LOG.log('i',"Recycling painter object");
                    this.painter.recycle();
                }
            }

            // Any event without a completed snapshot still gets the last masked views and the
            // current element's masked rectangles.
            if (!event.isCompleted()) {
                applyMaskedViews(event);
                setMaskedRegions(event);
            }
            // Shared per-call state is reset while the lock is still held, so the next caller
            // starts from zero values.
            snapshotState.reset();
            processTime = 0;
            floatWindowFound = false;
            rootViews = null;

            if (locked) {
                this.painterLock.unlock();
            }
        }

        return ProcessResult.Processed;
    }

    /**
     * Returns the delay that shouldTakeSnapshot compares against; timeDiff only feeds the debug
     * log of the time remaining and does not change the result.
     */
    public final float updateAnimationDuration(long timeDiff) {
        long previousDuration = animationDuration;
        // The delay since the last snapshot is the stored animation duration, but never below
        // minimumDelayMillis. For example, with a 700 ms minimum and 2000 ms stored, touches
        // 500 ms and 1800 ms after the last snapshot are refused and one after 2000 ms is not.
        // shouldTakeSnapshot clears the stored value once a snapshot is allowed.
        long delay = Math.max((long) minimumDelayMillis, animationDuration);
        LOG.log('d',"previous animation Duration: %s ms, after calc animation duration remaining: %s", previousDuration, delay - timeDiff);
        return delay;
    }

    @Override
    public void onConfig(RemoteConfig2 config) {
        // Each key falls back to its default when absent. The delay key is in seconds, so 1.5
        // gives 1500 ms.
        this.pixelCopy = (Boolean)config.get("pixelCopySnapshot", false);
        this.minimumDelayMillis = config.getFloat("minimumSecondsDelayBetweenSnapshot", 0.7f) * 1000;
        this.takeSnapshot = (Boolean)config.get("takeSnapshot", true);
        this.enableFlutterRendering = (Boolean)config.get("enableFlutterRendering", true);
        this.maskOnUiThread = (Boolean)config.get("maskOnUIThread", true);
        this.asterisksMode = (Boolean)config.get("asterisksOnTextualMaskingMode", false);
        String mode = (String) config.get("snapshotMode", SnapshotMode.All.name());
        // The mode name is mapped to the enum with EnumHelper; All is the default name when the
        // key is absent.
        this.snapshotMode = (SnapshotMode) EnumHelper.fromName(SnapshotMode.class, mode);
        this.disableDrawingCache = (Boolean)config.get("disableViewDrawingCache", false);
    }

    @Override
    public Collection<String> getConfigTypes() {
        return RemoteConfig2.DEFAULT_KEYS;
    }

    /**
     * An animation abort takes precedence over a cancelled task; with neither, the reason is null
     * and performSnapshot stores a null extra.
     */
    public final String getAbortReason(MaskingTask maskingTask, AnimationSegmentTracker snapshotState) {
        if(snapshotState.getMaxAnimationDuration() >0){
            return "Snapshot aborted due to direct animation on Segment with duration of: " + snapshotState.getMaxAnimationDuration();
        } else if (maskingTask.isCancelled()) {
            return "Snapshot aborted due to missing Segment in transition";
        }
        return null;
    }

    /**
     * Integer division in the last line: a 1080 by 2340 root view with factor 3 logs a height of
     * 780 and a width of 360.
     */
    public final void logScaleInfo(int width, int height, int scaleFactor) {
        LOG.log('d',"Scale factor %d", scaleFactor);
        LOG.log('d',"Current Screen size (width : %d, height : %d)", width, height);
        LOG.log('d',"after scale factor Height : %d, Width : %d", (height / scaleFactor), (width / scaleFactor));
    }

    /**
     * Keeps a view's target unless it has a non-empty key and either the masking level is nonzero
     * or its rule is unmasked. For example, at level 0 a keyed view with a masked rule is kept,
     * and at level 1 it is dropped. Views without a key are always kept, and null targets are
     * removed.
     */
    public final Collection<?> filterViews(int maskingLevel, Collection<SensitiveView> maskedViewRectangle) {
        if (CollectionUtils.isEmpty(maskedViewRectangle)) {
            return CollectionUtils.orEmpty(maskedViewRectangle);
        }

        return maskedViewRectangle.stream()
                .map(maskedView -> {
                    if ((maskingLevel != 0 || maskedView.getRule().isUnmasked())
                            && !TextUtils.isEmpty(maskedView.getKey())) {
                        return null;
                    }

                    return maskedView.getTarget();
                })
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }


    /**
     * Hashes each non-empty key into a byte array mapped to the view's rule; views without a key
     * are left out. byte[] keys compare by identity, so equal keys from two views give two
     * entries.
     */
    public final Map<byte[], Object> buildViewMap(final Collection<SensitiveView> viewsToUnmaskOrEncrypt) {
        final Map<byte[], Object> viewMap = new HashMap<>();
        if (!CollectionUtils.isEmpty(viewsToUnmaskOrEncrypt)) {
            LOG.log('d',"received array of Strings that contain Views to Unmask and/or Encrypt size: %s", viewsToUnmaskOrEncrypt.size());
            for (final SensitiveView v : viewsToUnmaskOrEncrypt) {
                if (!TextUtils.isEmpty(v.getKey())) {
                    final byte[] id = ViewUtils.hashKey(v.getKey().toCharArray());
                    viewMap.put(id, v.getRule());
                }
            }
        }

        return viewMap;
    }

    /**
     * Gathers the sensitive rectangles of the current view element and adds them to the event as
     * child views. process uses it when no completed snapshot exists.
     */
    public final void setMaskedRegions(UserActionEvent event) {
        Collection<SensitiveView> maskedRects = viewMasker.collectSensitiveRectsByKey(
                event.getContextInfoValue(),
                this.applicationState.getCurrentViewElement().getView(),
                this.applicationState.isCurrentFloatWindow(),
                this.applicationState.getCurrentViewElement().hashCode()
        );

        Collection<Rect> rects = CollectionUtils.map(maskedRects, SensitiveView::getRect);
        event.addChildViews(rects);
    }

    @Override
    public String toString() {
        return SnapshotProcessor.class.getSimpleName();
    }


    public enum SnapshotMode {
        /**
         * Load allows Touch snapshots only while the app is loading; All allows them always.
         */
        Load,
        All
    }


    public enum TakeResult {
        /**
         * process builds the frame only for BitmapTaken; BitmapNotTaken keeps the event and
         * Failure discards it.
         */
        BitmapTaken, BitmapNotTaken, Failure,
    }

    /**
     * Implemented by the lambdas in the constructor; SnapshotAbortedException thrown here makes
     * process keep the event without a snapshot.
     */
    public interface BitmapTaker {

        TakeResult take(
                UserActionEvent detachedEvent,
                AnimationSegmentTracker snapshotState,
                Drawing.Painter painter
        ) throws SnapshotAbortedException;
    }



    public final void applyMask(UserActionEvent detachedEvent,
                           Drawing.Painter canvasBuilder,
                           int maskingLevel,
                           Collection<SensitiveView> maskedViewRectangles,
                           boolean applyMaskClipBounds,
                           Rect maskClipBounds) {
        Collection<?> maskedRects = filterViews(maskingLevel,maskedViewRectangles);
        // A null clip rectangle is passed to the painter as zero width and height.
        int maskClipBoundsWidth = maskClipBounds != null ? maskClipBounds.width() : 0;
        int maskClipBoundsHeight = maskClipBounds != null ? maskClipBounds.height() : 0;
        canvasBuilder.maskViews(maskedRects,applyMaskClipBounds,maskClipBoundsHeight, maskClipBoundsWidth);
    }

    public final void maskView(UserActionEvent detachedEvent,
                          PluginViewTree maskedTree,
                          Drawing.Painter canvasBuilder,
                          boolean applyMaskClipBounds,
                          int maskingLevel){

        // The tree's isDirty flag is passed to the masker as the floating-window flag, and its
        // bounds become the clip rectangle.
        View maskedView = maskedTree.getContainerView();
        boolean inFloatingWindow = maskedTree.isDirty();
        Rect maskedRect = maskedTree.getBounds();
        Collection<SensitiveView> maskedViewRectangles = viewMasker.collectSensitiveRects(detachedEvent.getContextInfoValue(), maskedView, inFloatingWindow);
        applyMask(detachedEvent, canvasBuilder, maskingLevel, maskedViewRectangles, applyMaskClipBounds, maskedRect);
    }

    public final boolean performSnapshot(
            final Drawing.Painter canvasBuilder,
            final AnimationSegmentTracker snapshotState,
            final UserActionEvent detachedEvent
    ) throws SnapshotAbortedException {
        // Runs the whole view walk as one task on the executor and blocks until it finishes or
        // runAndWait's 10000 limit passes; on timeout onTimeout cancels the event and clears
        // drawn.
        final MaskingTask maskingTask = new MaskingTask(canvasBuilder, snapshotState, detachedEvent);
        this.executor.runAndWait(maskingTask,10000);
        // cancelled is set when segments are missing during the walk. Storing the longest
        // animation lengthens the next throttle window.
        if (maskingTask.cancelled) {
            final String abortReason=getAbortReason(maskingTask, snapshotState);
            detachedEvent.putExtra("SnapshotEvent", abortReason);
            LOG.log('e',abortReason);
            animationDuration = snapshotState.getMaxAnimationDuration();
            return false;
        }
        boolean maskPluginViewOnUiThread = false;

        // With a floating window present, collectMaskRegions already masked each view during the
        // walk, so rectangle and plugin masking here run only when none was found.
        final boolean applyMask = !maskingTask.floatWindowFound;
        PluginViewRegistry pluginMask = null;
        if (maskingTask.hasPluginMask()) {
            pluginMask = maskingTask.getPluginMask();
            // Plugin data recorded during the walk is attached to the event as metrics before
            // masking uses it.
            detachedEvent.setMetrics(pluginMask);
        }
        if (applyMask) {
            // Plugin trees go through the async drawer only when the task started an async draw
            // and the registry reports the plugin active; otherwise rectResolver resolves them.
            if (maskingTask.hasAsyncDraw && pluginMask != null) {
                maskPluginViewOnUiThread = pluginMask.isFPluginActive();
            }
            boolean result = maskPluginViews(detachedEvent, canvasBuilder, pluginMask, maskPluginViewOnUiThread);
            if (!result) {
                detachedEvent.markCancelled();
            }
            // Rectangle masking is skipped when plugin masking went through the async drawer,
            // unless pixel copy is on.
            if (!maskPluginViewOnUiThread || pixelCopy) {
                applyMask(detachedEvent, canvasBuilder, getMaskingLevel(detachedEvent.getContextInfoValue()), maskingTask.maskRegions, false, null);
            }

        }
        // Every collected region is kept for later events and attached to this one as ignored
        // views, whether or not masking ran above.
        Collection<ViewElementInfo> collection=CollectionUtils.map(
                maskingTask.maskRegions, this.elementMapper
        );
        replaceMaskedViews(collection);
        detachedEvent.addIgnoredViews(collection);
        // Copied into shared fields so process can log and reset them in its finally block.
        this.processTime = maskingTask.durationMillis;
        this.floatWindowFound = maskingTask.floatWindowFound;
        this.rootViews = maskingTask.messages;

        return maskingTask.drawn;
    }

    public boolean shouldSkipView(ViewElement view) {
        // Such views are still masked earlier in the loop; only drawing is skipped, and only while
        // enableFlutterRendering is off.
        return "F-Plugin_Activity".equals(view.getType())
                && !this.enableFlutterRendering;
    }
    public final boolean maskPluginViews(
            UserActionEvent detachedEvent,
            Drawing.Painter canvasBuilder,
            PluginViewRegistry pluginMask,
            boolean maskPluginViewOnUiThread
    ) {

        // No plugin data means nothing to mask, which counts as success.
        if (pluginMask == null) return true;

        int maskingLevel = getMaskingLevel(detachedEvent.getContextInfoValue());
        Collection <PluginViewTree> maskedTreeCollection = pluginMask.getSynthViews(maskPluginViewOnUiThread ? this.asyncDrawer : rectResolver);
        // An empty tree list is a failure, and performSnapshot then cancels the event.
        if(CollectionUtils.isEmpty(maskedTreeCollection)) {
            LOG.log('e',"Applying masking of PluginNativeView failed, masking view data returned as NULL or EMPTY");
            return false;
        }
        for(PluginViewTree maskedTree : maskedTreeCollection){
            // Every tree is masked with maskPluginViewOnUiThread passed as the clip-bounds flag.
            maskView(detachedEvent,maskedTree,canvasBuilder, maskPluginViewOnUiThread, maskingLevel );
        }
        return true;
    }

    public final boolean shouldTakeSnapshot(InputEventType.EventType triggerMethod) {
        // Only Touch and Web are throttled; any other trigger passes whenever takeSnapshot is on.
        // Example: last snapshot at 10000 ms, now 10500 ms, delay 700 ms, so the snapshot is
        // refused and lastSnapshotTime stays 10000, so the next touch is still measured from
        // 10000.
        if (this.takeSnapshot) {
            if (InputEventType.EventType.Touch == triggerMethod || InputEventType.EventType.Web == triggerMethod) {
                long date = System.currentTimeMillis();
                long diffInMs = date - this.lastSnapshotTime;
                float minDelay = updateAnimationDuration(diffInMs);
                if (diffInMs < minDelay) {
                    LOG.log('d',"Snapshot should not be taken as the last 1 occurred less then %f milliseconds ago ", minDelay);
                    return false;
                }
                this.lastSnapshotTime = date;
                this.animationDuration = 0;
            }

            return true;
        }
        return false;
    }

    public final int getMaskingLevel(final ScreenInfo contextInfo) {
        // Asterisk mode forces level 1, which makes filterViews drop keyed views; otherwise the
        // screen's own level applies.
        return  isAsterisksMode(contextInfo) ? 1 : contextInfo.getMaskingLevel();
    }

    /**
     * Turns each collected sensitive view into the element info stored in maskedViews and attached
     * to events.
     */
    public final Function<SensitiveView,ViewElementInfo> elementMapper=SensitiveView::toElementInfo;

    /**
     * Walks the window hierarchy on the executor, draws each view into the painter and collects
     * sensitive regions for performSnapshot. run completes the completion in its finally block
     * only when no async draw started; otherwise the draw callbacks complete it. drawn and
     * durationMillis are volatile because those callbacks can write drawn after run returns.
     */
    public class MaskingTask  implements Clock2.Task {
        public boolean floatWindowFound;
        public boolean cancelled;
        public int  maskingLevel;
        public volatile boolean drawn;
        public volatile long durationMillis;
        public boolean hasAsyncDraw;
        public final Collection<String> messages= new ArrayList<>();
        public final Drawing.Painter canvasBuilder;
        public final AnimationSegmentTracker snapshotState;
        public final UserActionEvent snapshotRecord;
        /**
         * A set, so a sensitive view reported by more than one window is masked and stored once,
         * as far as SensitiveView equality allows.
         */
        public final Collection<SensitiveView> maskRegions;
        public PluginViewRegistry pluginMask; // lazy created only when needed

        public MaskingTask(
                final Drawing.Painter canvasBuilder,
                final AnimationSegmentTracker snapshotState,
                final UserActionEvent snapshotRecord
        ) {
            drawn = false;
            durationMillis = 0;
            hasAsyncDraw = false;

            this.canvasBuilder = canvasBuilder;
            this.snapshotState = snapshotState;
            this.snapshotRecord = snapshotRecord;
            this.maskRegions = new HashSet<>();
            this.pluginMask = null;
        }

        @Override
        public void onTimeout() {
            // Marks the event cancelled and the task undrawn, so performSnapshot returns false and
            // process reports BitmapNotTaken.
            snapshotRecord.putExtra("F-Plugin_NewSnapshotProcessor_2","timeout!!");
            snapshotRecord.markCancelled();
            this.drawn=false;
        }

        @Override
        public void run(final Clock2.Task.Completion completion) {
            final long start = System.currentTimeMillis();
            long preProcessDurationMillis = System.currentTimeMillis() - start;
            ViewMaskingHelper.MaskingResult result = null;
            try {
                Collection<ViewElement> viewHierarchy = applicationState.getViewElements();
                // The animating windows' views, which collectMaskRegions checks before it records.
                snapshotState.collectSegments(viewHierarchy);
                maskingLevel = getMaskingLevel(snapshotRecord.getContextInfoValue());
                // Computed before the loop because collectMaskRegions, maskSingleView and
                // maskAsync read it to decide between masking at once and deferring to
                // performSnapshot.
                floatWindowFound = checkFloatingWindow(viewHierarchy);
                boolean failed = false;
                for (ViewElement view : viewHierarchy) {
                    String viewMsg = describeView(view);
                    // Invisible views are noted in messages and skip both masking setup and
                    // drawing.
                    if (!view.isVisible()) {
                        messages.add("Did not draw "+viewMsg);
                        LOG.log('s',"ViewElement not visible %s",viewMsg);
                        continue;
                    }

                    boolean showView = snapshotRecord.getContextInfoValue().isShowView();

                    // Masking data goes to the painter before the view is drawn: asterisk mode
                    // hands over both canvas and sensitive rectangles, and encryption mode hands
                    // over only sensitive ones.
                    if (isAsterisksMode(snapshotRecord.getContextInfoValue())) {
                        boolean useDrawingCache = disableDrawingCache || snapshotRecord.getContextInfoValue().isDrawingCacheDisabled();

                        result = viewMasker.traverseMasking(
                                view.getView(),
                                snapshotRecord.getContextInfoValue(),
                                view.isFloatWindow(),
                                useDrawingCache
                        );

                        // One failing view stops the whole walk and leaves drawn false, so no
                        // snapshot is produced.
                        if (result.getLastFailedClass() != null) {
                            snapshotRecord.putExtra("View_CachedDrawing",
                                    String.format("While attempting to retrieve AstrixMode Views, An Exception was thrown On a View:%s ", result.getLastFailedClass()));
                            // one view failed the mapping, cancel the process
                            failed = true;
                            break;
                        }
                        // constructs a set of views to mask and unmask in the masking bitmap
                        HashSet<SensitiveView> viewSet = new HashSet<>();
                        if (!CollectionUtils.isEmpty(result.getCanvasRects()) ||
                                !CollectionUtils.isEmpty(result.getSensitiveRects())) {

                            viewSet.addAll(result.getCanvasRects());
                            viewSet.addAll(result.getSensitiveRects());
                        }

                        canvasBuilder.setAsteriskViews(buildViewMap(viewSet),showView);
                    } else if (snapshotRecord.getContextInfoValue().isEncryptionEnabled()) {
                        boolean useDrawingCache =
                                disableDrawingCache || snapshotRecord.getContextInfoValue().isDrawingCacheDisabled();
                        // Drawing with normal mode (crypto)
                        result = viewMasker.traverseMaskingViewTree(
                                view.getView(),
                                snapshotRecord.getContextInfoValue(),
                                view.isFloatWindow(),
                                useDrawingCache
                        );

                        if (result.getLastFailedClass() != null) {
                            snapshotRecord.putExtra("View_CachedDrawing",
                                    String.format("While attempting to retrieve Encrypted Views, An Exception was thrown On a View:%s ", result.getLastFailedClass()));
                            // one view failed the mapping, cancel the process
                            failed = true;
                            break;
                        }

                        canvasBuilder.setEncryptedViews(buildViewMap(result.getSensitiveRects()),showView);
                    }

                    // Skipped views get no drawing, so their regions are not collected and no
                    // message is added.
                    if (shouldSkipView(view)) {
                        continue;
                    }

                    // Async draws hand completion to their callbacks; the loop goes on without
                    // waiting for them.
                    if (view.requiresAsyncDraw()) {
                        hasAsyncDraw = true;
                        drawAsync(snapshotRecord,view,maskingLevel,completion);
                    } else if (pixelCopy && !floatWindowFound && !view.isFloatWindow()) {
                        // hardware accelerated view: drawn asynchronously, the callback completes the task
                        hasAsyncDraw = true;
                        view.drawAsync(canvasBuilder,counterStore,(viewSnapshot, success, error) -> {
                            if (!success) {
                                messages.add("Failed to draw HardwareAccelerated :"+viewMsg);
                                snapshotRecord.putExtra("Drawing" + viewMsg + " HardwareAccelerated View Failed!", "error: " + error + " " + (error != null ? error.getMessage() : " "));
                                snapshotRecord.markCancelled();
                            } else {
                                drawView(view, viewMsg);
                            }

                            if (completion != null) {
                                completion.complete();
                            }
                        });
                    } else {
                        // Synchronous path: draw, collect regions, then restore the drawing cache
                        // changed by this view's masking traversal.
                        view.draw(canvasBuilder, counterStore);
                        drawView(view,viewMsg);
                        recycle(result);
                    }

                    // Set by collectMaskRegions when animation segments are missing; later views
                    // are not drawn.
                    if (cancelled) {
                        break;
                    }
                }

                // Async callbacks may still overwrite drawn after this line with their own success
                // value.
                this.drawn = !failed;
                durationMillis = System.currentTimeMillis() - start;
            } finally {
                // result is restored here too, covering the break and exception paths that skip
                // the per-view restore.
                if (!hasAsyncDraw && completion != null) {
                    completion.complete();
                }
                recycle(result);
                LOG.log('d',"total run on UI thread %d mls, only mask %d mls", durationMillis, preProcessDurationMillis);
            }
        }

        /**
         * Falls back to a message built from the view type when the view's toString throws, so one
         * bad view does not abort the walk.
         */
        public final String describeView(ViewElement view) {
            String viewMsg;
            try {
                viewMsg = view.toString();
            } catch (Exception e) {
                LOG.log('e',"Exception when trying to run toString on drawable view element of type %s", view.getType());
                viewMsg = String.format("toString Drawable view element of type %s", view.getType());
            }
            return viewMsg;
        }

        public void recycle(ViewMaskingHelper.MaskingResult result) {
            // Null when no masking traversal ran, for example when the screen uses neither
            // asterisk nor encryption mode.
            if(result != null){
                result.restoreDrawingCache();
            }
        }

        public final void drawView(ViewElement view, String viewMsg) {
            final View v = view.getView();
            // Plugin views are masked only when the resolver has a handler and the element lists
            // plugin views.
            if (rectResolver.hasHandler()
                    && !CollectionUtils.isEmpty(view.getPluginViews())) {
                maskSingleView(snapshotRecord,view,canvasBuilder,maskingLevel);
            }

            collectMaskRegions(snapshotRecord, v, view, maskingLevel);
            messages.add("Successfully draw "+viewMsg);
        }

        /**
         * Rectangles are collected first, and then the task is cancelled and nothing recorded if
         * segments are missing. The current element's rectangles become child views, a floating
         * window causes immediate masking, and all rectangles join maskRegions for
         * performSnapshot.
         */
        public final void collectMaskRegions(UserActionEvent detachedEvent, View v,
                                        ViewElement view,
                                        int maskingLevel) {
            Collection<SensitiveView> maskedViewRectangles;
            maskedViewRectangles = viewMasker.collectSensitiveRectsByKey(
                    detachedEvent.getContextInfoValue(),
                    v,
                    view.isFloatWindow(),
                    view.hashCode()
            );

            if (snapshotState.hasMissingSegments()) {
                cancelled = true;
                return;
            }

            if (applicationState.getCurrentViewElement() == view) {
                Collection<Rect> rects = CollectionUtils.map(maskedViewRectangles, SensitiveView::getRect);
                detachedEvent.addChildViews(rects);
            }
            if (floatWindowFound) {
                // Clip bounds limit the mask only when they exist and the view needs async
                // drawing; a null clip rectangle always gives false.
                boolean applyMaskClipBounds = view.getClipBounds() == null ? false : view.requiresAsyncDraw();
                applyMask(detachedEvent, canvasBuilder, maskingLevel, maskedViewRectangles, applyMaskClipBounds, view.getClipBounds());
            }

            maskRegions.addAll(maskedViewRectangles);
        }

        public final void drawAsync(UserActionEvent snapshotRecord, ViewElement view, int maskingLevel,
                               Clock2.Task.Completion completion) {
            // The callback's success replaces drawn, and only a successful draw goes on to plugin
            // masking; either way it completes the completion.
            view.drawAsync(canvasBuilder, counterStore,(viewSnapshot, boolResult, error) -> {
                this.drawn =boolResult;
                final String describeView = describeView(view);
                if(this.drawn) {
                    messages.add("Successfully AsyncDraw: "+describeView);
                    maskAsync(snapshotRecord,view,(PluginViewRenderer.ViewSnapshot) viewSnapshot,canvasBuilder,maskingLevel);
                } else {
                    messages.add("Failed to AsyncDraw :"+describeView);
                    snapshotRecord.markCancelled();
                    snapshotRecord.putExtra("F-Plugin_NewSnapshotProcessor_1","error: "+error+" "+(error != null ? error.getMessage() : " "));
                }

                if(completion != null) {
                    completion.complete();
                }
            });
        }
        /**
         * With a floating window the plugin tree is built and masked at once, with clip bounds
         * off; without one the data is only recorded in the registry for maskPluginViews in
         * performSnapshot.
         */
        public final void maskSingleView(UserActionEvent snapshotRecord, ViewElement view,Drawing.Painter painter,int maskingLevel) {
            boolean applyMaskClipBounds = false;
            PluginViewRegistry pluginMask = getPluginMask();
            boolean hasFloatWindow=floatWindowFound;

            if (hasFloatWindow) {
                PluginViewTree maskedTree= pluginMask.processCPluginViewData(view, rectResolver);
                maskView(snapshotRecord,maskedTree,painter,applyMaskClipBounds, maskingLevel);
            } else {
                pluginMask.createNativePluginViewData(view, rectResolver);
            }
        }
        /**
         * Same split as maskSingleView for async snapshots, except clip bounds apply when the view
         * has them and needs async drawing.
         */
        public final void maskAsync(UserActionEvent snapshotRecord, ViewElement view, PluginViewRenderer.ViewSnapshot viewSnapshot,Drawing.Painter canvasBuilder,int maskingLevel) {
            PluginViewRegistry pluginMask= getPluginMask();

            if (floatWindowFound) {
                PluginViewTree maskedTree= pluginMask.processFPluginViewData(view, viewSnapshot, asyncDrawer);
                boolean applyMaskClipBounds = view.getClipBounds() != null && view.requiresAsyncDraw();
                maskView(snapshotRecord,maskedTree,canvasBuilder,applyMaskClipBounds, maskingLevel);
            } else {
                pluginMask.createFPluginViewData(view, viewSnapshot);
            }
        }

        public final boolean checkFloatingWindow(Collection<ViewElement> viewHierarchy) {
            // With maskOnUIThread off this reports no floating window, so masking always waits for
            // performSnapshot and pixel copy is not blocked by floating windows.
            if (!maskOnUiThread) {
                return false;
            }

            for (ViewElement view : viewHierarchy) {
                // Stops at the first visible floating window; invisible ones are ignored.
                if (view.isVisible() && view.isFloatWindow()) {
                    LOG.log('i',"About to mask on UI thread as window hierarchy contains at least 1 float window. hierarchy depth: %d. float window %s",
                            viewHierarchy.size(), view);
                    return true;
                }
            }

            return false;
        }

        public PluginViewRegistry getPluginMask() {
            // Created on first use by maskSingleView or maskAsync, so a task with no plugin views
            // leaves it null.
            if (pluginMask == null) {
                pluginMask = new PluginViewRegistry();
            }

            return pluginMask;
        }

        public boolean hasPluginMask() {
            // Requires recorded plugin data, so a registry created but never filled does not
            // count.
            return pluginMask != null && !pluginMask.isPluginDataEmpty();
        }

        public boolean isCancelled() {
            // Read by getAbortReason to explain a cancellation that was not caused by an
            // animation.
            return cancelled;
        }
    }
}

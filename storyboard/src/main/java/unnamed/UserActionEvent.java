/*
 * Mutable record of one tracked event: a gesture, an activity or screen unload, a crash, a custom
 * or debug entry, or a payload event. A constructor picks the event category and gesture type for
 * its kind of event, and setters and lazily created collections fill in everything else. Views,
 * touch points, window and session data, extras and crash details all live on the same object.
 * clearReferences drops the view, thread and custom-extra references and keeps everything else.
 */
package unnamed;

import android.graphics.Point;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.View;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

public class UserActionEvent
{

    public UserActionEvent(String eventName, int eventType)
    {
        // Every constructor starts from the same defaults: index, secondaryIndex and time -1,
        // category userEvent.
        index = -1;
        secondaryIndex = -1;
        cancelled = false;
        time = -1L;
        eventCategory = EventType.userEvent;
        recorded = false;
        this.eventName = eventName;
        // This form records the int as the event type and fixes the gesture to Tilt.
        actionType = GestureType.Tilt;
        index = eventType;
    }

    /**
     * Static. The given event must not be null. Target and anchor views, custom extras and crash
     * thread become null, while all other fields, crashCause included, are kept.
     */
    public static void clearReferences(UserActionEvent eventTrackingHandler)
    {
        eventTrackingHandler.targetView = null;
        eventTrackingHandler.anchorView = null;
        eventTrackingHandler.customExtras = null;
        eventTrackingHandler.crashThread = null;
    }

    public void setFrameState(BinaryPayload captureBuffer)
    {
        frameState = captureBuffer;
    }

    /**
     * Null until addIgnoredViews receives non-empty input. After that it returns the stored set
     * itself.
     */
    public Collection getIgnoredViews()
    {
        return ignoredViews;
    }

    public void setTargetKey(TouchPoint p)
    {
        targetKey = p;
    }

    public String getLabelValue()
    {
        return labelValue;
    }

    public void setOffset(Point p)
    {
        offset = p;
    }

    public Throwable getCrashCause()
    {
        return crashCause;
    }

    public void setInteractionTarget(JsonProvider jpt)
    {
        interactionTarget = jpt;
    }

    public View getTargetView()
    {
        return targetView;
    }

    public void setRequestState(RequestState r)
    {
        requestState = r;
    }

    public long getTime()
    {
        return time;
    }

    public void setWindowInfo(WindowInfo w)
    {
        if(w != null)
        {
            // A null WindowInfo is ignored and both fields are left unchanged. Otherwise
            // scrollOffset is overwritten with the window's offset, replacing any value
            // setSourceKey stored.
            windowInfo = w;
            scrollOffset = w.getScrollOffset();
        }
    }

    public BinaryPayload getFrameState()
    {
        return frameState;
    }

    public Collection getHiddenViews()
    {
        return hiddenViews;
    }

    public void setSourceContext(SourceContext s)
    {
        sourceContext = s;
    }

    public Collection getAffectedViews()
    {
        return affectedViews;
    }

    public void setSessionInfo(SessionInfo s)
    {
        sessionInfo = s;
    }

    public SessionInfo getSessionInfo()
    {
        return sessionInfo;
    }

    public void setScreenRef(ScreenTracker.ScreenNamesState s)
    {
        screen = s;
    }

    public TimingEntry getUnloadInfo()
    {
        return unloadInfo;
    }

    public void setTimer(MemoryJson p)
    {
        timer = p;
    }

    public boolean isCompleted()
    {
        return completed;
    }

    public void setLabelValue(String label)
    {
        labelValue = label;
    }

    public RequestState getRequestState()
    {
        return requestState;
    }

    public void putExtra(String key, Object value)
    {
        // TextUtils.isEmpty treats a null key and a zero-length key alike, so both are dropped, as
        // is a null value.
        if(TextUtils.isEmpty(key) || value == null)
        {
            return;
        }
        if(extras == null)
        {
            extras = new HashMap();
        }
        // If the key already holds a String, the new value is appended after " \n ": "a" then "b"
        // gives "a \n b". Any other existing value is replaced, even when the new value is a
        // String.
        if(extras.containsKey(key) && (extras.get(key) instanceof String))
        {
            String s = (String)extras.get(key);
            extras.put(key, s + " \n " + value);
        } else
        {
            extras.put(key, value);
        }
    }

    /**
     * Returns the initialized flag written by setInitialized, not the skipAnalytics flag.
     */
    public boolean hasSkippedAnalytics()
    {
        return initialized;
    }

    /**
     * Turns the event into a crash report: the category becomes crashReport whatever the
     * constructor chose, and the crash details are stored as given.
     */
    public void recordCrash(Throwable crashCause, Thread crashThread, Map threadStacktraces, long crashTimeStamp, boolean isFatal)
    {
        eventCategory = EventType.crashReport;
        this.crashCause = crashCause;
        this.crashThread = crashThread;
        threadStackTraces = threadStacktraces;
        this.crashTimestamp = crashTimeStamp;
        crashFatal = isFatal;
    }

    public UUID getEventId()
    {
        return eventId;
    }

    public void setWeakHolder(WeakReference h)
    {
        weakHolder = h;
    }

    public boolean isCrashFatal()
    {
        return crashFatal;
    }

    /**
     * Only null input is ignored, so an empty collection still creates the list. It is an
     * ArrayList, so order and duplicates are kept, unlike the sets used for ignored and hidden
     * views.
     */
    public void addChildViews(Collection childViews)
    {
        if(childViews == null)
        {
            return;
        }
        if(extraViews == null)
        {
            extraViews = new ArrayList();
        }
        extraViews.addAll(childViews);
    }

    public long getCrashTimestamp()
    {
        return crashTimestamp;
    }

    /**
     * Skips input that CollectionUtils.isEmpty reports as empty. Otherwise appends to a lazily
     * created ArrayList and keeps duplicates.
     */
    public void addMaskingProperties(List maskingProperties)
    {
        if(CollectionUtils.isEmpty(maskingProperties))
        {
            return;
        }
        if(this.maskingProperties == null)
        {
            this.maskingProperties = new ArrayList();
        }
        this.maskingProperties.addAll(maskingProperties);
    }

    public boolean isSkipAnalytics()
    {
        return skipAnalytics;
    }

    /** How the touch's target view was found (the hit test's details), kept as the extra "details". */
    public void setDetails(Map details)
    {
        // Goes through putExtra, so an existing String under "details" gets the map's text
        // appended, and any other existing value is replaced.
        putExtra("details", details);
    }

    /** What the snapshot drew and masked (views, masked texts and rects, scale), kept as the extra "drawInfo". */
    public void setDrawInfo(Map drawInfo)
    {
        // Same merge rule as setDetails, applied under the key "drawInfo".
        putExtra("drawInfo", drawInfo);
    }

    /**
     * Unlike putExtra, putAll overwrites existing values for the same keys with no String
     * appending. Null or empty input is ignored.
     */
    public void addExtras(Map extras)
    {
        if(extras == null || extras.isEmpty())
        {
            return;
        }
        if(this.extras == null)
        {
            this.extras = new HashMap();
        }
        this.extras.putAll(extras);
    }

    public Thread getCrashThread()
    {
        return crashThread;
    }

    public void setEventId(UUID eventId)
    {
        this.eventId = eventId;
    }

    public String getCustomName()
    {
        return customName;
    }

    public void setActionType(GestureType t)
    {
        actionType = t;
    }

    public boolean wasCancelled()
    {
        return cancelled;
    }

    public void setEventCategory(EventType eventCategory)
    {
        this.eventCategory = eventCategory;
    }

    public Map getCustomExtras()
    {
        return customExtras;
    }

    public void setMetrics(PluginViewRegistry metrics)
    {
        this.metricsBuilder = metrics;
    }

    public boolean isReady()
    {
        return ready;
    }

    public void setJsonPayload(JSONObject jsonPayload)
    {
        // Stores whatever JsonUtils.copy returns for the given payload.
        this.jsonPayload = JsonUtils.copy(jsonPayload);
    }

    public int getCustomValue()
    {
        return customValue;
    }

    public void setPageInfo(SequenceEvent pageInfo)
    {
        this.pageInfo = pageInfo;
    }

    public boolean isInTransitionCheck()
    {
        return inTransition;
    }

    public void setContextInfo(ScreenInfo info)
    {
        contextInfo = info;
    }

    public Map getExtras()
    {
        return extras;
    }

    public long getDurationMs()
    {
        return durationMs;
    }

    public String describeAction()
    {
        // A null screen or gesture is formatted as the text null.
        return String.format("Event at screen %s. Action %s", new Object[] {
            screen, actionType
        });
    }

    public JsonProvider getInteractionTarget()
    {
        return interactionTarget;
    }

    public void setRetryCount(int retryCound)
    {
        retryCount = retryCound;
    }

    public JSONObject getJsonPayload()
    {
        return jsonPayload;
    }

    public int getRetryCount()
    {
        return retryCount;
    }

    public void setTime(long time)
    {
        this.time = time;
    }

    public void markCancelled()
    {
        cancelled = true;
    }

    public EventType getEventCategory()
    {
        return eventCategory;
    }

    public void setSourceKey(TouchPoint touchPoint)
    {
        // The touch point must not be null, because its point is read at once. This also
        // overwrites scrollOffset, replacing any value setWindowInfo stored.
        scrollOffset = touchPoint.getPoint();
        sourceKey = touchPoint;
    }

    public Event getSourceInfo()
    {
        return sourceInfo;
    }

    public SourceContext getSourceContext()
    {
        return sourceContext;
    }

    public void setLastTouchPoint(Point lastTouchPoint)
    {
        this.lastTouchPoint = lastTouchPoint;
    }

    public void markCompleted()
    {
        // Only ever sets the flag to true. Every constructor leaves it false.
        completed = true;
    }

    public Point getOffset()
    {
        return offset;
    }

    public void setTargetView(View targetView)
    {
        this.targetView = targetView;
    }

    public WindowInfo getWindowInfo()
    {
        return windowInfo;
    }

    public Rect getBounds()
    {
        return bounds;
    }

    public void setTargetName(String targetName)
    {
        this.targetName = targetName;
    }

    public Long getTimestamp()
    {
        return timestamp;
    }

    public Map getUnloadExtras()
    {
        return unloadExtras;
    }

    public void addIgnoredViews(Collection ignoredViews)
    {
        if(CollectionUtils.isEmpty(ignoredViews))
        {
            return;
        }
        if(this.ignoredViews == null)
        {
            this.ignoredViews = new HashSet();
        }
        // A HashSet, so views that are equal collapse into one entry across calls.
        this.ignoredViews.addAll(ignoredViews);
    }

    public void markInTransition()
    {
        // Paired with clearInTransition, and isInTransitionCheck reads the current value.
        inTransition = true;
    }

    public String getViewTag()
    {
        return viewTag;
    }

    public void setInitialized(boolean initialized)
    {
        this.initialized = initialized;
    }

    public String getTargetName()
    {
        return targetName;
    }

    public List getMaskingProperties()
    {
        return maskingProperties;
    }

    public ScreenInfo getContextInfoValue()
    {
        return contextInfo;
    }

    public String getSubcategory()
    {
        return subcategory;
    }

    public Collection getExtraViews()
    {
        return extraViews;
    }

    public void clearInTransition()
    {
        inTransition = false;
    }

    public String getCategory()
    {
        return category;
    }

    public void setEventType(int type)
    {
        // Writes the same index field that the int constructor sets and getEventType reads.
        index = type;
    }

    public int getViewCount()
    {
        return viewCount;
    }

    public void setViewTag(String targetTag)
    {
        viewTag = targetTag;
    }

    public MemoryJson getTimer()
    {
        return timer;
    }

    public void addHiddenViews(Collection hiddenViews)
    {
        if(CollectionUtils.isEmpty(hiddenViews))
        {
            return;
        }
        if(this.hiddenViews == null)
        {
            this.hiddenViews = new HashSet();
        }
        // Same set behaviour as addIgnoredViews, kept in its own set.
        this.hiddenViews.addAll(hiddenViews);
    }

    public TouchPoint getTargetKey()
    {
        return targetKey;
    }

    public void setSkipAnalytics(boolean skipAnalytics)
    {
        this.skipAnalytics = skipAnalytics;
    }

    public TouchPoint getSourceKey()
    {
        return sourceKey;
    }

    public String getEventName()
    {
        return eventName;
    }

    public int getEventType()
    {
        return index;
    }

    public void setScrollPosition(int scrollPosition)
    {
        pageIndex = scrollPosition;
    }

    public Collection getPluginTypes()
    {
        return pluginTypes;
    }

    public void setAffectedViews(Collection affectedViews)
    {
        // Stores the given collection reference and replaces the previous one, unlike the add
        // methods, which merge.
        this.affectedViews = affectedViews;
    }

    public PluginViewRegistry getMetricsBuilder()
    {
        // Created on first read when none is set, so this never returns null. A later
        // setMetrics(null) makes the next call create a new one.
        if(metricsBuilder == null)
        {
            metricsBuilder = new PluginViewRegistry();
        }
        return metricsBuilder;
    }

    public int getScrollPosition()
    {
        return pageIndex;
    }

    public String getSecondaryLabel()
    {
        return secondaryLabel;
    }

    public GestureType getActionTypeValue()
    {
        return actionType;
    }

    public Collection getMetaViews()
    {
        return metaViews;
    }

    public void setSecondaryLabel(String secondaryLabel)
    {
        this.secondaryLabel = secondaryLabel;
    }

    /** The captured HTTP exchange of a payload event. */
    public void setDeviceInfo(HttpRequestMetric deviceInfo)
    {
        this.deviceInfo = deviceInfo;
    }

    public HttpRequestMetric getDeviceInfo()
    {
        return deviceInfo;
    }

    public void setPluginTypes(Collection pluginTypes)
    {
        this.pluginTypes = pluginTypes;
    }

    public View getAnchorView()
    {
        return anchorView;
    }

    public Point getScrollOffset()
    {
        return scrollOffset;
    }

    public Map getThreadStackTraces()
    {
        return threadStackTraces;
    }

    public Class getTargetClass()
    {
        return targetClass;
    }

    public ScreenTracker.ScreenNamesState getScreenRef()
    {
        return screen;
    }

    public void setEventName(String eventName)
    {
        this.eventName = eventName;
    }

    public void clearEventId()
    {
        // getEventId returns null from here until setEventId runs again.
        eventId = null;
    }

    public SequenceEvent getPageInfo()
    {
        return pageInfo;
    }

    public void setDurationMs(long durationMs)
    {
        this.durationMs = durationMs;
    }

    public int getSecondaryIndex()
    {
        return secondaryIndex;
    }


    /**
     * Here the int goes into viewCount rather than index, so getEventType stays -1. eventTime
     * replaces the -1 default, and the category ends as debug.
     */
    public UserActionEvent(String eventName, int eventType, String category, long eventTime, String subcategory, Collection metaViews)
    {
        index = -1;
        secondaryIndex = -1;
        cancelled = false;
        time = -1L;
        eventCategory = EventType.userEvent;
        recorded = false;
        this.eventName = eventName;
        this.time = eventTime;
        viewCount = eventType;
        this.category = category;
        this.subcategory = subcategory;
        this.metaViews = metaViews;
        eventCategory = EventType.debug;
    }

    public UserActionEvent(String eventName, Event sourceInfo)
    {
        // Delegates to the EventType constructor with userEvent, so index stays -1. It then
        // records the source event and fixes the gesture to Tap.
        this(eventName, EventType.userEvent);
        this.sourceInfo = sourceInfo;
        actionType = GestureType.Tap;
    }

    public UserActionEvent(String eventName, GestureType actionType)
    {
        // Gesture-only form: index, time and category keep their defaults.
        index = -1;
        secondaryIndex = -1;
        cancelled = false;
        time = -1L;
        eventCategory = EventType.userEvent;
        recorded = false;
        this.eventName = eventName;
        this.actionType = actionType;
    }

    public UserActionEvent(String eventName, GestureType actionType, View anchorView)
    {
        // Same as the gesture-only form plus the anchor view, which clearReferences later nulls.
        index = -1;
        secondaryIndex = -1;
        cancelled = false;
        time = -1L;
        eventCategory = EventType.userEvent;
        recorded = false;
        this.eventName = eventName;
        this.actionType = actionType;
        this.anchorView = anchorView;
    }

    public UserActionEvent(String eventName, EventType eventCategory)
    {
        index = -1;
        secondaryIndex = -1;
        cancelled = false;
        time = -1L;
        EventType eventType = EventType.userEvent;
        recorded = false;
        this.eventName = eventName;
        // The category is taken as given and the gesture is left unset, so getActionTypeValue
        // returns null unless a caller or delegating constructor sets it.
        this.eventCategory = eventCategory;
    }

    public UserActionEvent(String eventName, TouchPoint sourceKey, TouchPoint targetKey, GestureType actionType, View anchorView)
    {
        index = -1;
        secondaryIndex = -1;
        cancelled = false;
        time = -1L;
        eventCategory = EventType.userEvent;
        recorded = false;
        this.eventName = eventName;
        this.actionType = actionType;
        // Because setSourceKey runs here, sourceKey must not be null, and scrollOffset starts at
        // that touch point's point.
        setSourceKey(sourceKey);
        this.anchorView = anchorView;
        this.targetKey = targetKey;
    }

    public UserActionEvent(String eventName, Class targetClass, View anchorView, long eventDurationMs)
    {
        index = -1;
        secondaryIndex = -1;
        cancelled = false;
        time = -1L;
        eventCategory = EventType.userEvent;
        recorded = false;
        this.eventName = eventName;
        actionType = GestureType.Activity;
        // The duration lands in time, not durationMs. The action is Activity.
        time = eventDurationMs;
        this.targetClass = targetClass;
        this.anchorView = anchorView;
    }

    public UserActionEvent(String eventName, Class targetClass, TimingEntry timingInfo, Map unloadExtras)
    {
        index = -1;
        secondaryIndex = -1;
        cancelled = false;
        time = -1L;
        eventCategory = EventType.userEvent;
        recorded = false;
        this.eventName = eventName;
        // Screen-unload form. The timing entry and extras feed getUnloadInfo and getUnloadExtras,
        // and time stays -1.
        actionType = GestureType.PageUnload;
        this.targetClass = targetClass;
        unloadInfo = timingInfo;
        this.unloadExtras = unloadExtras;
    }

    public UserActionEvent(String eventName, String customName, int customValue, Map customExtras)
    {
        // The category becomes custom through the EventType constructor. Name, value and extras
        // are stored after that, and clearReferences later drops the extras.
        this(eventName, EventType.custom);
        this.customName = customName;
        this.customValue = customValue;
        this.customExtras = customExtras;
    }

    public static final Logger LOG = LoggerFactory.getLogger(UserActionEvent.class);
    public static Point DEFAULT_POINT = new Point(-1, -1);
    public Map threadStackTraces;
    public Thread crashThread;
    public Long timestamp;
    public Point lastTouchPoint;
    /**
     * Backs setScrollPosition and getScrollPosition.
     */
    public int pageIndex;
    public boolean inTransition;
    public Collection ignoredViews;
    public String targetName;
    public SourceContext sourceContext;
    public ScreenTracker.ScreenNamesState screen;
    public String labelValue;
    public String secondaryLabel;
    public boolean ready;
    public long durationMs;
    public Collection affectedViews;
    public UUID eventId;
    public RequestState requestState;
    public TouchPoint sourceKey;
    public WeakReference weakHolder;
    /**
     * Shared by setWindowInfo and setSourceKey. Whichever of them ran last decides what
     * getScrollOffset returns.
     */
    public Point scrollOffset;
    public Collection pluginTypes;
    /**
     * Null until putExtra or addExtras stores something, so getExtras can return null.
     */
    public Map extras;
    public Point offset;
    public List maskingProperties;
    public View targetView;
    public JSONObject jsonPayload;
    public ScreenInfo contextInfo;
    public PluginViewRegistry metricsBuilder;
    public Collection extraViews;
    public SequenceEvent pageInfo;
    /**
     * Read back by hasSkippedAnalytics.
     */
    public boolean initialized;
    public boolean skipAnalytics;
    public String viewTag;
    public Rect bounds;
    public SessionInfo sessionInfo;
    public Collection hiddenViews;
    public JsonProvider interactionTarget;
    public int retryCount;
    public BinaryPayload frameState;
    public boolean completed;
    public WindowInfo windowInfo;
    public MemoryJson timer;
    public HttpRequestMetric deviceInfo;
    public Throwable crashCause;
    public long crashTimestamp;
    public boolean crashFatal;
    /**
     * The event type, -1 when unset. The int constructor and setEventType write it, and
     * getEventType reads it.
     */
    public int index;
    /**
     * Set to -1 by every constructor and read by getSecondaryIndex.
     */
    public int secondaryIndex;
    public boolean cancelled;
    /**
     * -1 until setTime or a constructor stores a value. durationMs is a separate field with its
     * own setter.
     */
    public long time;
    /**
     * Set by each constructor. recordCrash later forces crashReport, and setEventCategory
     * overwrites it.
     */
    public EventType eventCategory;
    public boolean recorded;
    public String eventName;
    public GestureType actionType;
    /**
     * Receives the int of the debug constructor and is read by getViewCount.
     */
    public int viewCount;
    public String category;
    public String subcategory;
    public Collection metaViews;
    public View anchorView;
    public TouchPoint targetKey;
    public Class targetClass;
    public TimingEntry unloadInfo;
    public Map unloadExtras;
    public String customName;
    public int customValue;
    public Map customExtras;
    public Event sourceInfo;

}

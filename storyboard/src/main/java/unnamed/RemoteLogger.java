/*
 * Filters log messages by level and by an excluded set of message ids, and keeps a history of
 * recent entries. Only 's' messages become events, and each event carries that history. An event
 * goes to the transport once a type 0 configuration enables sending. Until then it waits in
 * pendingMessages, and the wait ends with that configuration or with its disabling, which discards
 * the queue. onEvent must supply the config source and transport before onConfig runs or any event
 * is sent directly.
 */
package unnamed;

import android.text.TextUtils;
import android.view.View;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

public class RemoteLogger implements Logger, EventListener, ActivityLifecycleListener {
    public final Locale locale;
    public final boolean debugMode;
    /**
     * Formatted messages longer than this many characters are cut to this length.
     */
    public int maxMessageSize;
    public boolean enabled;
    /**
     * Replaced by configureLevels with a queue built from the configured history size, and the old
     * entries are copied over.
     */
    public RecentQueue recentMessages;
    /**
     * Level characters that isLoggable accepts. configureLevels rebuilds this set.
     */
    public final Set allowedLevels;
    /**
     * Holds message ids, meaning template hash codes. Matching uses equals, so only Integer
     * entries can exclude anything.
     */
    public Set excludedTags;
    /**
     * A concurrent queue, so log calls can add events while onConfig drains it.
     */
    public final Collection pendingMessages;
    public EventRouter transport;
    /**
     * Only onConfig sets this, and clearState leaves it unchanged.
     */
    public boolean sendingDirectly;
    public ConfigSource configProvider;

    public RemoteLogger(Locale locale, boolean debugMode) {
        this.debugMode = debugMode;
        this.locale = locale;
        this.maxMessageSize = 1024;
        this.enabled = true;
        this.recentMessages = new RecentQueue(20, LogEntry.class, null);
        this.allowedLevels = new HashSet();
        this.excludedTags = new HashSet();
        this.pendingMessages = new ConcurrentLinkedQueue();
        this.sendingDirectly = false;
        // Starts at level 'd' with a history size of 20, so d, i, w, e and s are accepted before
        // any configuration arrives.
        this.configureLevels(20, 'd');
    }

    /**
     * After this call logException records nothing until a later type 0 configuration enables
     * logging again.
     */
    private void clearState() {
        this.enabled = false;
        this.pendingMessages.clear();
        this.recentMessages.clear();
        this.excludedTags.clear();
        this.allowedLevels.clear();
    }

    @Override
    public String dump(byte[] memoryDump) {
        return null;
    }

    @Override
    public boolean isDebugEnabled() {
        return false;
    }

    @Override
    public void flush() {
    }

    @Override
    public void onEvent(ServiceLocator s1) {
        // Both fields are dereferenced without null checks in onConfig and dispatchEvent, so this
        // must come first.
        this.configProvider = (ConfigSource)s1.getService(12);
        this.transport = (EventRouter)s1.getService(4);
    }

    @Override
    public void log(char logLevel, String msg, Object... params) {
        this.logException(logLevel, msg, (Throwable)null, params);
    }

    @Override
    public void onQueueDepleted() {
    }

    @Override
    public void onConfig(RemoteConfig2 configMap) {
        RemoteConfig2 logSubMap = configMap.getSection("remoteLog");
        // Each setting falls back to a default when absent: 1024 characters, no exclusions, a
        // history of 20 and level 'd'.
        this.maxMessageSize = (Integer)logSubMap.get("maxMsgSize", 1024);
        this.excludedTags = new HashSet((Collection)logSubMap.getCollection("exclude", Collections.emptyList()));
        int prevMsgMax = (Integer)logSubMap.get("prevMsgMax", 20);
        String logLevelStr = String.valueOf(logSubMap.get("logLevel", 'd'));
        // The level must be exactly one character, otherwise 'd' is used. For example, "w" gives
        // 'w' and "warn" gives 'd'.
        char logLevel = !TextUtils.isEmpty(logLevelStr) && logLevelStr.length() == 1?logLevelStr.charAt(0):'d';
        // An unrecognized letter leaves allowedLevels empty and returns false. The size and
        // exclusion settings above are already applied, and from then on nothing passes
        // isLoggable.
        if(this.configureLevels(prevMsgMax, logLevel)) {
            // Configurations of any other type update only the levels and limits, never enabled or
            // the pending queue.
            if(configMap.getType() != 0) {
                return;
            }

            this.enabled = (Boolean)logSubMap.get("enabled", true);
            // Without the batchReporting feature, or when disabled, all queued events and history
            // are discarded.
            if(this.enabled && this.configProvider.isEnabled(Feature2.batchReporting)) {
                this.sendingDirectly = true;
                Iterator pendingIt = this.pendingMessages.iterator();

                while(pendingIt.hasNext()) {
                    EventData pendingEvent = (EventData)pendingIt.next();
                    // Handed on once: a later notice of the configuration does not send it again.
                    pendingIt.remove();
                    // The event's "id" is the template hash, so this matches the same exclusions
                    // that isLoggable applies.
                    if(!this.excludedTags.contains(pendingEvent.getField("id"))) {
                        this.dispatchEvent(pendingEvent);
                    }
                }
            } else {
                this.clearState();
            }
        }

    }

    @Override
    public Collection getConfigTypes() {
        return RemoteConfig2.DEFAULT_KEYS;
    }

    @Override
    public void registerType(Class aClass) {
    }

    @Override
    public void logException(char logLevel, String msg, Throwable throwable, Object... params) {
        // When disabled, nothing is logged, recorded or sent.
        if(this.enabled) {
            LogEntry logEntry = null;

            try {
                if(this.isLoggable(logLevel, msg)) {
                    String string = throwable != null?throwable.getMessage():null;
                    // The id is the hash of the unformatted template, so every message from one
                    // template shares an id and an exclusion.
                    int msgId = msg.hashCode();
                    if(params != null && params.length > 0) {
                        // Formatting happens only when arguments are given, so a template without
                        // arguments keeps any '%' literally.
                        msg = String.format(this.locale, msg, params);
                    }

                    // Example: with a limit of 1024, a 1500-character message keeps only its first
                    // 1024 characters.
                    if(msg.length() > this.maxMessageSize) {
                        msg = msg.substring(0, this.maxMessageSize);
                    }

                    LogEntry newEntry = new LogEntry(msgId, msg, string);
                    logEntry = newEntry;
                    // History is collected before this entry is added, which happens in finally.
                    if('s' == logLevel) {
                        Collection recentMessages = this.collectRecentMessages();
                        EventData evt = this.buildEvent(msgId, msg, string, recentMessages);
                        this.dispatchEvent(evt);
                    }
                }
            } catch (Exception e) {
                // A failing format or dispatch is swallowed here. If it failed before logEntry was
                // set, that message is not recorded either.
                String.format(this.locale, "Unexpected error when try to store message. level=%c, msg=%s, throwable=%s", logLevel, msg, throwable);
            } finally {
                // The entry is recorded even when dispatch failed, and a failing add is ignored.
                if(logEntry != null) {
                    try {
                        this.recentMessages.add(logEntry);
                    } catch (Throwable ignored) {
                    }
                }

            }

        }
    }

    public final EventData buildEvent(int msgId, String msg, String errorMsg, Collection recentMessages) {
        HashMap event = new HashMap(5);
        event.put("id", msgId);
        event.put("message", msg);
        // Unlike LogEntry.toMap, this map keeps a null errorMessage.
        event.put("errorMessage", errorMsg);
        event.put("timestamp", System.currentTimeMillis());
        event.put("prev", recentMessages);
        return new EventData("logEvent", event);
    }

    /**
     * Takes a snapshot of the history as maps and skips null slots.
     */
    public Collection collectRecentMessages() {
        ArrayList recentMessages = new ArrayList();
        Iterator entryIt = this.recentMessages.iterator();

        while(entryIt.hasNext()) {
            LogEntry entry = (LogEntry)entryIt.next();
            if(entry != null) {
                recentMessages.add(entry.toMap());
            }
        }

        return recentMessages;
    }

    /**
     * Before onConfig switches to direct sending, every event accumulates in pendingMessages.
     */
    public final void dispatchEvent(EventData evt) {
        if(this.sendingDirectly) {
            this.transport.onEvent(EventRouter.EventType.Debug, evt);
        } else {
            this.pendingMessages.add(evt);
        }

    }

    public final boolean isLoggable(char logLevel, String msg) {
        // TextUtils.isEmpty treats null as empty, so a null message is rejected before its
        // hashCode is taken.
        return this.allowedLevels.contains(logLevel) && !TextUtils.isEmpty(msg) && !this.excludedTags.contains(msg.hashCode());
    }

    /**
     * Each recognized letter allows itself and every level after it in the order v, d, i, w. Any
     * recognized letter also adds e and s, and 'e' adds nothing more. Example: 'i' yields {i, w,
     * e, s}, so 'd' messages are dropped. The history is rebuilt even when the letter is unknown.
     */
    public final boolean configureLevels(int prevMessagesQty, char newLogLevel) {
        boolean changed = false;
        synchronized(this) {
            this.allowedLevels.clear();
            RecentQueue previousMessages = this.recentMessages;
            this.recentMessages = new RecentQueue(prevMessagesQty, LogEntry.class, null);
            if(!previousMessages.isEmpty()) {
                this.recentMessages.addAll(previousMessages);
            }

            switch (newLogLevel) {
                case 'd':
                    this.allowedLevels.add('d');
                    this.allowedLevels.add('i');
                    this.allowedLevels.add('w');
                    changed = true;
                    break;
                case 'e':
                    changed = true;
                    break;
                case 'i':
                    this.allowedLevels.add('i');
                    this.allowedLevels.add('w');
                    changed = true;
                    break;
                case 'v':
                    this.allowedLevels.add('v');
                    this.allowedLevels.add('d');
                    this.allowedLevels.add('i');
                    this.allowedLevels.add('w');
                    changed = true;
                    break;
                case 'w':
                    this.allowedLevels.add('w');
                    changed = true;
                    break;
            }

            if(changed) {
                this.allowedLevels.add('e');
                this.allowedLevels.add('s');
            }
        }

        return changed;
    }

    @Override
    public void onStop() {
    }

    public static class LogEntry {
        public final int id;
        public final String message;
        public final String errorMessage;
        public final long timestamp;

        public LogEntry(int msgId, String msg, String erroMessage) {
            this.id = msgId;
            this.message = msg;
            this.errorMessage = erroMessage;
            // The timestamp is taken when the entry is created, not when it is sent.
            this.timestamp = System.currentTimeMillis();
        }

        public Map toMap() {
            HashMap map = new HashMap(4);
            map.put("id", this.id);
            map.put("message", this.message);
            // Leaves out errorMessage when it is null or empty.
            if(!TextUtils.isEmpty(this.errorMessage)) {
                map.put("errorMessage", this.errorMessage);
            }

            map.put("timestamp", this.timestamp);
            return map;
        }
    }
}

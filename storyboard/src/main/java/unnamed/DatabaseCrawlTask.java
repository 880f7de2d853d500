/*
 * Replays events stored on disk into the in-memory batch buffer session by session, and deletes
 * each session's rows only after the buffer accepts them.
 */
package unnamed;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Moves the events stored in the database back into the event queue, one session at a time, so
 * that events saved by an earlier run are uploaded. A session's rows are deleted once the queue
 * has taken them.
 */
public class DatabaseCrawlTask implements Runnable {
    public static final Logger LOG = LoggerFactory.getLogger(DatabaseCrawlTask.class);
    public final BatchBuffer buffer;
    public final Context context;

    public DatabaseCrawlTask(BatchBuffer buffer, Context context) {
        this.buffer = buffer;
        this.context = context;
    }

    @Override
    public void run() {
        try {
            KeyValueStore store = new EventStorageProvider(context).createStorage();
            // Session names are copied into a list first, so the deletions below don't run while
            // the store's own collection is being walked.
            List<String> sessions = new ArrayList<>();
            for (Object session : store.getAllSessions()) {
                sessions.add((String) session);
            }
            for (String session : sessions) {
                Collection<AnalyticsEvent> events = store.getBySession(session);
                // When addAll returns false the rows stay, so a later crawl can try them again;
                // sessions with no events are skipped.
                if (!CollectionUtils.isEmpty(events) && buffer.addAll(events)) {
                    store.deleteEvents(events);
                }
            }
        } catch (RuntimeException e) {
            LOG.logException('e', "Crawling the event database failed", e);
            // On any runtime failure the buffer is emptied.
            buffer.clear();
        }
    }
}

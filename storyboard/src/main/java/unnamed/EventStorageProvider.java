/*
 * Creates SQLite-backed event stores and implements them over a single reports table whose rows
 * are keyed by session and counter. Writes encrypt each event's metadata and snapshot with the
 * DataEncoder unless the event is already encrypted, and pack the remaining fields into a JSON
 * attrs column; reads rebuild AnalyticsEventImpl objects from those columns without decrypting.
 * Before each insert batch the row count is checked against the configured cap, and whole date
 * groups are deleted, lowest date first, to make room. The storage methods open the database
 * through the helper and close the helper afterwards, so no connection is held between calls.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Pair;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

/**
 * Provides a {@link KeyValueStore} backed by an SQLite database for persistent storage
 */
public class EventStorageProvider {

    /**
     * Used by each store this provider creates; every createStorage call builds its own
     * DatabaseHelper over it.
     */
    public final Context context;
    /**
     * Handed to each created store, where it supplies the key pair and performs encryption on
     * insert.
     */
    public final DataEncoder cipher;
    public final int maxBackupEvents;

    public EventStorageProvider(Context context) {
        // Builds a config through RemoteConfig and derives both the encoder and the row cap from
        // it.
        this(context, RemoteConfig.buildConfig());
    }

    private EventStorageProvider(Context context, RemoteConfig2 config) {
        // The same config object feeds the encoder here and the row cap in the next constructor.
        this(context, DataEncoder.forConfig(config), config);
    }

    public EventStorageProvider(Context context,
                                DataEncoder cipher,
                                RemoteConfig2 config) {
        this.context = context;
        // Row cap for each created store, read from the config key maxBackupEvents with 500 passed
        // as the default.
        this.maxBackupEvents = (int) config.get("maxBackupEvents", 500);
        this.cipher = cipher;
    }

    public KeyValueStore createStorage() {
        // Constructing the helper opens nothing; the database is opened on demand by the store's
        // methods.
        return new SqliteEventStorage(
                new DatabaseHelper(context),
                cipher,
                maxBackupEvents
        );
    }

    /**
     * A {@link KeyValueStore} implementation that writes into SQLite database
     */
    public static class SqliteEventStorage implements KeyValueStore {

        public static final Logger logger = LoggerFactory.getLogger(SqliteEventStorage.class);

        /**
         * Upper bound on rows; insertEventsCollectingIds compares it with the current count plus
         * the batch size.
         */
        public final int maxEntries;
        public final DataEncoder cipher;
        /**
         * Each storage method asks it for a database and then calls closeDatabase, so the helper
         * is reopened on the next call.
         */
        public final SQLiteOpenHelper dbHelper;

        public SqliteEventStorage(SQLiteOpenHelper dbHelper,
                                  DataEncoder cipher,
                                  int maxEntries) {
            this.dbHelper = dbHelper;
            this.cipher = cipher;
            this.maxEntries = maxEntries;
        }


        @Override
        public Iterable getAllSessions() {
            final List<String> results = new ArrayList<>();
            Cursor cursor = null;
            try {
                final SQLiteDatabase sqLiteDatabase = dbHelper.getReadableDatabase();
                // The leading true requests DISTINCT, so each session appears once no matter how
                // many rows it has.
                cursor = sqLiteDatabase.query(
                        true,
                        "reports",
                        new String[]{"session"},
                        null,
                        null,
                        null,
                        null,
                        "session",
                        null
                );

                if (cursor != null) {
                    logger.log('d',
                            "database contain %d different sessions",
                            cursor.getCount()
                    );
                    if (cursor.moveToFirst()) {
                        do {
                            results.add(cursor.getString(
                                    cursor.getColumnIndex("session")
                            ));
                        } while (cursor.moveToNext());
                    }

                    closeCursor(cursor);
                }

            } catch (SQLException sqle) {
                logger.log('e', "Exception %s when trying to query db to get all sessions", sqle.getMessage());
            } finally {
                closeDatabase();
            }

            return results;
        }

        @Override
        public Collection getBySession(String session) {
            return getBySessionWithLimit(session, Integer.MAX_VALUE);
        }

        @Override
        public Collection getBySessionWithLimit(String session, int limit) {
            logger.log('d',
                    "On getBySession for session : %s, limit : %d",
                    session,
                    limit
            );

            Cursor cursor = null;
            Collection results = null;
            try {

                final SQLiteDatabase sqLiteDatabase = dbHelper.getReadableDatabase();
                cursor = sqLiteDatabase.query(
                        true,
                        "reports",
                        new String[]{
                                "session",
                                "counter",
                                "metadata",
                                "attrs",
                                "snapshot"
                        },
                        "session" + "=?",
                        new String[]{session},
                        null,
                        null,
                        "counter",
                        limit == Integer.MAX_VALUE ? null : String.valueOf(limit)
                );


                // cursorToEvents closes the cursor itself.
                results = cursorToEvents(cursor);
            } catch (SQLException sqle) {
                logger.log('e', "Exception %s when trying to query db using session %s",
                        sqle.getMessage(), session);
            } finally {
                closeDatabase();
            }

            return results;
        }

        @Override
        public Iterable getEventsByIds(String session, List ids) {

            logger.log('d',
                    "On getBySession for session %s",
                    session
            );

            Cursor cursor = null;
            Collection results = null;
            // An empty list is rejected before any query because buildPlaceholders still emits one
            // ? while buildSelectionArgs would supply only the session, leaving the arguments one
            // short.
            if (ids.isEmpty()) {
                throw new IllegalArgumentException("Expecting ids");
            }

            try {
                final SQLiteDatabase sqLiteDatabase = dbHelper.getReadableDatabase();

                final StringBuilder selection = new StringBuilder();
                selection
                        .append("session")
                        .append("=?")
                        .append(" AND ")
                        .append("counter");
                // For ids [4, 7, 9] this gives session=? AND counter IN (? ,? ,?), bound to
                // {session, "4", "7", "9"} from buildSelectionArgs.
                selection.append(" IN (").append(buildPlaceholders(ids)).append(")");

                cursor = sqLiteDatabase.query(
                        true,
                        "reports",
                        new String[]{
                                "session",
                                "counter",
                                "metadata",
                                "attrs",
                                "snapshot"
                        },
                        selection.toString(),
                        buildSelectionArgs(session, ids),
                        null,
                        null,
                        "counter",
                        null
                );

                results = cursorToEvents(cursor);
            } catch (SQLException sqle) {
                logger.log('e', "Exception %s when trying to query db using session %s",
                        sqle.getMessage(), session);
            } finally {
                closeDatabase();
            }

            return results;
        }

        @Override
        public boolean deleteSession(String session) {
            boolean successful = true;
            try {
                final SQLiteDatabase sqLiteDatabase = dbHelper.getWritableDatabase();
                final int hitCount = sqLiteDatabase.delete("reports",
                        "session" + "=?", new String[]{session});
                logger.log('d',
                        "Session %s delete from database. %d hits were deleted successfully",
                        session,
                        hitCount
                );
            } catch (SQLException sqle) {
                successful = false;
                logger.log('e',
                        "exception %s while deleting session %s from database",
                        sqle.getMessage(),
                        session
                );
            } finally {
                closeDatabase();
            }

            return successful;
        }

        @Override
        public boolean deleteEvents(Iterable events) {
            // Maps each session id to its counters, e.g. events (s1,3), (s2,5), (s1,8) become s1
            // -> [3, 8] and s2 -> [5].
            final Map<String, List<Integer>> sessionGroups = new HashMap<>();
            for (Object object : events) {
                AnalyticsEvent event = (AnalyticsEvent) object;
                List<Integer> sessionGroup = sessionGroups.get(event.getSessionId());

                if (sessionGroup == null) {
                    sessionGroup = new ArrayList<>();
                    sessionGroups.put(event.getSessionId(), sessionGroup);
                }
                sessionGroup.add(event.getCounter());
            }

            boolean successful = true;

            // Sessions are handled independently: an exception or a zero-hit delete for one marks
            // the overall result false, and the loop goes on with the rest.
            for (Map.Entry<String, List<Integer>> sessionEvents : sessionGroups.entrySet()) {
                try {

                    final SQLiteDatabase sqLiteDatabase = dbHelper.getWritableDatabase();
                    final StringBuilder selection = new StringBuilder();
                    selection.append("session").append("=?").append(" AND ").append("counter");
                    selection.append(" IN (").append(
                            buildPlaceholders(
                                    sessionEvents.getValue())).append(")");

                    final int hitCount = sqLiteDatabase.delete(
                            "reports",
                            selection.toString(), buildSelectionArgs(
                                    sessionEvents.getKey(), sessionEvents.getValue())
                    );
                    // Only a delete that matched nothing counts as failure; if 1 of 3 counters
                    // still existed, hitCount is 1 and the group counts as successful.
                    if (hitCount < 1) {
                        successful = false;
                    }
                    logger.log('d',
                            "successfully deleted events: %s",
                            events
                    );
                } catch (SQLException sqle) {
                    logger.logException('e',
                            "exception %s while deleting event %s from database",
                            sqle,
                            sessionEvents
                    );
                    successful = false;
                }
            }

            // Closed once after all groups, since each iteration reuses the database the helper
            // already has open.
            closeDatabase();

            return successful;
        }

        @Override
        public boolean isEmpty() {
            return countEntries() <= 0;
        }

        @Override
        public boolean clearAll() {
            try {
                dbHelper.getWritableDatabase().execSQL("DELETE FROM reports");
            } catch (SQLException sqle) {
                return false;
            } finally {
                closeDatabase();
            }
            return true;
        }

        @Override
        public int insertEvents(Collection events) {
            return insertEventsCollectingIds(events, new HashSet<>());
        }

        @Override
        public int insertEventsCollectingIds(
                Collection events, Collection insertedIds) {
            // Cleared first so that afterwards it holds only counters inserted by this call, even
            // when the caller passes a reused collection.
            insertedIds.clear();
            final long startStamp = System.currentTimeMillis();
            int count = 0;
            // countEntries opens and closes the helper on its own, as does deleteOldestEntries
            // below.
            final int entries = (int) countEntries();
            // Trimming starts when the batch would push the table past maxEntries and requests
            // twice the overflow: with maxEntries 500, 495 rows and 10 new events the overflow is
            // 5, so 10 rows are requested and the table ends at 495 after the insert.
            if (events.size() + entries > maxEntries) {
                final int deleteCount =
                        (events.size() + entries - maxEntries) * 2;
                logger.log('w', "db exceed max size, deleting %d old entries", deleteCount);
                final int deleted = deleteOldestEntries(deleteCount);
                // deleteOldestEntries removes whole date groups, so it can delete more than asked,
                // or fewer when rows run out; a shortfall is only logged and the inserts go ahead.
                if (deleted < deleteCount) {
                    logger.log('w', "only %d out of the required %d were deleted", deleted, deleteCount);
                }
            }
            // Obtained after the counting and trimming calls, since each of them closes the helper
            // when done.
            final SQLiteDatabase sqLiteDatabase = dbHelper.getWritableDatabase();
            try {
                for (Object object : events) {
                    final AnalyticsEvent input = (AnalyticsEvent) object;
                    try {
                        // Events already encrypted keep their own key id and bytes as they are;
                        // others store the first element of the key pair and encrypted bytes.
                        final boolean alreadyEncrypted = input.isEncrypted();
                        final Map<String, Object> attributes = new HashMap<>();
                        attributes.put("event", input.getEventType().value);
                        // A key pair is fetched for every event, though only events not yet
                        // encrypted use it.
                        final Pair<String, EncryptionKey> encryption = cipher.getKeyPair();

                        // Records which key the stored bytes belong to; cursorToEvents reads it
                        // back as the event's storage key id.
                        attributes.put("storage", alreadyEncrypted ? input.getKeyId() : encryption.first);
                        // Null or empty optional strings are left out of attrs, so cursorToEvents
                        // reads them back as null.
                        if (!TextUtils.isEmpty(input.getCorrelationUuid())) {
                            attributes.put("correlation_uuid", input.getCorrelationUuid());
                        }
                        if (!TextUtils.isEmpty(input.getGroupKey())) {
                            attributes.put("group_key", input.getGroupKey());
                        }
                        if (!TextUtils.isEmpty(input.getIntegrationId())) {
                            attributes.put("integration_id", input.getIntegrationId());
                        }

                        attributes.put("num_events_in_batch", input.getNumEventsInBatch());

                        // Only the first two host ids are kept; further entries are not persisted,
                        // and a null or empty array stores neither key.
                        final int[] hostIds = input.getHostIds();
                        if (hostIds != null) {
                            if (hostIds.length > 0) {
                                attributes.put("first_host", hostIds[0]);
                            }
                            if (hostIds.length > 1) {
                                attributes.put("second_host", hostIds[1]);
                            }
                        }

                        final ContentValues values = new ContentValues();
                        values.put("session", input.getSessionId());
                        // Already-encrypted metadata is stored as is; otherwise it is encrypted
                        // with the second element of the key pair, whose first element went into
                        // storage.
                        values.put("metadata", alreadyEncrypted ? input.getMetadata() : cipher.encrypt(
                                input.getMetadata(), encryption.second));
                        values.put("counter", input.getCounter());

                        // copySnapshotBytes trims the payload's buffer to its declared size, so
                        // unused trailing bytes are neither encrypted nor written.
                        final byte[] snapshot = copySnapshotBytes(input.getSnapshot());

                        // A missing snapshot is stored as SQL NULL in either case; only a present
                        // one is encrypted.
                        values.put("snapshot",
                                snapshot == null ? null : alreadyEncrypted ? snapshot : cipher.encrypt(
                                        snapshot, encryption.second));

                        values.put("attrs",
                                JsonUtils.toJson(attributes, Collections.emptyList())
                        );

                        // insertOrThrow raises SQLException on a write error, which the outer
                        // catch turns into the end of the batch.
                        final long id = sqLiteDatabase.insertOrThrow("reports", null, values);
                        if (id != -1) {
                            // Records the event's counter, not the SQLite row id returned above.
                            insertedIds.add(input.getCounter());
                            count++;
                        } else {
                            logger.log('e', "Failed inserting event %s to database", input);
                            // a failed insert stops the whole batch
                            return count;
                        }
                    } catch (EncryptionException ee) {
                        // Encryption failure drops only this event: it is neither counted nor
                        // added to insertedIds, and the loop moves on.
                        logger.log('w',
                                "Failed encrypting a db item before writing it to the database. error %s; this item will be lost",
                                ee.getMessage()
                        );
                    }
                }

            } catch (SQLException sqle) {
                // An SQLException abandons the remaining events; count still reflects the rows
                // written before it and is returned after the helper is closed.
                logger.log('e', "exception %s when writing entry number %d", sqle.getMessage(),
                        count);
            } finally {
                closeDatabase();
            }

            logger.log('d',
                    "%d entries were entered to the database which took %d milliseconds",
                    count,
                    System.currentTimeMillis() - startStamp
            );

            return count;
        }

        /**
         * Returns the row count of reports, or -1 if the count query throws SQLException; the
         * helper is closed before returning.
         */
        public final long countEntries() {
            long count = -1;
            try {
                final SQLiteDatabase sqLiteDatabase = dbHelper.getReadableDatabase();
                count = DatabaseUtils.queryNumEntries(sqLiteDatabase, "reports");
            } catch (SQLException sqle) {
                logger.log('e', "exception %s when querying size of database",
                        sqle.getMessage());
            } finally {
                closeDatabase();
            }

            return count;
        }

        /**
         * Deletes whole groups of rows sharing a date value, in ascending date order, until at
         * least countToDelete rows are gone or no dates remain, and returns the number removed.
         * The last group can overshoot: asking for 10 when the two lowest dates hold 6 and 8 rows
         * removes 14. The check runs after each delete, so a countToDelete of 0 still removes the
         * first group.
         */
        public final int deleteOldestEntries(int countToDelete) {
            Cursor cursor = null;
            int deleteCount = 0;
            try {
                final SQLiteDatabase sqLiteDatabase = dbHelper.getWritableDatabase();
                // Distinct dates sorted ascending; each is deleted through the same writable
                // handle while the cursor stays open.
                cursor = sqLiteDatabase.query(true, "reports",
                        new String[]{"date"}, null, null, null, null,
                        "date", null);
                if (cursor != null) {
                    logger.log('d', "database contain %d different dates",
                            cursor.getCount());
                    if (cursor.moveToFirst()) {
                        do {
                            final String date = cursor.getString(cursor.getColumnIndex("date"));
                            logger.log('d', "Deleting entries with date %s", date);

                            deleteCount += sqLiteDatabase.delete("reports", "date" + "=?",
                                    new String[]{date});
                            if (countToDelete <= deleteCount) {
                                break;
                            }
                        } while (cursor.moveToNext());

                    }
                    closeCursor(cursor);
                    logger.log('d',
                            "%d entries were requested to be deleted from db, %d where deleted",
                            countToDelete,
                            deleteCount
                    );
                }

            } catch (SQLException sqle) {
                // On SQLException the rows already deleted stay deleted, and their count is
                // returned.
                logger.log('e', "exception %s while deleting %d values from the database",
                        sqle.getMessage(), countToDelete);
            } finally {
                closeDatabase();
            }

            return deleteCount;
        }

        public final Collection cursorToEvents(Cursor cursor) {
            // Returns null, not an empty list, for a null or empty cursor; the cursor is closed
            // either way.
            if (cursor == null || cursor.getCount() == 0) {
                logger.log('d', "No result returned from query");
                closeCursor(cursor);
                return null;
            }
            final long startStamp = System.currentTimeMillis();
            final List<AnalyticsEvent> result = new ArrayList<>();
            // Rows are rebuilt in cursor order; metadata and snapshot stay encrypted, as nothing
            // is decrypted here.
            if (cursor.moveToFirst()) {
                do {
                    try {
                        final String session = cursor.getString(cursor.getColumnIndex("session"));
                        final byte[] metadata = cursor.getBlob(cursor.getColumnIndex("metadata"));
                        final int counter = cursor.getInt(cursor.getColumnIndex("counter"));
                        final byte[] bytes = cursor.getBlob(cursor.getColumnIndex("snapshot"));
                        final BinaryPayload snapshot = bytes == null ? null : new BinaryPayload(bytes,
                                bytes.length);
                        final Map<String, Object> attributes = JsonUtils.fromJson(
                                cursor.getString(cursor.getColumnIndex("attrs")));
                        // A non-Integer event value throws ClassCastException, which the
                        // JSONException handler below does not catch.
                        final EventType eventType = EventType.fromCode((Integer)attributes.get("event"));
                        final String storage = (String) attributes.get("storage");
                        final String uuid =  (String) attributes.get("correlation_uuid");
                        final String integrationId = (String) attributes.get("integration_id");
                        // Rows written without num_events_in_batch read back as 0.
                        final int numOfEvents = attributes.containsKey("num_events_in_batch") ?  (Integer) attributes.get("num_events_in_batch") : 0;
                        int[] hostIds = null;
                        // a missing first host is stored as -1 when a second host exists
                        int firstHostId = -1;

                        // Examples: first_host 3 alone gives {3}; second_host 7 alone gives {-1,
                        // 7}; both give {3, 7}; neither leaves hostIds null.
                        if (attributes.get("first_host") != null) {
                            firstHostId =  (Integer) attributes.get("first_host");
                            hostIds = new int[]{firstHostId};
                        }
                        if (attributes.get("second_host") != null) {
                            final int secondHostId = (Integer) attributes.get("second_host");
                            hostIds = new int[]{firstHostId, secondHostId};
                        }

                        final String groupKey = (String) attributes.get("group_key");

                        // The rebuilt event carries the key id from attrs as storage along with
                        // the still-encrypted bytes read above.
                        final AnalyticsEventImpl event = new AnalyticsEventImpl(
                                session,
                                eventType,
                                metadata,
                                snapshot,
                                counter,
                                storage,
                                uuid,
                                groupKey,
                                numOfEvents,
                                integrationId,
                                true,
                                hostIds
                        );

                        result.add(event);
                    } catch (final JSONException jsone) {
                        // A row whose attrs cannot be parsed is skipped and logged; the remaining
                        // rows are still read.
                        logger.logException('e',
                                "Failed reading event attribute of persisted event error %s. this item will be lost.",
                                jsone,
                                jsone.getMessage()
                        );
                    }

                } while (cursor.moveToNext());
            }

            // getCount here is the number of rows read, including any the handler above skipped.
            logger.log('d',
                    "%d entries were fetched from the database which took %d milliseconds",
                    cursor.getCount(),
                    System.currentTimeMillis() - startStamp
            );
            closeCursor(cursor);
            return result;
        }

        /**
         * Returns the payload's backing array when it is exactly the declared size, otherwise a
         * new array of its first getSize() bytes; e.g. a 16-byte buffer with size 10 yields a
         * 10-byte copy. Null gives null.
         */
        public final byte[] copySnapshotBytes(BinaryPayload snapshot) {
            if (snapshot == null) {
                return null;
            }
            final byte[] input = snapshot.getData();
            if (input.length == snapshot.getSize()) {
                // No copy in this case, so the returned array is shared with the payload.
                return input;
            }
            final byte[] data = new byte[snapshot.getSize()];
            System.arraycopy(input, 0, data, 0, snapshot.getSize());
            return data;
        }

        /**
         * Emits one ? per element joined by ? , so size 3 gives ? ,? ,? while sizes 0 and 1 both
         * give a single ?.
         */
        public final String buildPlaceholders(List placeholderValues) {
            final StringBuilder placeholders = new StringBuilder();
            for (int i = 0; i < placeholderValues.size() - 1; i++) {
                placeholders.append("? ,");
            }

            placeholders.append("?");

            return placeholders.toString();
        }

        /**
         * Puts the session first to bind session=?, then each value as a decimal string in
         * iteration order for the IN placeholders; each value must be an Integer or the cast
         * throws ClassCastException.
         */
        public final String[] buildSelectionArgs(String session, Collection values) {
            final String[] result = new String[values.size() + 1];
            result[0] = session;
            int i = 1;
            for (Object value : values) {
                result[i] = ((Integer) value).toString();
                i++;
            }

            return result;
        }

        public final void closeDatabase() {
            // Closing the helper closes the database it opened; the next getReadableDatabase or
            // getWritableDatabase call opens it again.
            if (dbHelper != null) {
                dbHelper.close();
            }
        }

        public final void closeCursor(Cursor cursor) {
            // Skips null and already-closed cursors, so it can follow cursorToEvents, which closes
            // its cursor itself.
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }
}

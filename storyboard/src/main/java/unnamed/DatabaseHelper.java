/*
 * Creates and versions the SQLite event database with its single reports table.
 */
package unnamed;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the event database, whose table "reports" holds one row per stored event. "date" is set by
 * the database when a row is inserted, so the oldest rows can be trimmed first.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    public static final String DATABASE_NAME = "storyboard_events.db";
    public static final int VERSION = 1;

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // strftime with %f stores UTC time with milliseconds as text in a fixed format, so
        // ordering by date as text is also ordering by time.
        db.execSQL("CREATE TABLE reports (session TEXT NOT NULL, counter INTEGER NOT NULL, metadata BLOB, "
                + "attrs TEXT, snapshot BLOB, date TEXT DEFAULT (strftime('%Y-%m-%d %H:%M:%f', 'now')))");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change discards every stored event and rebuilds the table; raising VERSION
        // is what triggers it.
        db.execSQL("DROP TABLE IF EXISTS reports");
        onCreate(db);
    }
}

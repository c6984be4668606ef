/*
 * Singleton SQLite helper with two tables, one for events and one for error reports. Because both
 * tables use the same id and payload column names, the same read and delete statements serve
 * either table, with only the table name chosen by a flag. Callers read the rows with the lowest
 * ids, up to a limit, and later delete everything up to the highest id they read. This removes
 * exactly the rows handled, and leaves any row whose id is higher than the one given.
 */
package com.teltevik.analytics.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Pair;

import com.teltevik.analytics.Constants.Database;
import com.teltevik.analytics.Constants.Database.ErrorsPayloadTable;
import com.teltevik.analytics.Constants.Database.PayloadTable;

import java.util.ArrayList;
import java.util.List;

/**
 * The SQLite store of payloads waiting to be sent: events in the payload table (a payload whose
 * hash is already there is not stored twice) and error reports in the errors table.
 */
public class PayloadDatabase extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "teltevik_analytics.db";
    private static PayloadDatabase sInstance;

    /**
     * Synchronized so that concurrent first calls cannot create two helpers over the same file;
     * the application context is kept so the singleton never holds an activity.
     */
    public static synchronized PayloadDatabase getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new PayloadDatabase(context.getApplicationContext());
        }
        return sInstance;
    }

    private PayloadDatabase(Context context) {
        super(context, DATABASE_NAME, null, Database.VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The events table has id, payload and hash columns; the errors table has only id and
        // payload. Column names and types come from the Constants definitions.
        db.execSQL("CREATE TABLE " + PayloadTable.NAME + " (" + PayloadTable.Fields.Id.NAME + " " + PayloadTable.Fields.Id.TYPE + ", "
                + PayloadTable.Fields.Payload.NAME + PayloadTable.Fields.Payload.TYPE + ", "
                + PayloadTable.Fields.PayloadHash.NAME + PayloadTable.Fields.PayloadHash.TYPE + ")");
        db.execSQL("CREATE TABLE " + ErrorsPayloadTable.NAME + " (" + ErrorsPayloadTable.Fields.Id.NAME + " " + ErrorsPayloadTable.Fields.Id.TYPE + ", "
                + ErrorsPayloadTable.Fields.Payload.NAME + ErrorsPayloadTable.Fields.Payload.TYPE + ")");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change drops both tables and recreates them, so payloads not yet sent are
        // lost on upgrade.
        db.execSQL("DROP TABLE IF EXISTS " + PayloadTable.NAME);
        db.execSQL("DROP TABLE IF EXISTS " + ErrorsPayloadTable.NAME);
        onCreate(db);
    }

    /** Returns false when the payload could not be stored. */
    public boolean addPayload(boolean error, String payload) {
        ContentValues values = new ContentValues();
        values.put(PayloadTable.Fields.Payload.NAME, payload);
        if (!error) {
            // Only event rows get the String.hashCode of their text, because the errors table has
            // no hash column.
            values.put(PayloadTable.Fields.PayloadHash.NAME, payload.hashCode());
        }
        // SQLiteDatabase.insert returns -1 when the row was not stored, which becomes false here.
        return getWritableDatabase().insert(table(error), null, values) != -1;
    }

    public long getRowCount() {
        // Counts every row in the events table, whether or not it has been read.
        return DatabaseUtils.queryNumEntries(getReadableDatabase(), PayloadTable.NAME);
    }

    public long getErrorsRowCount() {
        return DatabaseUtils.queryNumEntries(getReadableDatabase(), ErrorsPayloadTable.NAME);
    }

    /** The oldest maxCount rows as (id, payload). */
    public List<Pair<Long, String>> getPayloads(boolean error, int maxCount) {
        List<Pair<Long, String>> rows = new ArrayList<Pair<Long, String>>();
        // The events table's column names are used for both tables, and the limit is bound as a
        // string argument.
        Cursor cursor = getReadableDatabase().rawQuery("SELECT " + PayloadTable.Fields.Id.NAME + ", " + PayloadTable.Fields.Payload.NAME
                + " FROM " + table(error) + " ORDER BY " + PayloadTable.Fields.Id.NAME + " ASC LIMIT ?", new String[]{String.valueOf(maxCount)});
        try {
            while (cursor.moveToNext()) {
                rows.add(new Pair<Long, String>(cursor.getLong(0), cursor.getString(1)));
            }
        } finally {
            // The cursor is closed even if reading a row throws.
            cursor.close();
        }
        return rows;
    }

    /** Removes the rows with an id up to and including maxId; returns how many were removed. */
    public int removePayloads(boolean error, long maxId) {
        // If rows 3, 4 and 7 were read and maxId is 7, all three are deleted, along with any lower
        // id still present; rows added later with higher ids are kept.
        return getWritableDatabase().delete(table(error), PayloadTable.Fields.Id.NAME + " <= ?", new String[]{String.valueOf(maxId)});
    }

    /** Both tables name their id and payload columns alike. */
    private static String table(boolean error) {
        return error ? ErrorsPayloadTable.NAME : PayloadTable.NAME;
    }
}

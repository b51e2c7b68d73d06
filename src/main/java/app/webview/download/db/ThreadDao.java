/*
 * SQLite store in download.db of download blocks, one thread_info row per block. DownloadTask
 * inserts a row when a block starts, updates its finished count as it goes, and deletes all rows
 * of the url when the block completes; getThreads reads them back so stored progress can be
 * resumed and reported. Updates match on url and thread_id together, while reads and deletes match
 * on url alone.
 */
package app.webview.download.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.webview.download.model.ThreadInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The stored blocks of the downloads, one row a block.
 */
public class ThreadDao extends SQLiteOpenHelper {
    public static final String TABLE = "thread_info";

    public ThreadDao(Context context) {
        // Schema version 1 with the default cursor factory; the database is opened on the first
        // getWritableDatabase or getReadableDatabase call.
        super(context, "download.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // _id is the table's own key; nothing makes url and thread_id unique, so inserting the
        // same block twice stores two rows.
        db.execSQL("create table " + TABLE + " (_id integer primary key autoincrement, thread_id integer,"
                + " url text, start integer, length integer, finished integer)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void insertThread(ThreadInfo info) {
        ContentValues values = new ContentValues();
        values.put("thread_id", info.id);
        values.put("url", info.url);
        values.put("start", info.start);
        values.put("length", info.length);
        values.put("finished", info.finished);
        getWritableDatabase().insert(TABLE, null, values);
    }

    public void updateThread(ThreadInfo info) {
        ContentValues values = new ContentValues();
        values.put("finished", info.finished);
        // Writes only finished, to every row with this url and thread_id; when no row matches,
        // nothing changes and no error is raised.
        getWritableDatabase().update(TABLE, values, "url = ? and thread_id = ?",
                new String[]{info.url, String.valueOf(info.id)});
    }

    public void deleteThread(String url) {
        getWritableDatabase().delete(TABLE, "url = ?", new String[]{url});
    }

    public List<ThreadInfo> getThreads(String url) {
        ArrayList<ThreadInfo> list = new ArrayList<>();
        // No order is given, so rows come back in whatever order SQLite returns them.
        Cursor cursor = getReadableDatabase().query(TABLE, null, "url = ?", new String[]{url}, null, null, null);
        while (cursor.moveToNext()) {
            // Columns are looked up by name and read as int, matching ThreadInfo's int fields.
            list.add(new ThreadInfo(cursor.getInt(cursor.getColumnIndexOrThrow("thread_id")), url,
                    cursor.getInt(cursor.getColumnIndexOrThrow("start")),
                    cursor.getInt(cursor.getColumnIndexOrThrow("length")),
                    cursor.getInt(cursor.getColumnIndexOrThrow("finished"))));
        }
        // An unknown url yields an empty list, which DownloadTask takes as the cue to insert a
        // row.
        cursor.close();
        return list;
    }
}

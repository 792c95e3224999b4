/*
 * A ContentProvider registered under MediaStore's authority that backs the app's content-resolver
 * queries with an in-memory SQLite table of the file paths a test lists. Queries hand the caller's
 * projection, selection, arguments and sort order to SQLite on table files and ignore the uri, so
 * every MediaStore uri reads the same rows. Type lookups and all writes through the resolver do
 * nothing.
 */
package com.pribevel.wechatrestore;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

/** The host's MediaStore in tests: one table of files, queried with the caller's own SQL and arguments. */
public class FakeMediaStore extends ContentProvider {
    private SQLiteDatabase db;

    /**
     * Each call sets up a fresh provider whose onCreate makes a new empty database, and then
     * inserts one row per path.
     */
    public static void register(String... paths) {
        FakeMediaStore store = Robolectric.setupContentProvider(FakeMediaStore.class, MediaStore.AUTHORITY);
        for (String path : paths) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, path);
            // Only _data is filled. SQLite assigns _id, and date_added stays null for every row.
            store.db.insert("files", null, values);
        }
    }

    @Override
    public boolean onCreate() {
        // A null path gives an in-memory database that lives as long as this provider object.
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY, _data TEXT, date_added INTEGER)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        // The caller's SQL goes through unchanged, so a selection on _data or date_added works as
        // it would on a real table with those columns.
        return db.query("files", projection, selection, args, null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}

/*
 * Stand-in for the phone's SMS inbox (content://sms/inbox), which the telephony provider keeps on a
 * phone: a small ContentProvider over an in-memory SQLite table that a run registers with
 * Robolectric. GsmModule files each reply it delivers here, unread.
 */
package ru.solnovik.easystarttext.phone;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import org.robolectric.Robolectric;

public class SmsInbox extends ContentProvider {
    public static final Uri INBOX = Uri.parse("content://sms/inbox");
    private SQLiteDatabase database;

    /** Registers the inbox for the authority "sms". */
    public static void register() {
        Robolectric.buildContentProvider(SmsInbox.class).create("sms");
    }

    @Override
    public boolean onCreate() {
        database = SQLiteDatabase.create(null);
        database.execSQL("create table inbox (_id integer primary key autoincrement, address, body, date, read integer default 0)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return database.query("inbox", projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return Uri.withAppendedPath(INBOX, "" + database.insert("inbox", null, values));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return database.update("inbox", values, selection, selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return database.delete("inbox", selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        return "vnd.android.cursor.dir/sms";
    }
}

/*
 * Builds and versions the SQLite database "myDB", currently at schema version 3. The first
 * creation makes four tables: personal_settings seeded with two rows, two timer tables, and
 * request_queue, which holds phone/status rows. Upgrading from an earlier version only adds
 * device_type to personal_settings. Apart from _ID, the columns are declared without a type, so
 * SQLite keeps whatever value each caller binds.
 */
package ru.solnovik.easystarttext;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

public class DatBaz extends SQLiteOpenHelper implements BaseColumns  {

    public DatBaz(Context context) {
        // Version 3 is tied to onUpgrade, which only acts when oldVersion < 3; raising this number
        // without a new branch there leaves existing databases unchanged.
        super(context, "myDB", null, 3);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {

        // The key column "_ID" matches BaseColumns._ID ("_id") because SQLite column names are
        // case-insensitive.
        sqLiteDatabase.execSQL("create table personal_settings" +
                "(" +
                "_ID integer primary key autoincrement," +
                "title,name,auto_type,easy_start_text_phone,request_balance,heater_type,device_type,user_phone,status);");
        // Seeds two profile rows that differ only in title ("1" and "2"); both start with
        // auto_type "0" and every other field empty.
        ContentValues contentValues = new ContentValues();

        contentValues.put("title", "1");
        contentValues.put("name", "");
        contentValues.put("auto_type", "0");
        contentValues.put("easy_start_text_phone", "");
        contentValues.put("request_balance", "");
        contentValues.put("heater_type", "");
        contentValues.put("device_type", "");
        contentValues.put("user_phone", "");
        contentValues.put("status", "");
        sqLiteDatabase.insert("personal_settings", null, contentValues);

        // One ContentValues is reused for both rows, so it is emptied after each insert.
        contentValues.clear();

        contentValues.put("title", "2");
        contentValues.put("name", "");
        contentValues.put("auto_type", "0");
        contentValues.put("easy_start_text_phone", "");
        contentValues.put("request_balance", "");
        contentValues.put("heater_type", "");
        contentValues.put("device_type", "");
        contentValues.put("user_phone", "");
        contentValues.put("status", "");
        sqLiteDatabase.insert("personal_settings", null, contentValues);
        contentValues.clear();


        // Both column lists are spliced into CREATE TABLE statements below, so the two timer
        // tables keep the same column order apart from the swapped column.
        String tableTimer =
                "_ID integer primary key autoincrement," +
                "title,status,auto_name,timer_name,start_time," +
                "work_time,work_type,days,start_times,on_time";

        // Airtronic timers store a temperature instead of a work type
        String tableTimerAirtronic =
                "_ID integer primary key autoincrement," +
                "title,status,auto_name,timer_name,start_time," +
                "work_time,temperature,days,start_times,on_time";

        sqLiteDatabase.execSQL("create table timer_hydronic" +
                "(" + tableTimer +  ");");

        sqLiteDatabase.execSQL("create table timer_airtronic" +
                "(" + tableTimerAirtronic +  ");");

        // request_queue is created empty; only onCreate makes it.
        sqLiteDatabase.execSQL("create table request_queue" +
                "(" +
                "_ID integer primary key autoincrement," +
                "phone,status);");

    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        // A database created by onCreate at version 3 already has device_type, so only older ones
        // reach this ALTER. If the column already exists, the statement throws, and the exception
        // is swallowed so the upgrade still completes.
        if (oldVersion < 3) {
            try {
                sqLiteDatabase.execSQL("ALTER TABLE personal_settings ADD COLUMN device_type TEXT");
            } catch (Exception ignored) {}
        }
    }
}

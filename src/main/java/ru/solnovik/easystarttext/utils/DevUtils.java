/*
 * Overwrites the personal settings row with _ID 1 with fixed test values for a hydronic heater and
 * a status of setupUserPhone, then confirms with a toast.
 */
package ru.solnovik.easystarttext.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.widget.Toast;

import ru.solnovik.easystarttext.DatBaz;

public class DevUtils {
    public static void saveTestDevice(Context context) {
        saveUserSettingsOnDataBase(context);
        Toast.makeText(context, "Номер зарегистрирован", Toast.LENGTH_LONG).show();
    }

    private static void saveUserSettingsOnDataBase(Context context) {
        DatBaz dbHelper = new DatBaz(context);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues cv = new ContentValues();
        // Only an existing row with this _ID is changed, because update inserts nothing. The toast
        // in saveTestDevice is shown whatever the row count.
        int key = 1;

        cv.put("title", "0");
        cv.put("easy_start_text_phone", "+71234567890");
        cv.put("heater_type", "hydronic");
        cv.put("user_phone", "+71234567890");
        cv.put("name", "Тестовый автомобиль 1");
        cv.put("auto_type", "0");
        cv.put("status", "setupUserPhone");

        db.update("personal_settings", cv, "_ID = ?", new String[]{"" + key});
        db.close();
    }
}

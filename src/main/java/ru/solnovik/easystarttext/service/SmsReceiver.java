/*
 * Joins the parts of an incoming SMS and finds the vehicle whose stored module number matches the
 * sender. It then routes the reply by its text. MP/ok and DT/ok go to the service screen only
 * while their preference flag is "1", and an MP/ok without the flag goes to settings. T1/ to T3/
 * replies go to the timer list. A body containing "Error" marks a heater "err" and goes to the
 * home page. Anything else goes to the service screen with a query type read from its content.
 * Each route broadcasts to the target screen when LocalContext reports it current, and otherwise
 * starts that activity in a new task.
 */
package ru.solnovik.easystarttext.service;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.Telephony;
import android.telephony.PhoneNumberUtils;
import android.telephony.SmsMessage;
import android.util.Log;

import ru.solnovik.easystarttext.CellLocation;
import ru.solnovik.easystarttext.DatBaz;
import ru.solnovik.easystarttext.view.activity.ActivityHomePage;
import ru.solnovik.easystarttext.view.activity.ActivityQuery;
import ru.solnovik.easystarttext.view.activity.ActivitySettings;
import ru.solnovik.easystarttext.view.activity.ActivityTimerList;

/**
 * Receives the module's SMS replies and hands each one to the screen that waits for it: the
 * screen's broadcast when it is in front, else the screen opened with the reply in its extras.
 */
public class SmsReceiver extends BroadcastReceiver {
    private static final String LOG_TAG = "EasyStartText+";

    @Override
    public void onReceive(Context context, Intent intent) {
        SmsMessage[] messages = Telephony.Sms.Intents.getMessagesFromIntent(intent);
        // A missing or empty message array, or a null first part, ends handling with nothing
        // routed.
        if (messages == null || messages.length == 0 || messages[0] == null) return;
        StringBuilder body = new StringBuilder();
        // A long SMS arrives in several parts. They are joined in array order so the prefix checks
        // below see the whole body.
        for (SmsMessage message : messages) body.append(message.getMessageBody());
        String smsBody = body.toString();
        String sender = messages[0].getOriginatingAddress();

        // Ищем автомобиль, номер модуля которого совпадает с отправителем
        DatBaz dbHelper = new DatBaz(context);
        // Rows are scanned in cursor order and the first match wins, so two vehicles with the same
        // module number resolve to the first row returned.
        SQLiteDatabase database = dbHelper.getWritableDatabase();
        Cursor cursor = database.query("personal_settings", null, null, null, null, null, null);
        String id = null, title = null, phone = null;
        while (cursor.moveToNext()) {
            String rowPhone = cursor.getString(cursor.getColumnIndex("easy_start_text_phone"));
            if (rowPhone == null || rowPhone.isEmpty()) continue;
            // Российский номер 8XXXXXXXXXX может прийти от сети и как +7XXXXXXXXXX
            String international = rowPhone.length() == 11 && rowPhone.startsWith("8") ? "+7" + rowPhone.substring(1) : rowPhone;
            if (PhoneNumberUtils.compare(rowPhone, sender) || PhoneNumberUtils.compare(international, sender)) {
                id = cursor.getString(cursor.getColumnIndex("_ID"));
                title = cursor.getString(cursor.getColumnIndex("title"));
                phone = rowPhone;
                break;
            }
        }
        // The cursor and database are closed before routing; toSettings opens its own connection.
        cursor.close();
        database.close();
        // A sender that matches no stored row is only logged, and the SMS is ignored.
        if (title == null) {
            Log.d(LOG_TAG, "СМС не от модуля: " + sender);
            return;
        }

        SharedPreferences preferences = context.getSharedPreferences(ActivityQuery.APP_PREFERENCES, Context.MODE_PRIVATE);
        // When the user-phone flag is "1", it is cleared before routing, so only the first MP/ok
        // after it was set goes to the service screen as type 5; any later MP/ok goes to settings.
        if (smsBody.startsWith("MP/ok")) {
            if ("1".equals(preferences.getString(ActivityQuery.APP_PREFERENCES_USER_PHONE, ""))) {
                preferences.edit().putString(ActivityQuery.APP_PREFERENCES_USER_PHONE, "").apply();
                toQuery(context, title, 5, smsBody);
            } else {
                toSettings(context, id, title, phone, smsBody);
            }
        } else if (smsBody.startsWith("DT/ok")) {
            // A DT/ok that arrives while this flag is not "1" is dropped without being routed
            // anywhere.
            if ("1".equals(preferences.getString(ActivityQuery.APP_PREFERENCES_DEVICE_TIME, ""))) {
                preferences.edit().putString(ActivityQuery.APP_PREFERENCES_DEVICE_TIME, "").apply();
                toQuery(context, title, 4, smsBody);
            }
        } else if (smsBody.startsWith("T1/") || smsBody.startsWith("T2/") || smsBody.startsWith("T3/")) {
            // The prefix checks come before the "Error" check, so a T1/ reply containing "Error"
            // still goes to the timer list.
            if (!tellInFront(context, LocalContext.SCREEN_TIMER_LIST, ActivityTimerList.BROADCAST_ACTION, title, phone,
                    ActivityTimerList.PARAM_SMS_BODY, smsBody)) {
                open(context, ActivityTimerList.class, "position", title);
            }
        } else if (smsBody.contains("Error")) {
            // The vehicle's title serves as its position: "0" marks heater 1 and every other title
            // marks heater 2.
            LocalContext lContext = LocalContext.getInstance(context.getApplicationContext());
            if ("0".equals(title)) lContext.setHeater1State("err");
            else lContext.setHeater2State("err");
            if (!tellInFront(context, LocalContext.SCREEN_HOME_PAGE, ActivityHomePage.BROADCAST_ACTION, title, phone,
                    ActivityHomePage.PARAM_STATUS, smsBody)) {
                open(context, ActivityHomePage.class, "position", title);
            }
        } else {
            // The checks run in order and the first match wins. A body containing "T=" is type 0
            // whatever it starts with, so an "AF/" body with "T=" is type 0. An unmatched body,
            // such as a balance text, keeps type 2.
            int queryType = 2;
            if (smsBody.contains("T=")) queryType = 0;
            else if (smsBody.startsWith("T/ok")) queryType = 1;
            else if (smsBody.startsWith("AF/")) queryType = 3;
            else if (new CellLocation(smsBody).isCorrect()) queryType = 6;
            toQuery(context, title, queryType, smsBody);
        }
    }

    private boolean isInFront(Context context, int screen) {
        return LocalContext.getInstance(context.getApplicationContext()).getCurrentScreen() == screen;
    }

    /**
     * Sends the screen's broadcast when that screen is in front; false when it isn't. The screens
     * name the vehicle's extras alike: title and phone.
     */
    private boolean tellInFront(Context context, int screen, String action, String title, String phone,
                                String bodyExtra, String smsBody) {
        if (!isInFront(context, screen)) return false;
        Intent broadcast = new Intent(action);
        // Every target screen gets the title and phone under ActivitySettings' extra names; only
        // the body's extra name varies.
        broadcast.putExtra(ActivitySettings.PARAM_TITLE, title);
        broadcast.putExtra(ActivitySettings.PARAM_USER_PHONE, phone);
        broadcast.putExtra(bodyExtra, smsBody);
        context.sendBroadcast(broadcast);
        return true;
    }

    /**
     * When settings is not in front, the row's status is set to "setupUserPhone" before the screen
     * starts, with the title passed as firstSelectedPosition.
     */
    private void toSettings(Context context, String id, String title, String phone, String smsBody) {
        if (!tellInFront(context, LocalContext.SCREEN_SETTINGS, ActivitySettings.BROADCAST_ACTION, title, phone,
                ActivitySettings.PARAM_STATUS, smsBody)) {
            SQLiteDatabase database = new DatBaz(context).getWritableDatabase();
            ContentValues cv = new ContentValues();
            cv.put("status", "setupUserPhone");
            database.update("personal_settings", cv, "_ID = ?", new String[]{id});
            database.close();
            open(context, ActivitySettings.class, "firstSelectedPosition", title);
        }
    }

    /**
     * The broadcast and the launch carry the same three values under different extra names. The
     * query type is sent as a string in both.
     */
    private void toQuery(Context context, String title, int queryType, String smsBody) {
        if (isInFront(context, LocalContext.SCREEN_QUERY)) {
            Intent broadcast = new Intent(ActivityQuery.BROADCAST_ACTION);
            broadcast.putExtra(ActivityQuery.PARAM_TITLE, title);
            broadcast.putExtra(ActivityQuery.PARAM_QUERY_TYPE, "" + queryType);
            broadcast.putExtra(ActivityQuery.PARAM_SMS_BODY, smsBody);
            context.sendBroadcast(broadcast);
        } else {
            Intent intent = new Intent(context, ActivityQuery.class);
            // A receiver's context is not an activity, so starting one from it needs
            // FLAG_ACTIVITY_NEW_TASK.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("autoPosition", title);
            intent.putExtra("queryPosition", "" + queryType);
            intent.putExtra("smsBody", smsBody);
            context.startActivity(intent);
        }
    }

    /**
     * The extra's key depends on the screen: "position" for the home page and timer list,
     * "firstSelectedPosition" for settings.
     */
    private void open(Context context, Class<?> screen, String extra, String title) {
        Intent intent = new Intent(context, screen);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(extra, title);
        context.startActivity(intent);
    }
}

/*
 * Keeps one process-wide LocalContext that holds which screen is shown and whether SMS permission
 * was granted, plus heater state and time strings stored in SharedPreferences. The screen and SMS
 * values live only in memory and start at -1 and false. The heater values are read from and
 * written to the "mysettings" file on every call.
 */
package ru.solnovik.easystarttext.service;

import android.content.Context;
import android.content.SharedPreferences;

// Копилка для всяких важных переменных и разных настроек
public class LocalContext {

    public static final int SCREEN_SETTINGS = 1;
    public static final int SCREEN_QUERY = 2;
    public static final int SCREEN_HOME_PAGE = 3;
    public static final int SCREEN_TIMER_LIST = 4;

    /**
     * -1 means no screen has been set yet; the SCREEN_ constants use 1 to 4.
     */
    private int currentScreen = -1;
    private boolean grantedSMS = false;
    private boolean developeMode = false;

    private static LocalContext instance;   // для синглтона

    public final static String APP_PREFERENCES = "mysettings";              // Для сохранения настроек приложения
    public final static String APP_PREFERENCES_HEATER1_STATE = "heater1state";
    public final static String APP_PREFERENCES_HEATER2_STATE = "heater2time";
    public final static String APP_PREFERENCES_HEATER1_TIME = "heater1time";
    public final static String APP_PREFERENCES_HEATER2_TIME = "heater2state";
    private SharedPreferences sPref;                                        // Настройки для сохранения

    /**
     * The first check skips locking once the instance exists. The second check, inside the lock,
     * stops two threads that both saw null from creating two instances. The context is used only
     * on the first call.
     */
    public static LocalContext getInstance(Context context) {
        if(instance != null)
            return instance;
        synchronized (LocalContext.class) {
            if(instance != null)
                return instance;
            instance = new LocalContext(context);
            return instance;
        }
    }

    private LocalContext(Context context) {
        // MODE_PRIVATE makes the file readable only by this app.
        sPref = context.getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
    }

    public void setCurrentScreen(int currentScreen) { this.currentScreen = currentScreen; }
    public int getCurrentScreen() { return currentScreen; }
    public boolean smsIsGranted() { return grantedSMS; }
    public void setSmsGranted(boolean granted) { grantedSMS = granted; }
    public boolean isDevelopeMode() { return developeMode; }

    public String getHeater1State() {
        // Returns an empty string when the key has never been saved.
        return sPref.getString(APP_PREFERENCES_HEATER1_STATE, "");
    }
    public String getHeater2State() {
        return sPref.getString(APP_PREFERENCES_HEATER2_STATE, "");
    }
    public String getHeater1Time() {
        return sPref.getString(APP_PREFERENCES_HEATER1_TIME, "");
    }
    public String getHeater2Time() {
        return sPref.getString(APP_PREFERENCES_HEATER2_TIME, "");
    }

    public void setHeater1State(String status) {
        // commit writes to disk synchronously before returning, and its boolean result is ignored
        // here.
        SharedPreferences.Editor editor = sPref.edit();
        editor.putString(APP_PREFERENCES_HEATER1_STATE, status);
        editor.commit();
    }
    public void setHeater2State(String status) {
        SharedPreferences.Editor editor = sPref.edit();
        editor.putString(APP_PREFERENCES_HEATER2_STATE, status);
        editor.commit();
    }
    public void setHeater1Time(String status) {
        SharedPreferences.Editor editor = sPref.edit();
        editor.putString(APP_PREFERENCES_HEATER1_TIME, status);
        editor.commit();
    }
    public void setHeater2Time(String status) {
        SharedPreferences.Editor editor = sPref.edit();
        editor.putString(APP_PREFERENCES_HEATER2_TIME, status);
        editor.commit();
    }
}

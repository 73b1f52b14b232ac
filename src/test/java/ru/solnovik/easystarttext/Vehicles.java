package ru.solnovik.easystarttext;

import android.app.Activity;
import android.app.Dialog;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import ru.solnovik.easystarttext.phone.GsmModule;
import ru.solnovik.easystarttext.phone.Phone;
import ru.solnovik.easystarttext.view.activity.ActivitySettings;

import static org.robolectric.Shadows.shadowOf;

/** What a user does on the app's screens, and vehicles set up through them. */
public class Vehicles {

    /** A fresh install with SMS allowed: the settings screen the start opens. */
    public static ActivitySettings freshInstall() throws Exception {
        Phone.install();
        Phone.grantSms();
        return (ActivitySettings) Phone.launch();
    }

    /** Taps the view of the screen that shows the given word. */
    public static void tap(Activity activity, String word) {
        tap(activity.getWindow().getDecorView(), word);
    }

    /** Taps the view of the dialog in front that shows the given word. */
    public static void tapDialog(String word) {
        tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), word);
    }

    private static void tap(View root, String word) {
        View view = find(root, word);
        if (view == null) throw new AssertionError("no \"" + word + "\" shown");
        while (!view.hasOnClickListeners() && view.getParent() instanceof View) view = (View) view.getParent();
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View find(View view, String word) {
        if (view instanceof TextView && word.equals(((TextView) view).getText().toString())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), word);
                if (found != null) return found;
            }
        }
        return null;
    }

    public static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Turns a wheel to a value, as a user's scroll does. */
    public static void turn(NumberPicker picker, int value) {
        int old = picker.getValue();
        picker.setValue(value);
        if (shadowOf(picker).getOnValueChangeListener() != null) {
            shadowOf(picker).getOnValueChangeListener().onValueChange(picker, old, value);
        }
    }

    public static void pickHeater(Activity settings, String heaterType) {
        settings.findViewById(R.id.heater_piker).findViewById(
                HeaterPiker.HYDRONIC.equals(heaterType) ? R.id.button_hydronic : R.id.button_airtronic).performClick();
    }

    /** The words of the dialog in front, one a line; null when none is showing. */
    public static String dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == null || !dialog.isShowing() ? null : Phone.show(dialog.getWindow().getDecorView());
    }

    /** A column of the vehicle's personal_settings row (_ID 1 or 2). */
    public static String setting(int id, String column) {
        SQLiteDatabase database = new DatBaz(RuntimeEnvironment.getApplication()).getReadableDatabase();
        try (Cursor cursor = database.query("personal_settings", new String[]{column}, "_ID = ?",
                new String[]{"" + id}, null, null, null)) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            database.close();
        }
    }

    /** How many timers of the table belong to the vehicle with the title. */
    public static int timers(String table, String title) {
        SQLiteDatabase database = new DatBaz(RuntimeEnvironment.getApplication()).getReadableDatabase();
        try (Cursor cursor = database.query(table, null, "title || '' = ?", new String[]{title}, null, null, null)) {
            return cursor.getCount();
        } finally {
            database.close();
        }
    }

    /** Fills in the registration of an ESTp module and taps "send number". */
    public static void sendNumber(ActivitySettings settings, String name, String heaterType,
                                  String modulePhone, String ownerPhone) {
        type(settings, R.id.auto_name, name);
        pickHeater(settings, heaterType);
        type(settings, R.id.easy_start_text_phone, modulePhone);
        type(settings, R.id.phone_number, ownerPhone);
        tap(settings, "Отправить номер");
    }

    /** Registers the owner's phone with the module and returns the module, which has answered. */
    public static GsmModule register(ActivitySettings settings, String name, String heaterType,
                                     String modulePhone, String ownerPhone) {
        sendNumber(settings, name, heaterType, modulePhone, ownerPhone);
        GsmModule module = new GsmModule(RuntimeEnvironment.getApplication(), modulePhone);
        module.answer();
        return module;
    }

    /**
     * Registers an ESTp module for the vehicle at the settings' position and sets its clock; the
     * app then opens the home page, unless both vehicles are set up.
     */
    public static GsmModule registerESTp(ActivitySettings settings, String name, String heaterType,
                                         String modulePhone, String ownerPhone) {
        GsmModule module = register(settings, name, heaterType, modulePhone, ownerPhone);
        tap(settings, "Установить время");
        module.answer();
        return module;
    }

    /** Opens Settings through the menu of the screen, with the vehicle picker on vehicle 2. */
    public static ActivitySettings secondVehicleSettings(Activity screen) {
        screen.findViewById(R.id.back_press).performClick();
        tap(Phone.next(), "Настройки");
        ActivitySettings settings = (ActivitySettings) Phone.next();
        ((Spinner) settings.findViewById(R.id.auto_picker_spinner)).setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        return settings;
    }

    /** Saves an EST module for the vehicle at the settings' position. */
    public static GsmModule saveEST(ActivitySettings settings, String name, String modulePhone) {
        settings.findViewById(R.id.device_piker).findViewById(R.id.button_airtronic).performClick();
        type(settings, R.id.auto_name, name);
        type(settings, R.id.easy_start_text_phone, modulePhone);
        tap(settings, "Сохранить");
        return new GsmModule(RuntimeEnvironment.getApplication(), modulePhone);
    }
}

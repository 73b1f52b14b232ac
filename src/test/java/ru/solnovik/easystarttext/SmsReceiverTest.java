/*
 * Tests how an SMS arriving from a module is routed. Setup writes two vehicle rows directly: title
 * 0 is an ESTp in registration, stored with the 8-prefixed number, and title 1 is an EST in
 * on_est. GsmModule.deliver presents a message from its number, and the expected screen and extras
 * depend on the sender, on the body pattern, and on one-shot flags in the "mysettings"
 * preferences. When LocalContext names a current screen, the reply is broadcast to that screen
 * instead of starting an activity. Senders in "+7" and "8" form both match the stored 8-form
 * number.
 */
package ru.solnovik.easystarttext;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import ru.solnovik.easystarttext.phone.GsmModule;
import ru.solnovik.easystarttext.phone.Phone;
import ru.solnovik.easystarttext.service.LocalContext;
import ru.solnovik.easystarttext.view.activity.ActivityHomePage;
import ru.solnovik.easystarttext.view.activity.ActivityQuery;
import ru.solnovik.easystarttext.view.activity.ActivitySettings;
import ru.solnovik.easystarttext.view.activity.ActivityTimerList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SmsReceiverTest {
    /**
     * The application context shared by the database, the preferences, LocalContext and the intent
     * shadows.
     */
    private Application app;
    /**
     * Sends as the first vehicle's module, using "+7" form, while row 1 stores the 8 form.
     */
    private GsmModule first;
    /**
     * Sends as the second vehicle's module, whose number is stored in the same form.
     */
    private GsmModule second;

    @Before
    public void twoVehicles() throws Exception {
        Phone.install();
        app = RuntimeEnvironment.getApplication();
        SQLiteDatabase database = new DatBaz(app).getWritableDatabase();
        ContentValues cv = new ContentValues();
        // The same ContentValues is reused; put replaces each key, so the second update writes all
        // four columns again with the second vehicle's values. The title is stored as an int but
        // comes back in the extras as the string "0" or "1".
        cv.put("title", 0);
        cv.put("easy_start_text_phone", "89001112233");
        cv.put("device_type", "ESTp");
        cv.put("status", "registration");
        // update changes nothing if the row is missing, so rows _ID 1 and 2 must already exist
        // when DatBaz creates the table.
        database.update("personal_settings", cv, "_ID = 1", null);
        cv.put("title", 1);
        cv.put("easy_start_text_phone", "+79005556677");
        cv.put("device_type", "EST");
        cv.put("status", "on_est");
        database.update("personal_settings", cv, "_ID = 2", null);
        database.close();
        first = new GsmModule(app, "+79001112233");
        second = new GsmModule(app, "+79005556677");
    }

    private Intent opened() {
        // getNextStartedActivity removes the intent it returns, so each call checks only
        // activities started since the previous call, and gives null when there are none.
        return shadowOf(app).getNextStartedActivity();
    }

    private Intent broadcast() {
        // The shadow keeps every broadcast, so the latest one is the last element; calling this
        // before any broadcast throws.
        List<Intent> intents = shadowOf(app).getBroadcastIntents();
        return intents.get(intents.size() - 1);
    }

    private void inFront(int screen) {
        // The current screen held by the LocalContext singleton decides between broadcasting to
        // that screen and starting an activity.
        LocalContext.getInstance(app).setCurrentScreen(screen);
    }

    @Test
    public void opensTheScreenOfEachReplyKind() {
        // A sender that matches no stored module number opens nothing.
        new GsmModule(app, "+70000000000").deliver("MP/ok/89004445566");
        assertNull(opened());

        first.deliver("MP/ok/89004445566");
        Intent intent = opened();
        assertEquals(ActivitySettings.class.getName(), intent.getComponent().getClassName());
        // With no query flag set, a registration reply opens the settings of the matching vehicle
        // at position "0" and advances row 1 to setupUserPhone.
        assertEquals("0", intent.getStringExtra("firstSelectedPosition"));
        assertEquals("setupUserPhone", Vehicles.setting(1, "status"));

        // The queryUserPhone flag sends the same reply to the query screen at position 5, and is
        // cleared to "" once used.
        app.getSharedPreferences("mysettings", 0).edit().putString("queryUserPhone", "1").commit();
        first.deliver("MP/ok/89004445566");
        intent = opened();
        assertEquals(ActivityQuery.class.getName(), intent.getComponent().getClassName());
        assertEquals("5", intent.getStringExtra("queryPosition"));
        assertEquals("0", intent.getStringExtra("autoPosition"));
        assertEquals("MP/ok/89004445566", intent.getStringExtra("smsBody"));
        assertEquals("", app.getSharedPreferences("mysettings", 0).getString("queryUserPhone", null));

        // A clock reply opens nothing on its own; only with queryDeviceTime set does it open the
        // query screen at position 4.
        first.deliver("DT/ok/WE/07.30");
        assertNull(opened());
        app.getSharedPreferences("mysettings", 0).edit().putString("queryDeviceTime", "1").commit();
        first.deliver("DT/ok/WE/07.30");
        assertEquals("4", opened().getStringExtra("queryPosition"));

        first.deliver("T2/off");
        intent = opened();
        assertEquals(ActivityTimerList.class.getName(), intent.getComponent().getClassName());
        assertEquals("0", intent.getStringExtra("position"));
        // Timer replies open the timer list for the sender's vehicle whatever the timer number,
        // and the 8-form sender matches row 1 as well.
        new GsmModule(app, "89001112233").deliver("T1/off");
        assertEquals("0", opened().getStringExtra("position"));

        second.deliver("Error 12");
        intent = opened();
        assertEquals(ActivityHomePage.class.getName(), intent.getComponent().getClassName());
        assertEquals("1", intent.getStringExtra("position"));
        // An error from the second module marks heater 2 as "err" and leaves heater 1's state
        // empty.
        assertEquals("err", LocalContext.getInstance(app).getHeater2State());
        assertEquals("", LocalContext.getInstance(app).getHeater1State());

        // Each pair maps a reply body to its expected queryPosition. For example,
        // "T/ok/on,off,off" gives 1 and "AF/ok/12,34" gives 3, while cell data with LAC and CID
        // gives 6 but "MCC=250 MNC=1" alone gives 2, the same as a balance reply. The body is
        // passed as the assertion message, so a failure names its row.
        String[][] queries = {{"OFF\nT=-5\nV=12.6", "0"}, {"T/ok/on,off,off", "1"}, {"Баланс: 150.00 р.", "2"},
                {"AF/ok/12,34", "3"}, {"MCC=250 MNC=1 LAC=1A2B CID=3C4D", "6"}, {"MCC=250 MNC=1", "2"}};
        for (String[] query : queries) {
            first.deliver(query[0]);
            intent = opened();
            assertEquals(ActivityQuery.class.getName(), intent.getComponent().getClassName());
            assertEquals(query[0], query[1], intent.getStringExtra("queryPosition"));
            assertEquals(query[0], intent.getStringExtra("smsBody"));
        }
    }

    @Test
    public void tellsTheScreenInFront() {
        inFront(LocalContext.SCREEN_SETTINGS);
        first.deliver("MP/ok/89004445566");
        assertNull(opened());
        Intent intent = broadcast();
        assertEquals(ActivitySettings.BROADCAST_ACTION, intent.getAction());
        // With settings in front, the broadcast carries the vehicle title, the user phone as
        // stored in row 1 rather than the sender's form, and the whole body as the status.
        assertEquals("0", intent.getStringExtra(ActivitySettings.PARAM_TITLE));
        assertEquals("89001112233", intent.getStringExtra(ActivitySettings.PARAM_USER_PHONE));
        assertEquals("MP/ok/89004445566", intent.getStringExtra(ActivitySettings.PARAM_STATUS));

        inFront(LocalContext.SCREEN_TIMER_LIST);
        first.deliver("T1/on/MO/07.30/20/*");
        assertEquals(ActivityTimerList.BROADCAST_ACTION, broadcast().getAction());
        assertEquals("T1/on/MO/07.30/20/*", broadcast().getStringExtra(ActivityTimerList.PARAM_SMS_BODY));

        inFront(LocalContext.SCREEN_HOME_PAGE);
        second.deliver("Error 12");
        assertEquals(ActivityHomePage.BROADCAST_ACTION, broadcast().getAction());
        assertEquals("1", broadcast().getStringExtra(ActivityHomePage.PARAM_TITLE));
        assertEquals("Error 12", broadcast().getStringExtra(ActivityHomePage.PARAM_STATUS));

        inFront(LocalContext.SCREEN_QUERY);
        second.deliver("AF/ok/12");
        assertEquals(ActivityQuery.BROADCAST_ACTION, broadcast().getAction());
        assertEquals("1", broadcast().getStringExtra(ActivityQuery.PARAM_TITLE));
        // The query type for an AF reply is "3", the same code the AF reply got as queryPosition
        // when no screen was in front.
        assertEquals("3", broadcast().getStringExtra(ActivityQuery.PARAM_QUERY_TYPE));
        // None of the four deliveries made while a screen was in front started an activity.
        assertNull(opened());
    }
}

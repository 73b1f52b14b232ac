/*
 * Robolectric tests that drive the home page the way a user does. They register a vehicle through
 * the shared Vehicles helpers, tap start and stop, and check the SMS sent, the start button's
 * drawable, the heater state held by LocalContext and the fragment shown. Tests that need replies
 * create a GsmModule for the module's number and read what it answered. Other tests write stored
 * state directly, either in LocalContext or in timer_hydronic rows, then build a fresh activity to
 * check how the page reads that state on creation.
 */
package ru.solnovik.easystarttext;

import android.app.Application;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.solnovik.easystarttext.phone.GsmModule;
import ru.solnovik.easystarttext.phone.Phone;
import ru.solnovik.easystarttext.service.LocalContext;
import ru.solnovik.easystarttext.view.activity.ActivityHomePage;
import ru.solnovik.easystarttext.view.activity.ActivityMenu;
import ru.solnovik.easystarttext.view.activity.ActivitySettings;
import ru.solnovik.easystarttext.view.fragment.FragmentHomePageAirtronic;
import ru.solnovik.easystarttext.view.fragment.FragmentHomePageEST;
import ru.solnovik.easystarttext.view.fragment.FragmentHomePageHydronic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.solnovik.easystarttext.Vehicles.*;

@RunWith(RobolectricTestRunner.class)
public class HomePageTest {

    /**
     * Uses the resource id the start button's background was created from. icon_hydronic_piked
     * means running; heater_controller_start_selector means idle.
     */
    private static int startButton(ActivityHomePage home) {
        return shadowOf(home.findViewById(R.id.button_start).getBackground()).getCreatedFromResId();
    }

    private static String sent() {
        // Only the last sent message is kept, so call this right after the tap under test.
        return shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText();
    }

    private static LocalContext state() {
        return LocalContext.getInstance(RuntimeEnvironment.getApplication());
    }

    private static ActivityHomePage homeWithLiquidHeater() throws Exception {
        // Registers the first vehicle, at position 0, with a liquid heater; the registration ends
        // on the home page that Phone.next() returns.
        registerESTp(freshInstall(), "Нива", HeaterPiker.HYDRONIC, "+79001112233", "89004445566");
        return (ActivityHomePage) Phone.next();
    }

    @Test
    public void startsHeaterFromRecreatedHomePage() throws Exception {
        homeWithLiquidHeater();
        // recreate() destroys and rebuilds the page, so start must still work and send "20*" with
        // the default settings.
        ActivityHomePage home = Robolectric.buildActivity(ActivityHomePage.class).setup().recreate().get();
        tap(home, "Пуск");
        assertEquals("on", state().getHeater1State());
        assertEquals("20*", sent());
    }

    @Test
    public void startsAndStopsLiquidHeater() throws Exception {
        ActivityHomePage home = homeWithLiquidHeater();
        GsmModule module = new GsmModule(RuntimeEnvironment.getApplication(), "+79001112233");
        assertTrue(home.getFragmentManager().findFragmentById(R.id.fragment) instanceof FragmentHomePageHydronic);
        // After turning the run-time picker to 15 and choosing work type 1, start is expected to
        // send "25#" and to store an end time about 25 minutes ahead.
        turn((NumberPicker) home.findViewById(R.id.work_time_piker), 15);
        ((Spinner) home.findViewById(R.id.work_type_heater)).setSelection(1);
        // Idling the main looper lets the spinner's selection listener run before the vehicle
        // image is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.drawable.auto_hydronic_0_1, shadowOf(((ImageView) home.findViewById(R.id.auto_image)).getDrawable()).getCreatedFromResId());

        tap(home, "Пуск");
        assertEquals("25#", module.answer()[0]);
        assertTrue(module.heaterOn);
        assertEquals(R.drawable.icon_hydronic_piked, startButton(home));
        assertEquals("on", state().getHeater1State());
        long end = Long.parseLong(state().getHeater1Time());
        // 25 * 60 * 1000 = 1 500 000 ms. The one-minute tolerance covers the time between the tap
        // and this check.
        assertTrue(Math.abs(end - System.currentTimeMillis() - 25 * 60 * 1000) < 60 * 1000);

        tap(home, "Стоп");
        assertEquals("00#", module.answer()[0]);
        assertFalse(module.heaterOn);
        assertEquals(R.drawable.heater_controller_start_selector, startButton(home));
        assertEquals("off", state().getHeater1State());
    }

    @Test
    public void startsAirHeaterAtItsLevel() throws Exception {
        // With the air heater, temperature picker value 2 gives "3*", and stop sends "00*", not
        // the "00#" sent above.
        registerESTp(freshInstall(), "Нива", HeaterPiker.AIRTRONIC, "+79001112233", "89004445566");
        ActivityHomePage home = (ActivityHomePage) Phone.next();
        assertTrue(home.getFragmentManager().findFragmentById(R.id.fragment) instanceof FragmentHomePageAirtronic);
        turn((NumberPicker) home.findViewById(R.id.temperature_picker), 2);
        tap(home, "Пуск");
        assertEquals("3*", sent());
        assertEquals(R.drawable.icon_hydronic_piked, startButton(home));
        tap(home, "Стоп");
        assertEquals("00*", sent());
        assertEquals("off", state().getHeater1State());
    }

    @Test
    public void startsEstAtItsTemperature() throws Exception {
        saveEST(freshInstall(), "Газель", "+79005556677");
        ActivityHomePage home = (ActivityHomePage) Phone.next();
        assertTrue(home.getFragmentManager().findFragmentById(R.id.fragment) instanceof FragmentHomePageEST);
        // For an EST vehicle, temperature picker value 10 gives "20*".
        turn((NumberPicker) home.findViewById(R.id.temperature_picker), 10);
        tap(home, "Пуск");
        assertEquals("20*", sent());
        assertEquals("on", state().getHeater1State());
        tap(home, "Стоп");
        assertEquals("00*", sent());
    }

    @Test
    public void showsModuleError() throws Exception {
        ActivityHomePage home = homeWithLiquidHeater();
        GsmModule module = new GsmModule(RuntimeEnvironment.getApplication(), "+79001112233");
        // With a fault queued, the module's second answer is "Error 12". The heater stays off, the
        // error label shows and the button stays idle.
        module.faults.add("12");
        tap(home, "Пуск");
        assertEquals("Error 12", module.answer()[1]);
        assertFalse(module.heaterOn);
        assertEquals(View.VISIBLE, home.findViewById(R.id.error_in_heater).getVisibility());
        assertEquals(R.drawable.heater_controller_start_selector, startButton(home));
        assertEquals("off", state().getHeater1State());
    }

    @Test
    public void keepsEachVehiclesStateApart() throws Exception {
        ActivityHomePage home = homeWithLiquidHeater();
        // Adds an EST vehicle as the second entry from the settings screen, then goes back through
        // the menu to the home page.
        ActivitySettings settings = secondVehicleSettings(home);
        saveEST(settings, "Газель", "+79005556677");
        settings.findViewById(R.id.back_press).performClick();
        ActivityMenu menu = (ActivityMenu) Phone.next();
        tap(menu, "Главная");
        home = (ActivityHomePage) Phone.next();

        tap(home, "Пуск");
        assertEquals("on", state().getHeater1State());
        Spinner vehicles = home.findViewById(R.id.auto_picker_spinner);
        // The second vehicle's button starts idle while heater 1 runs. Its SMS goes to its own
        // number and its state is kept in heater 2. Switching back to position 0 shows heater 1
        // still running.
        vehicles.setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(home.getFragmentManager().findFragmentById(R.id.fragment) instanceof FragmentHomePageEST);
        assertEquals(R.drawable.auto_hydronic_0_1, shadowOf(((ImageView) home.findViewById(R.id.auto_image)).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.heater_controller_start_selector, startButton(home));
        tap(home, "Пуск");
        assertEquals("+79005556677", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
        assertEquals("on", state().getHeater2State());

        tap(home, "Стоп");
        assertEquals("off", state().getHeater2State());
        vehicles.setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(home.getFragmentManager().findFragmentById(R.id.fragment) instanceof FragmentHomePageHydronic);
        assertEquals(R.drawable.icon_hydronic_piked, startButton(home));
    }

    @Test
    public void marksTimersAndShowsRunningTimerWindow() throws Exception {
        homeWithLiquidHeater();
        SQLiteDatabase database = new DatBaz(RuntimeEnvironment.getApplication()).getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("status", "on");
        cv.put("days", "MO,TU,WE,TH,FR,SA,SU");
        cv.put("start_time", "07.30");
        cv.put("work_time", "30");
        cv.put("work_type", "0");
        cv.put("on_time", "" + System.currentTimeMillis());
        // start_times holds "|"-separated epoch millis, one a minute ago and one a day ahead. With
        // status "on", only marker t2 of "Таймер 2" shows and the button reads as running.
        cv.put("start_times", (System.currentTimeMillis() - 60000) + "|" + (System.currentTimeMillis() + 86400000));
        database.update("timer_hydronic", cv, "timer_name = ?", new String[]{"Таймер 2"});
        database.close();

        // The page is built after the database update, so it reads the timer row on creation.
        ActivityHomePage home = Robolectric.buildActivity(ActivityHomePage.class).setup().get();
        assertEquals(View.INVISIBLE, home.findViewById(R.id.t1).getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.t2).getVisibility());
        assertEquals(View.INVISIBLE, home.findViewById(R.id.t3).getVisibility());
        assertEquals(R.drawable.icon_hydronic_piked, startButton(home));
    }

    @Test
    public void controlButtonFollowsStoredState() throws Exception {
        homeWithLiquidHeater();
        Application app = RuntimeEnvironment.getApplication();
        long now = System.currentTimeMillis();
        // Each case sets the stored state and end time, then builds a new page. "on" with an end
        // ten minutes ahead stays running. "on" past its end shows idle and is rewritten to "off".
        // "err" shows the error label and becomes "off". "off" stays off.
        Object[][] cases = {
                // state, stored time, button, error label, state after
                {"on", now + 600000, R.drawable.icon_hydronic_piked, View.GONE, "on"},
                {"on", now - 1000, R.drawable.heater_controller_start_selector, View.GONE, "off"},
                {"err", now, R.drawable.heater_controller_start_selector, View.VISIBLE, "off"},
                {"off", now, R.drawable.heater_controller_start_selector, View.GONE, "off"},
        };
        for (Object[] c : cases) {
            state().setHeater1State((String) c[0]);
            state().setHeater1Time("" + c[1]);
            ActivityHomePage home = Robolectric.buildActivity(ActivityHomePage.class).setup().get();
            // The message joins state and time so that a failure names its case.
            assertEquals(c[0] + " " + c[1], c[2], startButton(home));
            assertEquals(c[0] + " " + c[1], c[3], home.findViewById(R.id.error_in_heater).getVisibility());
            assertEquals(c[4], state().getHeater1State());
        }
    }
}

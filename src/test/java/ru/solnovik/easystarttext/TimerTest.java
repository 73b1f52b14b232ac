/*
 * Tests timers from the timer list through the timer settings and day picker screens, the SMS
 * exchanges that switch a timer on and off with the module's confirmation, and the computed next
 * run times. The helpers register an ESTp vehicle and then open its timer list through Phone
 * navigation. State is read back through TimerListPack, keyed by the vehicle's title and heater
 * type, and the heater type selects the timer table. A timer can only be switched once its days
 * are set, and switching waits for the module's reply before the stored status changes.
 */
package ru.solnovik.easystarttext;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.telephony.SmsManager;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.List;

import ru.solnovik.easystarttext.phone.GsmModule;
import ru.solnovik.easystarttext.phone.Phone;
import ru.solnovik.easystarttext.view.activity.ActivityDayPicker;
import ru.solnovik.easystarttext.view.activity.ActivitySettings;
import ru.solnovik.easystarttext.view.activity.ActivityTimerList;
import ru.solnovik.easystarttext.view.activity.ActivityTimerSettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.solnovik.easystarttext.Vehicles.*;

@RunWith(RobolectricTestRunner.class)
public class TimerTest {

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** A vehicle set up through the app, and its timer list opened from the menu. */
    private static ActivityTimerList timerList(String heaterType) throws Exception {
        registerESTp(freshInstall(), "Нива", heaterType, "+79001112233", "89004445566");
        // Going back from the screen shown after registration leads to the screen whose "Таймеры"
        // item opens the list.
        Phone.next().findViewById(R.id.back_press).performClick();
        tap(Phone.next(), "Таймеры");
        return (ActivityTimerList) Phone.next();
    }

    private static void pickDays(ListView list, int... positions) {
        // A null view is passed, with the position also used as the id. Each click toggles that
        // row, as the day picker test shows when a preselected day is clicked again.
        for (int position : positions) list.performItemClick(null, position, position);
    }

    /** Timer 1 set up from the list: 07:30 on Monday and Wednesday, 20 minutes. */
    private static ActivityTimerList setUpFirstTimer(ActivityTimerList list) {
        tap(list, "Таймер 1");
        ActivityTimerSettings settings = (ActivityTimerSettings) Phone.next();
        turn((NumberPicker) settings.findViewById(R.id.hours_picker), 7);
        turn((NumberPicker) settings.findViewById(R.id.minutes_picker), 30);
        tap(settings, "Дни недели");
        ActivityDayPicker days = (ActivityDayPicker) Phone.next();
        // Positions 0 and 2 are Monday and Wednesday, which the list later shows as "Пн, Ср".
        pickDays((ListView) days.findViewById(R.id.list_view), 0, 2);
        tap(days, "ОК");
        // Finishing the day picker must resume the same settings instance, so the picker values
        // set earlier survive the round trip.
        assertTrue(Phone.back() == settings);
        // A work-time picker value of 10 is what leads to the 20 in the T1 "on" SMS checked in the
        // switch test.
        turn((NumberPicker) settings.findViewById(R.id.work_time_piker), 10);
        tap(settings, "Сохранить");
        return (ActivityTimerList) Phone.back();
    }

    @Test
    public void setsUpTimer() throws Exception {
        ActivityTimerList list = timerList(HeaterPiker.AIRTRONIC);
        assertEquals("Таймер 1", text(list, R.id.timer_name1));
        // A timer with no days set yet cannot be switched.
        assertFalse(list.findViewById(R.id.status_switcher1).isClickable());

        list = setUpFirstTimer(list);
        assertEquals("Таймер 1", text(list, R.id.timer_name1));
        assertEquals("07:30", text(list, R.id.timer_start_time1));
        assertEquals("Пн, Ср", text(list, R.id.timer_days1));
        assertTrue(list.findViewById(R.id.status_switcher1).isClickable());

        tap(list, "Таймер 2");
        ActivityTimerSettings settings = (ActivityTimerSettings) Phone.next();
        tap(settings, "Сохранить");
        list = (ActivityTimerList) Phone.back();
        // Timer 2, saved without choosing any days, stays unswitchable.
        assertFalse(list.findViewById(R.id.status_switcher2).isClickable());
    }

    @Test
    public void switchesTimerOnAndOffWithModulesConfirmation() throws Exception {
        ActivityTimerList list = setUpFirstTimer(timerList(HeaterPiker.HYDRONIC));
        GsmModule module = new GsmModule(RuntimeEnvironment.getApplication(), "+79001112233");

        list.findViewById(R.id.status_switcher1).performClick();
        assertTrue(dialog().contains("Ожидание ответа"));
        // The on SMS lists, in order, the timer id, the state, the days, the start time as HH.MM,
        // the duration and a closing "*". The module's confirmation then marks the timer on, with
        // one start time for each of its two days.
        assertEquals("T1/on/MO,WE/07.30/20/*", module.answer()[0]);
        assertEquals("Таймер T1 успешно включен", ShadowToast.getTextOfLatestToast());
        Timer timer = new TimerListPack(list, settingsOf("0", HeaterPiker.HYDRONIC)).get(0);
        assertTrue(timer.isOn());
        assertEquals(2, timer.getStartTimes().size());
        assertEquals("on", module.timers[0]);

        tap(list, "Таймер 1");
        ActivityTimerSettings settings = (ActivityTimerSettings) Phone.next();
        turn((NumberPicker) settings.findViewById(R.id.hours_picker), 8);
        tap(settings, "Дни недели");
        tap(Phone.next(), "ОК");
        assertTrue(Phone.back() == settings);
        // The hour chosen before opening the day picker is still there after returning from it.
        assertEquals(8, ((NumberPicker) settings.findViewById(R.id.hours_picker)).getValue());
        tap(settings, "Сохранить");
        // Saving edits to a timer that is on asks first, and "Отмена" leaves the list with the
        // timer still on, which is why the next click sends T1/off.
        assertTrue(dialog().contains("Сохранение настроек приведет к отключению старого таймера"));
        tapDialog("Отмена");
        list = (ActivityTimerList) Phone.back();

        list.findViewById(R.id.status_switcher1).performClick();
        assertEquals("T1/off", module.answer()[0]);
        assertEquals("Таймер T1 успешно отключен", ShadowToast.getTextOfLatestToast());
        assertFalse(new TimerListPack(list, settingsOf("0", HeaterPiker.HYDRONIC)).get(0).isOn());

        list.findViewById(R.id.status_switcher1).performClick();
        // The "on" request is consumed without checking it, and then the module reports an error
        // instead, which leaves the status at "off".
        module.answer();
        module.deliver("T1/error");
        assertEquals("Таймер T1 - ошибка в работе", ShadowToast.getTextOfLatestToast());
        assertEquals("off", new TimerListPack(list, settingsOf("0", HeaterPiker.HYDRONIC)).get(0).getStatus());
    }

    /** The settings of the vehicle with the title that TimerListPack reads its timers by. */
    private static PersonalSettings settingsOf(String title, String heaterType) {
        PersonalSettings vehicle = new PersonalSettings();
        vehicle.setTitle(title);
        vehicle.setHeaterType(heaterType);
        return vehicle;
    }

    @Test
    public void dayPickerReturnsPickedDaysInOrder() {
        // The "days" extra preselects Tuesday, and the list always has seven rows.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityDayPicker.class).putExtra("days", "TU");
        ActivityController<ActivityDayPicker> controller = Robolectric.buildActivity(ActivityDayPicker.class, intent).setup();
        ListView list = controller.get().findViewById(R.id.list_view);
        assertEquals(7, list.getAdapter().getCount());
        pickDays(list, 6, 1, 0);
        // Pausing and resuming must keep the picks.
        controller.pause().resume();
        tap(controller.get(), "ОК");
        // Clicking Sunday, then Tuesday, then Monday turns Tuesday off. The reply lists the
        // remaining days in week order, Monday first, not in click order.
        assertEquals("MO,SU", shadowOf(controller.get()).getResultIntent().getStringExtra("reply"));

        controller = Robolectric.buildActivity(ActivityDayPicker.class, intent).setup();
        pickDays((ListView) controller.get().findViewById(R.id.list_view), 1);
        tap(controller.get(), "ОК");
        // Clearing the only preselected day gives an empty string, not a missing extra.
        assertEquals("", shadowOf(controller.get()).getResultIntent().getStringExtra("reply"));
    }

    @Test
    public void savesReplyToTimerOfVehicleItCameFrom() throws Exception {
        registerESTp(freshInstall(), "Нива", HeaterPiker.HYDRONIC, "+79001112233", "89004445566");
        ActivitySettings settings = secondVehicleSettings(Phone.next());
        // The second vehicle gets its own module number and the same user phone.
        GsmModule second = registerESTp(settings, "Газель", HeaterPiker.AIRTRONIC, "+79005556677", "89004445566");
        settings.findViewById(R.id.back_press).performClick();
        tap(Phone.next(), "Таймеры");
        ActivityTimerList list = (ActivityTimerList) Phone.next();

        second.deliver("T1/off");
        // The reply changes only the timer of the vehicle whose module sent it; the first
        // vehicle's timer keeps "disable", the status of a timer never set up.
        assertEquals("disable", new TimerListPack(list, settingsOf("0", HeaterPiker.HYDRONIC)).get(0).getStatus());
        assertEquals("off", new TimerListPack(list, settingsOf("1", HeaterPiker.AIRTRONIC)).get(0).getStatus());
    }

    /** In a locale whose week starts on Sunday. */
    @Test
    @Config(qualifiers = "en-rUS")
    public void startTimesAreEachDaysNextRun() throws Exception {
        // Under en-US the week starts on Sunday, so the test checks that run days do not depend on
        // the locale's first weekday.
        ActivityTimerList list = timerList(HeaterPiker.HYDRONIC);
        String id = new TimerListPack(list, settingsOf("0", HeaterPiker.HYDRONIC)).get(0).getId();
        // Indexed by Calendar.DAY_OF_WEEK minus 1, since SUNDAY is 1.
        String[] shortNames = {"SU", "MO", "TU", "WE", "TH", "FR", "SA"};
        // One start time lies two hours ahead and one two hours behind. Each day list is tried
        // with both, so a run can fall later today or a full week ahead. For example, at Wednesday
        // 10:15 the value "08.15" with "WE" must give next Wednesday at 08:15, while "12.15" gives
        // today at 12:15.
        for (int hoursFromNow : new int[]{2, -2}) {
            Calendar at = Calendar.getInstance();
            at.add(Calendar.HOUR_OF_DAY, hoursFromNow);
            String startTime = String.format("%02d.%02d", at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE));
            for (String days : new String[]{"MO,TU,WE,TH,FR,SA,SU", "WE", "SU"}) {
                SQLiteDatabase database = new DatBaz(list).getWritableDatabase();
                ContentValues cv = new ContentValues();
                cv.put("days", days);
                cv.put("start_time", startTime);
                // The days and start time are written straight into the timer row, bypassing the
                // screens, so saveTimer computes from exactly these values.
                database.update("timer_hydronic", cv, "_ID = ?", new String[]{id});
                database.close();

                // now is taken before saveTimer, so every computed run must be strictly later than
                // a moment that came before the computation.
                long now = System.currentTimeMillis();
                list.saveTimer(id, "on");
                List<Long> startTimes = TimerListPack.getTimer(list, settingsOf("0", HeaterPiker.HYDRONIC), id).getStartTimes();
                // One start time is expected for each listed day.
                assertEquals(days, days.split(",").length, startTimes.size());
                for (Long start : startTimes) {
                    Calendar run = Calendar.getInstance();
                    run.setTimeInMillis(start);
                    String when = days + " " + startTime + ": " + run.getTime();
                    // Each run falls within the next seven days, on one of the listed weekdays, at
                    // exactly the stored hour and minute.
                    assertTrue(when, start > now && start <= now + 7L * 24 * 60 * 60 * 1000);
                    assertTrue(when, days.contains(shortNames[run.get(Calendar.DAY_OF_WEEK) - 1]));
                    assertEquals(when, startTime, String.format("%02d.%02d", run.get(Calendar.HOUR_OF_DAY), run.get(Calendar.MINUTE)));
                }
            }
        }
    }
}

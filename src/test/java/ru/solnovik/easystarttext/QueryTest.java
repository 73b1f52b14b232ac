/*
 * Robolectric tests of the service screen. Each position of the query list sends its command to a
 * GsmModule and shows the formatted reply. A reply that arrives while another screen is in front
 * opens the service screen. A cell-list reply is turned into coordinates by a local
 * GeolocationService and opened in ActivityMap. CellLocation parsing is checked directly, and the
 * private reply formatter is checked through reflection.
 */
package ru.solnovik.easystarttext;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.time.Duration;

import ru.solnovik.easystarttext.phone.GeolocationService;
import ru.solnovik.easystarttext.phone.GsmModule;
import ru.solnovik.easystarttext.phone.Phone;
import ru.solnovik.easystarttext.view.activity.ActivityMap;
import ru.solnovik.easystarttext.view.activity.ActivityQuery;
import ru.solnovik.easystarttext.view.activity.ActivitySettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.solnovik.easystarttext.Vehicles.*;

@RunWith(RobolectricTestRunner.class)
public class QueryTest {

    /**
     * Goes from the home page back to the menu, then taps Сервис.
     */
    private static ActivityQuery serviceScreen() {
        Phone.next().findViewById(R.id.back_press).performClick();
        Activity menu = Phone.next();
        tap(menu, "Сервис");
        return (ActivityQuery) Phone.next();
    }

    /** Asks the module the query at the position of the list and returns its command. */
    private static String ask(ActivityQuery query, GsmModule module, int position) {
        ((Spinner) query.findViewById(R.id.query_type_picker_spinner)).setSelection(position);
        // Idling lets the spinner's selection listener run before the request is tapped.
        shadowOf(Looper.getMainLooper()).idle();
        tap(query, "Запросить");
        // The first answer entry is read as the command the module received. One second of looper
        // time then runs so the reply is on screen before shown() reads it.
        String command = module.answer()[0];
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return command;
    }

    private static String shown(ActivityQuery query) {
        return ((TextView) query.findViewById(R.id.request_view)).getText().toString();
    }

    private static String secondButton(ActivityQuery query) {
        return query.findViewById(R.id.second_button).getVisibility() == View.VISIBLE
                ? ((TextView) query.findViewById(R.id.second_button_text)).getText().toString() : null;
    }

    /**
     * Taps the map button and runs the main looper until the app starts a screen or shows a
     * message, while the background work goes on.
     */
    private static Intent showOnMap(ActivityQuery query) throws InterruptedException {
        ShadowToast.reset();
        tap(query, "Показать на карте");
        // Up to 100 rounds of 50 ms, about five seconds, because the lookup finishes off the main
        // thread. The result is null when only a toast appeared or time ran out.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            // peek leaves the started intent in the queue, so Phone.next() can still take the map
            // screen afterwards.
            Intent intent = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
            if (intent != null || ShadowToast.shownToastCount() > 0) return intent;
            Thread.sleep(50);
        }
        return null;
    }

    @Test
    public void asksEachQueryOfModuleWithTimers() throws Exception {
        GsmModule module = registerESTp(freshInstall(), "Нива", HeaterPiker.HYDRONIC, "+79001112233", "89004445566");
        // Two fault codes and one cell pair are set up before asking, so the fault and location
        // replies are not empty.
        module.faults.add("12");
        module.faults.add("34");
        module.cells.add(new String[]{"1A2B", "3C4D"});
        ActivityQuery query = serviceScreen();

        assertEquals("09*", ask(query, module, 0));
        assertEquals("Отопитель: выключен\nТемпература охлаждающей жидкости, °C: -5\nАккумулятор, В: 12.6", shown(query));
        assertEquals("T?", ask(query, module, 1));
        assertEquals("T/ok/off,off,off", shown(query));
        assertEquals("/59#*", ask(query, module, 2));
        assertEquals("Баланс: 150.00 р.", shown(query));
        assertEquals("AF*", ask(query, module, 3));
        assertEquals("AF/ok/12,34", shown(query));
        assertEquals("Сброс кодов неисправности", secondButton(query));
        // The reset button sends "AF del*" and empties the module's fault list.
        tap(query, "Сброс кодов неисправности");
        assertEquals("AF del*", module.answer()[0]);
        assertTrue(module.faults.isEmpty());
        // The module's day and time are set before DT?, so "WE" is shown as Среда.
        module.day = "WE";
        module.time = "07.30";
        assertEquals("DT?", ask(query, module, 4));
        assertEquals("День недели: Среда\nВремя: 07.30", shown(query));
        assertEquals("Установить время", secondButton(query));
        assertEquals("MP?", ask(query, module, 5));
        assertEquals("89004445566", shown(query));
        assertEquals("Установить номер", secondButton(query));
        // getNextStartedActivity consumes the settings intent; "0" is the first vehicle's
        // position.
        tap(query, "Установить номер");
        Intent settings = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ActivitySettings.class.getName(), settings.getComponent().getClassName());
        assertEquals("0", settings.getStringExtra("firstSelectedPosition"));
        assertEquals("?*", ask(query, module, 6));
        // The cell reply is shown as received; only its map button is extra.
        assertEquals("MCC=250 MNC=1 LAC=1A2B CID=3C4D", shown(query));
        assertEquals("Показать на карте", secondButton(query));
    }

    @Test
    public void asksEachQueryOfEstModule() throws Exception {
        registerESTp(freshInstall(), "Нива", HeaterPiker.AIRTRONIC, "+79001112233", "89004445566");
        // The second vehicle is an EST with balance request "100", which makes its balance command
        // ":59#100*".
        ActivitySettings settings = secondVehicleSettings(Phone.next());
        type(settings, R.id.request_balance, "100");
        GsmModule module = saveEST(settings, "Газель", "+79005556677");
        settings.findViewById(R.id.back_press).performClick();
        tap(Phone.next(), "Сервис");
        ActivityQuery query = (ActivityQuery) Phone.next();
        ((Spinner) query.findViewById(R.id.auto_picker_spinner)).setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        // The EST vehicle's list has three entries, so positions 0 to 2 are status, balance and
        // faults.
        assertEquals(3, ((Spinner) query.findViewById(R.id.query_type_picker_spinner)).getAdapter().getCount());

        assertEquals("?", ask(query, module, 0));
        assertTrue(shown(query).startsWith("Отопитель: выключен\n"));
        assertEquals(":59#100*", ask(query, module, 1));
        assertEquals("Баланс: 150.00 р.", shown(query));
        assertEquals("AF*", ask(query, module, 2));
        // Even an empty fault list, "AF/ok/", offers the reset button.
        assertEquals("AF/ok/", shown(query));
        assertEquals("Сброс кодов неисправности", secondButton(query));
    }

    @Test
    public void opensServiceScreenForReplyToOtherScreen() throws Exception {
        GsmModule module = registerESTp(freshInstall(), "Нива", HeaterPiker.HYDRONIC, "+79001112233", "89004445566");
        // Taking the home page leaves the service screen not in front. The delivered balance text
        // matches none of the receiver's prefixes, and the test expects it to start the service
        // screen.
        Phone.next();
        module.deliver("Баланс: 99.50 р.");
        ActivityQuery query = (ActivityQuery) Phone.next();
        assertEquals("Баланс: 99.50 р.", shown(query));
        // With the service screen now in front, the second reply is expected to replace the shown
        // text.
        module.deliver("AF/ok/12");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("AF/ok/12", shown(query));
        assertEquals("Сброс кодов неисправности", secondButton(query));
    }

    @Test
    public void showsVehicleOnMap() throws Exception {
        GsmModule module = registerESTp(freshInstall(), "Нива", HeaterPiker.HYDRONIC, "+79001112233", "89004445566");
        module.cells.add(new String[]{"1A2B", "3C4D"});
        module.cells.add(new String[]{"1A2B", "3C4E"});
        module.cells.add(new String[]{"FFFF", "1"});
        // The geolocation URL is stored in the "mysettings" preferences before the screen opens.
        // The finally block stops the service even when an assert fails.
        GeolocationService service = new GeolocationService();
        try {
            RuntimeEnvironment.getApplication().getSharedPreferences("mysettings", 0).edit()
                    .putString("geolocationUrl", service.url()).commit();
            ActivityQuery query = serviceScreen();
            ask(query, module, 6);
            Intent map = showOnMap(query);
            assertEquals(ActivityMap.class.getName(), map.getComponent().getClassName());
            assertEquals("Нива", map.getStringExtra("name"));
            assertEquals(55.7549, Double.parseDouble(map.getStringExtra("lat")), 1e-6);
            assertEquals(37.6192, Double.parseDouble(map.getStringExtra("lng")), 1e-6);
            assertTrue(Phone.show(Phone.next()).contains("Маркер: Нива (" + map.getStringExtra("lat") + ", " + map.getStringExtra("lng") + ")"));

            module.cells.clear();
            module.cells.add(new String[]{"FFFF", "1"});
            // Phone.back() returns to the service screen. With only the FFFF/1 cell left, the
            // lookup fails and a toast is shown instead of the map.
            query = (ActivityQuery) Phone.back();
            ask(query, module, 6);
            assertNull(showOnMap(query));
            assertEquals("Не получилось забрать координаты у Google", ShadowToast.getTextOfLatestToast());
        } finally {
            service.stop();
        }
    }

    @Test
    public void refusesReplyThatIsNotCellList() throws Exception {
        registerESTp(freshInstall(), "Нива", HeaterPiker.HYDRONIC, "+79001112233", "89004445566");
        Phone.next();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityQuery.class)
                .putExtra("autoPosition", "0").putExtra("queryPosition", "6").putExtra("smsBody", "MCC=250 MNC=1");
        ActivityQuery query = Robolectric.buildActivity(ActivityQuery.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(showOnMap(query));
        assertEquals("Не смог правильно разобрать СМС", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void mapShowsMarkerAndCameraAtExtras() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityMap.class)
                .putExtra("name", "Нива").putExtra("lat", "55.75").putExtra("lng", "37.62");
        String shown = Phone.show(Robolectric.buildActivity(ActivityMap.class, intent).setup().get());
        assertTrue(shown, shown.contains("Маркер: Нива (55.75, 37.62)\nКамера: (55.75, 37.62), масштаб 15.0, наклон 20.0"));

        // A non-numeric longitude makes the marker fall back to (0.0, 0.0) for both coordinates.
        intent.putExtra("lng", "восток");
        shown = Phone.show(Robolectric.buildActivity(ActivityMap.class, intent).setup().get());
        assertTrue(shown, shown.contains("Маркер: Нива (0.0, 0.0)"));
    }

    @Test
    public void cellLocationReadsModulesLocationReply() {
        // Mixed-case hex and leading zeros are kept as text, and MNC "02" reads as 2.
        CellLocation location = new CellLocation("MCC=250 MNC=02 LAC=1A2B CID=3c4d LAC=00FF CID=10");
        assertTrue(location.isCorrect());
        assertEquals(250, location.getMCC());
        assertEquals(2, location.getMNC());
        assertEquals(2, location.size());
        assertEquals(0x1A2B, Integer.parseInt(location.getLAC(0), 16));
        assertEquals(0x3C4D, Integer.parseInt(location.getCID(0), 16));
        assertEquals("00FF", location.getLAC(1));
        assertEquals("10", location.getCID(1));
        // Each input breaks one rule: no pair, LAC without CID, non-hex digits, missing MCC,
        // unrelated text, empty and null.
        for (String wrong : new String[]{"MCC=250 MNC=1", "MCC=250 MNC=1 LAC=1A2B", "MCC=250 MNC=1 LAC=XYZ CID=1",
                "MNC=1 LAC=1 CID=1", "Баланс: 150.00 р.", "", null}) {
            assertFalse(wrong, new CellLocation(wrong).isCorrect());
        }
    }

    @Test
    public void formatsEachReplyKind() throws Exception {
        registerESTp(freshInstall(), "Нива", HeaterPiker.AIRTRONIC, "+79001112233", "89004445566");
        ActivityQuery query = serviceScreen();
        // formatRequestText is private, so it is called through reflection with the body, 0 and
        // the query type.
        Method format = ActivityQuery.class.getDeclaredMethod("formatRequestText", String.class, int.class, int.class);
        format.setAccessible(true);
        // Type 0 turns the ON, T= and V= lines into labelled lines. Type 4 maps day codes to day
        // names. Type 5 drops the MP/ok/ prefix and keeps a bare number as is. The other types
        // return the body unchanged.
        Object[][] cases = {
                {"ON\nT=21\nV=12.4", 0, "Отопитель: включен\nТемпература, °C: 21\nАккумулятор, В: 12.4"},
                {"T/ok/on,off,on", 1, "T/ok/on,off,on"},
                {"Баланс: 150.00 р.", 2, "Баланс: 150.00 р."},
                {"AF/ok/12", 3, "AF/ok/12"},
                {"DT/ok/MO/07.05", 4, "День недели: Понедельник\nВремя: 07.05"},
                {"DT/ok/SU/23.59", 4, "День недели: Воскресенье\nВремя: 23.59"},
                {"MP/ok/+79004445566", 5, "+79004445566"},
                {"89004445566", 5, "89004445566"},
                {"MCC=250 MNC=1 LAC=1 CID=2", 6, "MCC=250 MNC=1 LAC=1 CID=2"},
        };
        for (Object[] c : cases) {
            // The message is the input body, so a failure names its case.
            assertEquals(c[0].toString(), c[2], format.invoke(query, c[0], 0, c[1]));
        }
    }
}

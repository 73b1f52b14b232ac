/*
 * Robolectric tests of the settings screen as it registers a new vehicle: filling in its details,
 * sending the registration SMS to the module, setting the module clock, and the warnings that stop
 * a send. Each test starts from Vehicles.freshInstall, or from Phone.install and launch, and
 * drives widgets through the static helpers of Vehicles. Results are checked in three places: the
 * on-screen dialog, toast or button background; the SMS seen by the SmsManager shadow or by
 * GsmModule; and columns read back with setting(row, column). Across these tests the status column
 * moves from registration to setupUserPhone to on for a module that replies by SMS, and goes
 * straight to on_est for an EST device. The module clock is only set after the number is
 * registered, so setsModuleClock registers first.
 */
package ru.solnovik.easystarttext;

import android.Manifest;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import ru.solnovik.easystarttext.phone.GsmModule;
import ru.solnovik.easystarttext.phone.Phone;
import ru.solnovik.easystarttext.view.activity.ActivityHomePage;
import ru.solnovik.easystarttext.view.activity.ActivitySettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.solnovik.easystarttext.Vehicles.*;

@RunWith(RobolectricTestRunner.class)
public class SetupTest {

    /**
     * Gives the resource id that Robolectric's drawable shadow recorded when the background was
     * inflated, so a test can compare it with an R.drawable constant instead of with a drawable
     * instance.
     */
    private static int background(View view) {
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }

    @Test
    public void registersModule() throws Exception {
        ActivitySettings settings = freshInstall();
        type(settings, R.id.auto_name, "Нива");
        pickHeater(settings, HeaterPiker.HYDRONIC);
        // Picking the heater alone is expected to give vehicle title "0" three rows in the
        // heater's timer table, before anything is sent.
        assertEquals(3, timers("timer_hydronic", "0"));
        type(settings, R.id.easy_start_text_phone, "+79001112233");
        type(settings, R.id.phone_number, "89004445566");
        // Before the module confirms, the setup button carries button_back_pressed, and it only
        // switches to selector_button after the reply further down.
        assertEquals(R.drawable.button_back_pressed, background(settings.findViewById(R.id.button_setup)));

        tap(settings, "Отправить номер");
        assertTrue(dialog().contains("Ожидание ответа"));
        // Row 1 is the vehicle being edited; the status becomes registration as soon as the SMS
        // goes out, before any reply.
        assertEquals("registration", setting(1, "status"));

        // The module is built with the same number typed into easy_start_text_phone. Element 0 of
        // answer() is the SMS the app sent, "MP/" plus the user phone plus "*", and element 1 is
        // the reply, "MP/ok/" plus the same phone. Handling that reply moves the status on, closes
        // the dialog and shows the toast.
        String[] exchange = new GsmModule(RuntimeEnvironment.getApplication(), "+79001112233").answer();
        assertEquals("MP/89004445566*", exchange[0]);
        assertEquals("MP/ok/89004445566", exchange[1]);
        assertEquals("setupUserPhone", setting(1, "status"));
        assertNull(dialog());
        assertEquals("Номер зарегистрирован", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.selector_button, background(settings.findViewById(R.id.button_setup)));
    }

    @Test
    public void setsModuleClock() throws Exception {
        ActivitySettings settings = freshInstall();
        // The returned module is kept so that its next answer() reads the clock-setting exchange.
        GsmModule module = register(settings, "Нива", HeaterPiker.HYDRONIC, "+79001112233", "89004445566");
        turn((NumberPicker) settings.findViewById(R.id.day_of_week_piker), 2);
        turn((NumberPicker) settings.findViewById(R.id.hours_picker), 7);
        // With the day picker at 2, hours at 7 and minutes at 5, the expected SMS is
        // "DT/WE/07.05": the day is sent as a two-letter code, and hours and minutes are
        // zero-padded to two digits and joined with a dot.
        turn((NumberPicker) settings.findViewById(R.id.minutes_picker), 5);

        tap(settings, "Установить время");
        assertEquals("DT/WE/07.05", module.answer()[0]);
        assertEquals("WE", module.day);
        // A confirmed clock change finishes setup: the status becomes on and the home page opens.
        assertEquals("on", setting(1, "status"));
        assertTrue(Phone.next() instanceof ActivityHomePage);
    }

    @Test
    public void warnsOfPhoneFormatEmptyFieldsAndPhoneOfOtherVehicle() throws Exception {
        ActivitySettings settings = freshInstall();
        // A module number of "12345" fails the format check, so a dialog opens and the SmsManager
        // shadow records no sent message.
        sendNumber(settings, "Нива", HeaterPiker.HYDRONIC, "12345", "89004445566");
        assertTrue(dialog().contains("Формат ввода номера"));
        assertNull(shadowOf(android.telephony.SmsManager.getDefault()).getLastSentTextMessageParams());
        tapDialog("Продолжить");

        // With the user phone emptied, the empty-fields dialog shows instead.
        type(settings, R.id.phone_number, "");
        tap(settings, "Отправить номер");
        assertTrue(dialog().contains("Заполните все поля ввода"));
        tapDialog("ОК");

        settings = freshInstall();
        // On a fresh install, the first vehicle is registered with a module number, and the second
        // vehicle then tries the same module number.
        registerESTp(settings, "Нива", HeaterPiker.HYDRONIC, "+79001112233", "89004445566");
        settings = secondVehicleSettings(Phone.next());
        sendNumber(settings, "Газель", HeaterPiker.AIRTRONIC, "+79001112233", "89004445566");
        assertTrue(dialog().contains("зарегистрированно в другом аккаунте"));
        // Row 2 keeps an empty status because the duplicate module number is rejected before any
        // send.
        assertEquals("", setting(2, "status"));
    }

    @Test
    public void savesEstModule() throws Exception {
        ActivitySettings settings = freshInstall();
        // Clicking button_airtronic inside device_piker hides linear_data and relabels
        // tv_est_number. Saving from that state stores device_type EST, with only a name and a
        // module number filled in.
        settings.findViewById(R.id.device_piker).findViewById(R.id.button_airtronic).performClick();
        assertEquals(View.INVISIBLE, settings.findViewById(R.id.linear_data).getVisibility());
        assertEquals(settings.getString(R.string.phone_number_easy_start_text_tv),
                ((TextView) settings.findViewById(R.id.tv_est_number)).getText().toString());
        type(settings, R.id.auto_name, "Газель");
        type(settings, R.id.easy_start_text_phone, "+79005556677");

        tap(settings, "Сохранить");
        // No SMS round trip is needed here: saving stores on_est at once and opens the home page.
        assertEquals("on_est", setting(1, "status"));
        assertEquals("EST", setting(1, "device_type"));
        assertEquals("+79005556677", setting(1, "easy_start_text_phone"));
        assertTrue(Phone.next() instanceof ActivityHomePage);
    }

    @Test
    public void savesDetailsAsTheyAreEdited() throws Exception {
        ActivitySettings settings = freshInstall();
        type(settings, R.id.auto_name, "Нива");
        type(settings, R.id.request_balance, "100");
        turn((NumberPicker) settings.findViewById(R.id.auto_type_picker), 2);
        pickHeater(settings, HeaterPiker.AIRTRONIC);

        // Every field is written to row 1 as it is edited, with no tap on a save button.
        assertEquals("Нива", setting(1, "name"));
        assertEquals("100", setting(1, "request_balance"));
        assertEquals("2", setting(1, "auto_type"));
        assertEquals("airtronic", setting(1, "heater_type"));
        assertEquals(3, timers("timer_airtronic", "0"));
        // Picking the same heater a second time must not add timer rows, so the count stays three.
        pickHeater(settings, HeaterPiker.AIRTRONIC);
        assertEquals(3, timers("timer_airtronic", "0"));
    }

    @Test
    public void asksForSmsPermission() throws Exception {
        Phone.install();
        // In this path SEND_SMS is not granted, so smsNotGrantedBlock shows from the start.
        ActivitySettings settings = (ActivitySettings) Phone.launch();
        View block = settings.findViewById(R.id.smsNotGrantedBlock);
        assertEquals(View.VISIBLE, block.getVisibility());
        sendNumber(settings, "Нива", HeaterPiker.HYDRONIC, "+79001112233", "89004445566");
        assertEquals("Отправка СМС запрещена. Пожалуйста одобрите соответствующее разрешение", ShadowToast.getTextOfLatestToast());
        // Without the permission, the send shows a toast, and the SmsManager shadow records no
        // message.
        assertNull(shadowOf(android.telephony.SmsManager.getDefault()).getLastSentTextMessageParams());

        tap(settings, "Разрешить");
        // ShadowActivity keeps the last requestPermissions call, so the test can answer it itself
        // through onRequestPermissionsResult.
        ShadowActivity.PermissionsRequest request = shadowOf(settings).getLastRequestedPermission();
        assertTrue(java.util.Arrays.asList(request.requestedPermissions).contains(Manifest.permission.SEND_SMS));
        int[] onlyFirst = new int[request.requestedPermissions.length];
        java.util.Arrays.fill(onlyFirst, PackageManager.PERMISSION_DENIED);
        onlyFirst[0] = PackageManager.PERMISSION_GRANTED;
        settings.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, onlyFirst);
        // If only the first entry is granted while the app still lacks SEND_SMS, the block has to
        // stay visible.
        assertEquals(View.VISIBLE, block.getVisibility());
        // Both the app's grant and the callback results say granted before the block is expected
        // to be GONE.
        Phone.grantSms();
        int[] granted = new int[request.requestedPermissions.length];
        java.util.Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        settings.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        assertEquals(View.GONE, block.getVisibility());

        tap(settings, "Отправить номер");
        // Once granted, the same send puts out the registration text "MP/" plus the user phone
        // plus "*".
        assertEquals("MP/89004445566*", shadowOf(android.telephony.SmsManager.getDefault()).getLastSentTextMessageParams().getText());
    }
}

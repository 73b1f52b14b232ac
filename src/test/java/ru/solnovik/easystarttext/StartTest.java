/*
 * Checks where the app goes at start. Pressing back on the splash screen and destroying it, then
 * running two seconds of main-looper time, must start no activity. After an EST vehicle is saved
 * from the settings screen, a fresh launch must land on the home page instead of the settings.
 */
package ru.solnovik.easystarttext;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import ru.solnovik.easystarttext.phone.Phone;
import ru.solnovik.easystarttext.view.activity.ActivityHomePage;
import ru.solnovik.easystarttext.view.activity.ActivitySettings;
import ru.solnovik.easystarttext.view.activity.ActivitySplash;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void opensSettingsOnFreshInstallAndHomePageOnceVehicleIsSetUp() throws Exception {
        Phone.install();
        ActivityController<ActivitySplash> splash = Robolectric.buildActivity(ActivitySplash.class).setup();
        splash.get().onBackPressed();
        splash.pause().stop().destroy();
        // idleFor runs every task posted to the main looper for up to two seconds, so any
        // transition the splash had scheduled would fire here.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        ActivitySettings settings = Vehicles.freshInstall();
        Vehicles.saveEST(settings, "Газель", "+79005556677");

        Phone.install();
        // Because a vehicle is now saved, the launch is expected to skip the settings screen.
        assertTrue(Phone.launch() instanceof ActivityHomePage);
    }
}

package ru.solnovik.easystarttext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.solnovik.easystarttext.phone.Phone;
import ru.solnovik.easystarttext.view.activity.ActivityHomePage;
import ru.solnovik.easystarttext.view.activity.ActivitySettings;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void opensSettingsOnFreshInstallAndHomePageOnceVehicleIsSetUp() throws Exception {
        ActivitySettings settings = Vehicles.freshInstall();
        Vehicles.saveEST(settings, "Газель", "+79005556677");

        Phone.install();
        assertTrue(Phone.launch() instanceof ActivityHomePage);
    }
}

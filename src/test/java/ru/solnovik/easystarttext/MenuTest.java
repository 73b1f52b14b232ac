/*
 * Robolectric tests of menu navigation. Back from the home page opens the menu, and each screen
 * the menu opens returns to it. A vehicle with a liquid heater gets ActivityMenu with a Таймеры
 * item, while an install with only an EST vehicle gets ActivityMenuSecond without it. Every step
 * reads the screen that Phone.next() returns after the previous action.
 */
package ru.solnovik.easystarttext;

import android.app.Activity;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.solnovik.easystarttext.phone.Phone;
import ru.solnovik.easystarttext.view.activity.ActivityHomePage;
import ru.solnovik.easystarttext.view.activity.ActivityMenu;
import ru.solnovik.easystarttext.view.activity.ActivityMenuSecond;
import ru.solnovik.easystarttext.view.activity.ActivityQuery;
import ru.solnovik.easystarttext.view.activity.ActivitySettings;
import ru.solnovik.easystarttext.view.activity.ActivityTimerList;
import ru.solnovik.easystarttext.view.activity.ActivityUserInformation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static ru.solnovik.easystarttext.Vehicles.*;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {

    /**
     * Taps the on-screen back control rather than the system back key;
     * userInformationShowsItsToolbar checks onBackPressed separately.
     */
    private static Activity back(Activity screen) {
        screen.findViewById(R.id.back_press).performClick();
        return Phone.next();
    }

    /**
     * From the home page, the back word opens the menu; each screen the menu opens goes back to
     * it by its back word. Returns the menu.
     */
    private static Activity menuOpensScreensThatGoBackToIt(Class<? extends Activity> menuClass) {
        // The first Phone.next() is the home page left by the registration helper.
        Activity menu = back(Phone.next());
        assertEquals(menuClass, menu.getClass());
        // "Главная" is last, so the loop ends with a round trip through the home page back to the
        // menu.
        Object[][] items = {{"Настройки", ActivitySettings.class}, {"Сервис", ActivityQuery.class},
                {"Информация пользователя", ActivityUserInformation.class}, {"Главная", ActivityHomePage.class}};
        for (Object[] item : items) {
            tap(menu, (String) item[0]);
            Activity screen = Phone.next();
            assertEquals(item[1], screen.getClass());
            menu = back(screen);
            assertEquals(menuClass, menu.getClass());
        }
        return menu;
    }

    @Test
    public void menuOfModuleWithTimers() throws Exception {
        registerESTp(freshInstall(), "Нива", HeaterPiker.HYDRONIC, "+79001112233", "89004445566");
        Activity menu = menuOpensScreensThatGoBackToIt(ActivityMenu.class);
        tap(menu, "Таймеры");
        assertEquals(ActivityTimerList.class, Phone.next().getClass());
    }

    @Test
    public void secondMenuForEstOnly() throws Exception {
        saveEST(freshInstall(), "Газель", "+79005556677");
        Activity menu = menuOpensScreensThatGoBackToIt(ActivityMenuSecond.class);
        // The second menu's shown text must not contain the Таймеры item at all.
        assertFalse(Phone.show(menu).contains("Таймеры"));
    }

    @Test
    public void userInformationShowsItsToolbar() throws Exception {
        registerESTp(freshInstall(), "Нива", HeaterPiker.HYDRONIC, "+79001112233", "89004445566");
        tap(back(Phone.next()), "Информация пользователя");
        Activity information = Phone.next();
        assertEquals("Информация пользователя", ((TextView) information.findViewById(R.id.text_title)).getText().toString());
        // The system back key from the information screen must also lead to ActivityMenu.
        information.onBackPressed();
        assertEquals(ActivityMenu.class, Phone.next().getClass());
    }
}

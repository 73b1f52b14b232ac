/*
 * The app's start as a phone's launcher makes it, under Robolectric (run with
 * mvn -q test -Dtest=StartApp): a fresh install, ActivitySplash, then the screen it opens and what
 * that screen shows.
 */
package ru.solnovik.easystarttext.phone;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        Phone.install();
        Activity screen = Phone.launch();
        System.out.println("Открыт экран: " + screen.getClass().getSimpleName());
        System.out.print(Phone.show(screen));
    }
}

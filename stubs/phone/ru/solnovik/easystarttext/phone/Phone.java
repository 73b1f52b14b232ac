/*
 * Stand-in for the phone around the app, under Robolectric: a fresh process with the SMS inbox
 * installed, the user's permission grants, the launcher that starts the app, and the system that
 * brings each screen the app starts to the front (pausing the one before it).
 */
package ru.solnovik.easystarttext.phone;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;

import ru.solnovik.easystarttext.service.LocalContext;
import ru.solnovik.easystarttext.view.activity.ActivitySplash;

import static org.robolectric.Shadows.shadowOf;

public class Phone {
    private static final Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();

    /** A fresh process of the app: its static state as new, the SMS inbox in place. */
    public static void install() throws Exception {
        setStatic(LocalContext.class, "instance", null);
        setStatic(ActivitySplash.class, "splashLoaded", false);
        screens.clear();
        SmsInbox.register();
    }

    /** The user grants the SMS permissions the app asks for. */
    public static void grantSms() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.SEND_SMS,
                Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_SMS, Manifest.permission.READ_PHONE_STATE);
    }

    /** Starts the app from the launcher and returns the screen the splash opens. */
    public static Activity launch() {
        screens.push(Robolectric.buildActivity(ActivitySplash.class).setup());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return next();
    }

    /**
     * Brings the screen the app last started to the front, over the one before it (or in its place
     * when that one has finished); null when the app started none.
     */
    public static Activity next() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (intent == null) return null;
        if (!screens.isEmpty() && screens.peek().get().isFinishing()) screens.pop().pause().stop().destroy();
        else if (!screens.isEmpty()) screens.peek().pause().stop();
        try {
            screens.push(Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class), intent).setup());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return front();
    }

    /** The front screen has finished: the one under it comes back, with its result if it set one. */
    public static Activity back() {
        ActivityController<? extends Activity> finished = screens.pop();
        finished.pause();
        Intent result = shadowOf(finished.get()).getResultIntent();
        if (result != null) {
            shadowOf(front()).receiveResult(finished.getIntent(), shadowOf(finished.get()).getResultCode(), result);
        }
        screens.peek().start().resume();
        finished.stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        return front();
    }

    /** The screen in front. */
    public static Activity front() {
        return screens.peek().get();
    }

    /** The words a screen shows: each visible text and each spinner's and picker's choice, one a line. */
    public static String show(Activity activity) {
        return show(activity.getWindow().getDecorView());
    }

    /** The words a window's view shows, as above. */
    public static String show(View view) {
        StringBuilder out = new StringBuilder();
        show(view, out);
        return out.toString();
    }

    private static void show(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        } else if (view instanceof NumberPicker) {
            String[] values = ((NumberPicker) view).getDisplayedValues();
            int value = ((NumberPicker) view).getValue() - ((NumberPicker) view).getMinValue();
            out.append("[").append(values == null ? "" + value : values[value]).append("]\n");
        } else if (view instanceof Spinner && ((Spinner) view).getSelectedItem() != null) {
            out.append("[").append(((Spinner) view).getSelectedItem()).append("]\n");
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) show(((ViewGroup) view).getChildAt(i), out);
        }
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}

/*
 * Shows a full-screen splash and then sends the user either to settings or to the home page,
 * finishing itself. The choice comes from isFirstStart, which reads the status of each personal
 * settings row. A static flag makes only the first creation in a process wait, and later creations
 * route at once.
 */
package ru.solnovik.easystarttext.view.activity;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.Window;
import android.view.WindowManager;

import ru.solnovik.easystarttext.DatBaz;
import ru.solnovik.easystarttext.R;

public class ActivitySplash extends AppCompatActivity {
    DatBaz dbHelper;
    private static final String LOG_TAG = "EasyStartText+";

    private final int SPLASH_DISPLAY_LENGTH = 2000;
    /**
     * Static, so it outlives this activity for the rest of the process. It is set as soon as the
     * delay is posted, before the delay runs.
     */
    private static boolean splashLoaded = false;
    private Handler mHandler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both the no-title feature and the full-screen flag are set before setContentView, as
        // requestWindowFeature requires.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_splash);

        dbHelper = new DatBaz(this);

        if (!splashLoaded) {
            mHandler = new Handler();
            mHandler.postDelayed(new Runnable() {
                public void run() {
                    if (isFirstStart()) {
                        Intent mainIntent = new Intent(ActivitySplash.this,ActivitySettings.class);
                        // The splash finishes right after starting the target, so Back from there
                        // does not return to it.
                        mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        ActivitySplash.this.startActivity(mainIntent);
                        ActivitySplash.this.finish();
                    } else {
                        Intent mainIntent = new Intent(ActivitySplash.this,ActivityHomePage.class);
                        mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        ActivitySplash.this.startActivity(mainIntent);
                        ActivitySplash.this.finish();
                    }
                }
            }, SPLASH_DISPLAY_LENGTH);
            splashLoaded = true;
        } else {
            // Later creations in the same process skip the wait. Here the settings screen is
            // started without the flags that the other three routes add.
            if (isFirstStart()) {
                Intent intent = new Intent(this, ActivitySettings.class);
                startActivity(intent);
                finish();
            } else {
                Intent intent = new Intent(this,ActivityHomePage.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // A splash left during the wait, by Back or a recreation, opens no screen later.
        if (mHandler != null) mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Returns false as soon as any row has status on, setupUserPhone or on_est. Otherwise it
     * returns true when the table has at least one row. An empty table gives false, so that case
     * goes to the home page. Example: rows with statuses off and on give false at the second row,
     * while a single row with status off gives true and opens settings.
     */
    private boolean isFirstStart() {
        boolean isFirstStart = false;

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor c = db.query("personal_settings", null, null, null, null, null, null);

        try {
            int count = c.getCount();
            if (c.moveToFirst()) {
                while (!c.isAfterLast()) {
                    String status = c.getString(c.getColumnIndex("status"));
                    // any configured record means this is not the first start
                    if (status.equals("on") || status.equals("setupUserPhone")  || status.equals("on_est")) {
                        return false;
                    }
                    c.moveToNext();
                }
            }
            if(count >= 1) {
                isFirstStart = true;
            }
        } finally {
            c.close();
            db.close();
        }
        return isFirstStart;
    }
}

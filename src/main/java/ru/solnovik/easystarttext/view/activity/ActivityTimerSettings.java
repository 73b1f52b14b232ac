/*
 * Edits one timer of one vehicle and writes it to the timer table of that vehicle's heater type.
 * onCreate reads two numeric extras, loads the named personal settings rows, takes the timer from
 * TimerListPack and adds the hydronic or airtronic fragment. onResume then pushes the timer's
 * values into the time picker and that fragment. Edits on screen reach the timer only through
 * saveDataOnTimer, which runs before the day picker opens and on save. Save compares the timer
 * with a fresh copy from TimerListPack and writes only when they differ, asking first when the
 * timer reports itself on.
 */
package ru.solnovik.easystarttext.view.activity;

import android.app.FragmentTransaction;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import ru.solnovik.easystarttext.DatBaz;
import ru.solnovik.easystarttext.PersonalSettings;
import ru.solnovik.easystarttext.R;
import ru.solnovik.easystarttext.TimePiker;
import ru.solnovik.easystarttext.Timer;
import ru.solnovik.easystarttext.TimerListPack;
import ru.solnovik.easystarttext.view.fragment.FragmentHomePageHydronic;
import ru.solnovik.easystarttext.view.fragment.FragmentTimerSettingsAirtronic;

public class ActivityTimerSettings extends AppCompatActivity {
    private static final String LOG_TAG = "EasyStartText+";
    /**
     * title is an index into personalSettingsList, not the row's title column, and timerPosition
     * is the timer's index within TimerListPack. Both stay 0 when their extra is missing or not a
     * number.
     */
    int title, timerPosition;
    Toolbar toolbar;
    TimePiker timePiker;
    String activityName;
    DatBaz dbHelper;
    /**
     * The working copy of the edited timer. Screen values, the day picker reply and the database
     * write all go through it.
     */
    Timer timer;
    ArrayList<PersonalSettings> personalSettingsList;
    FragmentHomePageHydronic fragmentHomePageHydronic;
    FragmentTimerSettingsAirtronic fragmentTimerSettingsAirtronic;
    FragmentTransaction fragmentTransaction;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_timer_settings);

        initialization();

        Intent intent = getIntent();
        try {
            title = Integer.parseInt(intent.getStringExtra("title"));
        } catch (Exception ignored) {}


        try {
            timerPosition = Integer.parseInt(intent.getStringExtra("timer"));
        } catch (Exception ignored) {}

        getPersonalSettingsFromDataBase();

        // Example: title "1" and timer "2" pick the second named row and label the screen "Таймер
        // 3" followed by that vehicle's name.
        activityName = "Таймер "
                + (timerPosition + 1) + "  "
                + personalSettingsList.get(title).getAutoName();

        TextView textView = (TextView) toolbar.findViewById(R.id.text_title);
        textView.setText(activityName);

        timer = new TimerListPack(this, personalSettingsList.get(title)).get(timerPosition);

        // The fragment is added once per creation. Depending on heater type, either
        // fragmentHomePageHydronic or fragmentTimerSettingsAirtronic stays null, and later code
        // picks the same branch by the same test.
        fragmentTransaction = getFragmentManager().beginTransaction();
        if (personalSettingsList.get(title).getHeaterType().equals("hydronic")) {
            fragmentHomePageHydronic = new FragmentHomePageHydronic();
            fragmentTransaction.add(R.id.fragment, fragmentHomePageHydronic);
        } else {
            fragmentTimerSettingsAirtronic = new FragmentTimerSettingsAirtronic();
            fragmentTransaction.add(R.id.fragment, fragmentTimerSettingsAirtronic);
        }
        fragmentTransaction.commit();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, including the return from the day picker, and pushes the timer's
        // values into the picker and the fragment. Before the day picker opens, they are taken
        // from the screen.
        setUpTimerSettings();
    }

    private void initialization() {
        initToolbar();
        timePiker = new TimePiker(ActivityTimerSettings.this);
        dbHelper = new DatBaz(this);
    }

    private void initToolbar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        TextView title = (TextView) toolbar.findViewById(R.id.text_title);
        title.setTextColor(getResources().getColor(R.color.blue));

        ImageView imageView = (ImageView) toolbar.findViewById(R.id.logo_image);
        imageView.setImageResource(R.drawable.icon_timer);

        TextView backPress = (TextView) toolbar.findViewById(R.id.back_press);
        backPress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityTimerSettings.this.onBackPressed();
            }
        });
    }



    /**
     * Keeps only rows whose name is not null, so indexes in the list count named rows only. An
     * unnamed row shifts every later index.
     */
    private void getPersonalSettingsFromDataBase() {
        personalSettingsList = new ArrayList<>();

        SQLiteDatabase db;

        db = dbHelper.getWritableDatabase();
        Cursor c = db.query("personal_settings", null, null, null, null, null, null);

        if (c.moveToFirst()) {
            int titleColIndex = c.getColumnIndex("title");
            int nameColIndex = c.getColumnIndex("name");
            int autoTypeColIndex = c.getColumnIndex("auto_type");
            int easyStartTextPhoneColIndex = c.getColumnIndex("easy_start_text_phone");
            int requestBalanceColIndex = c.getColumnIndex("request_balance");
            int heaterTypeColIndex = c.getColumnIndex("heater_type");
            int userPhoneColIndex = c.getColumnIndex("user_phone");
            int statusColIndex = c.getColumnIndex("status");

            do {
                if (c.getString(nameColIndex) != null) {
                    PersonalSettings ps = new PersonalSettings();
                    ps.setTitle(c.getString(titleColIndex));
                    ps.setAutoName(c.getString(nameColIndex));
                    ps.setAutoType(c.getString(autoTypeColIndex));
                    ps.setEasyStartTextPhone(c.getString(easyStartTextPhoneColIndex));
                    ps.setRequestBalance(c.getString(requestBalanceColIndex));
                    ps.setHeaterType(c.getString(heaterTypeColIndex));
                    ps.setUserPhone(c.getString(userPhoneColIndex));
                    ps.setStatus(c.getString(statusColIndex));

                    personalSettingsList.add(ps);
                }
            } while (c.moveToNext());
        }

        c.close();
        db.close();
    }

    private void setUpTimerSettings() {
        // A null timer, a null status or the status disable leaves the picker and fragment at
        // their defaults. Stored work values are text and are parsed as ints, and an empty string
        // is skipped rather than parsed.
        if (timer != null) {
            if (timer.getStatus()!=null) {
                if (!timer.getStatus().equals("disable")) {
                    timePiker.setTime(timer.getStartTime());
                    if (personalSettingsList.get(title).getHeaterType().equals("hydronic")) {
                        if (!timer.getWorkTime().equals("")) fragmentHomePageHydronic.setTimeValue(Integer.parseInt(timer.getWorkTime()));
                        if (!timer.getWorkType().equals("")) fragmentHomePageHydronic.setWorkTypeValue(Integer.parseInt(timer.getWorkType()));
                    } else {
                        // The airtronic fragment gets only the work time; temperature is not
                        // pushed to it.
                        if (!timer.getWorkTime().equals("")) fragmentTimerSettingsAirtronic.setTimeValue(Integer.parseInt(timer.getWorkTime()));
                    }


                }
            }
        }
    }

    /**
     * Copies the screen into the timer first, since onResume after the picker returns rewrites the
     * screen from the timer. A null days value is sent as the text "null" through string
     * concatenation.
     */
    public void onClickDayOfWeek(View view) {
        saveDataOnTimer();
        Intent intent = new Intent(getApplicationContext(), ActivityDayPicker.class);
        intent.putExtra("activityName", activityName);
        intent.putExtra("days", timer.getDays() + "");

        startActivityForResult(intent, 1);
    }

    public void onClickSave(View view) {
        saveDataOnTimer();

        // A fresh TimerListPack gives the stored version of this timer to compare against the
        // edited one.
        TimerListPack tp = new TimerListPack(getApplicationContext(), personalSettingsList.get(title));
        Timer mTimer = tp.get(timerPosition);

        if(timer.myEquals(mTimer)) {
            finish();
        } else {
            // On Cancel nothing is written and the screen stays open. On OK the timer, already
            // updated above, is written and the screen closes.
            if (timer.isOn()) {
                AlertDialog.Builder ad = new AlertDialog.Builder(ActivityTimerSettings.this);
                ad.setTitle("Предупреждение!");
                ad.setMessage("Сохранение настроек приведет к отключению старого таймера");
                ad.setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                ad.setPositiveButton("Ок", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        saveTimerOnDataBase();
                        finish();
                    }
                });
                ad.create().show();

            } else {
                saveDataOnTimer();
                saveTimerOnDataBase();
                finish();
            }
        }
    }


    /**
     * Days decide the status: non-empty days give off, while null or empty days give disable and
     * clear start_time. Example: days "A,C" store status off with the picked start time.
     * start_times is always reset to empty. Hydronic rows get work_type and the others get
     * temperature. The row is found by the timer's id in timer_hydronic or timer_airtronic.
     */
    private void saveTimerOnDataBase() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues cv = new ContentValues();

        cv.put("start_time", timer.getStartTime());
        cv.put("work_time", timer.getWorkTime());
        if (personalSettingsList.get(title).getHeaterType().equals("hydronic")) {
            cv.put("work_type", timer.getWorkType());
        } else {
            cv.put("temperature", timer.getTemperature());
        }
        cv.put("days", timer.getDays());
        cv.put("start_times", "");

        if (timer.getDays() != null) {
            if (timer.getDays().length() > 0) {
                cv.put("status", "off");
            } else {
                cv.put("start_time", "");
                cv.put("status", "disable");
            }
        } else {
            cv.put("start_time", "");
            cv.put("status", "disable");
        }

        if (personalSettingsList.get(title).getHeaterType().equals("hydronic")) {
            db.update("timer_hydronic", cv, "_ID = ?", new String[]{"" + timer.getId()});
        } else {
            db.update("timer_airtronic", cv, "_ID = ?", new String[]{"" + timer.getId()});
        }
    }

    /**
     * The start time is always taken from the picker. Work values come from the fragment only when
     * days are non-empty. Empty days clear them, and null days leave them as they were.
     */
    private void saveDataOnTimer() {
        timer.setStartTime(timePiker.getTime());

        if (personalSettingsList.get(title).getHeaterType().equals("hydronic")) {
            if (timer.getDays() != null) {
                if (timer.getDays().length() != 0) {
                    timer.setWorkTime(fragmentHomePageHydronic.getTimeValue());
                    timer.setWorkType(fragmentHomePageHydronic.getWorkTypeValue() + "");
                } else {
                    // no days picked: clear the work settings
                    timer.setWorkTime("");
                    timer.setWorkType("");
                }
            }
        } else {
            if (timer.getDays() != null) {
                if (timer.getDays().length() != 0) {
                    // The airtronic fragment supplies only the work time, so the stored
                    // temperature is kept unless days are empty.
                    timer.setWorkTime(fragmentTimerSettingsAirtronic.getTimeValue());
                } else {
                    // no days picked: clear the work settings
                    timer.setWorkTime("");
                    timer.setTemperature("");
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the day picker gives no data, so days stay as before. A reply replaces them,
        // even an empty one meaning no day was picked. Neither requestCode nor resultCode is
        // checked.
        if (data == null) {
            return;
        }
        timer.setDays(data.getStringExtra("reply"));
    }
}

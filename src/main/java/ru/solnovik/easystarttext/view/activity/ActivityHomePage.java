/*
 * Home screen for picking one of the stored cars, showing its heater picture and timer markers,
 * and sending start and stop commands to the heater by SMS. Cars are read once from the
 * personal_settings table in onCreate, and the spinner position indexes that list everywhere else.
 * The selected car decides which of three control fragments is shown; that fragment supplies the
 * values that make up the SMS text. Heater state is kept in lContext in two slots, one for list
 * index 0 and one for index 1. It is written on start and stop, then read back on resume, on every
 * spinner change, on an "Error" broadcast and every 10 seconds while resumed, together with the
 * running timer windows, to colour the start button and show the error label.
 */
package ru.solnovik.easystarttext.view.activity;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import ru.solnovik.easystarttext.DatBaz;
import ru.solnovik.easystarttext.PersonalSettings;
import ru.solnovik.easystarttext.R;
import ru.solnovik.easystarttext.SmsSender;
import ru.solnovik.easystarttext.Timer;
import ru.solnovik.easystarttext.TimerListPack;
import ru.solnovik.easystarttext.service.LocalContext;
import ru.solnovik.easystarttext.view.fragment.FragmentHomePageAirtronic;
import ru.solnovik.easystarttext.view.fragment.FragmentHomePageEST;
import ru.solnovik.easystarttext.view.fragment.FragmentHomePageHydronic;

public class ActivityHomePage extends BaseActivity {

    private static final String LOG_TAG = "EasyStartText+";

    /**
     * Action and extra keys of the broadcast handled by the receiver built in initialization; it
     * is registered in onResume and unregistered in onPause.
     */
    public static final String BROADCAST_ACTION = "solnovik.easystarttextplus.activityhomepage.broadcast";
    public static final String PARAM_TITLE = "title";
    public static final String PARAM_USER_PHONE = "phone";
    public static final String PARAM_STATUS = "status";

    Toolbar toolbar;
    TextView timerView1;
    TextView timerView2;
    TextView timerView3;
    /**
     * Cars whose status is "on", "setupUserPhone" or "on_est", in table order. Spinner positions
     * index this list, and indexes 0 and 1 map to the heater 1 and heater 2 slots of lContext.
     */
    ArrayList<PersonalSettings> personalSettingsList;
    ImageView autoImage;
    Spinner autoPickerSpinner;
    View buttonStart;
    View buttonStop;
    TextView textStart;
    TextView textStop;
    /**
     * Single-thread scheduler behind the 10-second refresh; it is non-null only between startTimer
     * and destroyTimer.
     */
    private ScheduledExecutorService scheduler;
    DatBaz dbHelper;
    FragmentHomePageEST fragmentHomePageEST;
    FragmentHomePageHydronic fragmentHomePageHydronic;
    FragmentHomePageAirtronic fragmentHomePageAirtronic;
    FragmentTransaction fragmentTransaction;
    BroadcastReceiver broadcastReceiver;
    TextView errorInHeater;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_home_page);
        initialization();
        getPersonalSettingsFromDataBase();

        // The fragment is added only on a fresh start, because after recreation the fragment
        // manager restores it. The choice follows the first car, since the spinner starts at
        // position 0. Device type "EST" is checked before heater type, so an EST car gets the EST
        // fragment whatever its heater type is. With an empty list the airtronic fragment is used.
        if (savedInstanceState == null) {
            fragmentTransaction = getFragmentManager().beginTransaction();
            if (personalSettingsList.size() > 0 && personalSettingsList.get(0).getDeviceType().equals("EST")) {
                fragmentHomePageEST = new FragmentHomePageEST();
                fragmentTransaction.replace(R.id.fragment, fragmentHomePageEST);
            } else if (personalSettingsList.size() > 0 && personalSettingsList.get(0).getHeaterType().equals("hydronic")) {
                fragmentHomePageHydronic = new FragmentHomePageHydronic();
                fragmentTransaction.replace(R.id.fragment, fragmentHomePageHydronic);
            } else {
                fragmentHomePageAirtronic = new FragmentHomePageAirtronic();
                fragmentTransaction.replace(R.id.fragment, fragmentHomePageAirtronic);
            }
            fragmentTransaction.commit();
        }

        super.onCreate(savedInstanceState);
        // Start and stop read the restored fragment's values.
        if (savedInstanceState != null) {
            Fragment fragment = getFragmentManager().findFragmentById(R.id.fragment);
            if (fragment instanceof FragmentHomePageEST) fragmentHomePageEST = (FragmentHomePageEST) fragment;
            if (fragment instanceof FragmentHomePageHydronic) fragmentHomePageHydronic = (FragmentHomePageHydronic) fragment;
            if (fragment instanceof FragmentHomePageAirtronic) fragmentHomePageAirtronic = (FragmentHomePageAirtronic) fragment;
        }
    }

    /**
     * Whether the selected heater is taken to be running. It is set by actualizeStartButton,
     * start, stop and checkAndSetupControlButton, and onClickStart reads it so that a running
     * heater is not sent a second start SMS.
     */
    boolean currentHeaterIsOn;

    /**
     * Returns true and lights the start button when some timer of the selected car is running
     * right now. A timer counts only if its status is "on" and its days are non-empty. It runs
     * when one of its start times lies in the half-open window from that start to start plus the
     * work time. Example: work time "30" gives 30 * 60 * 1000 = 1,800,000 ms, so a start at 12:00
     * covers 12:00 up to, but not including, 12:30. When true is returned,
     * checkAndSetupControlButton skips the stored-state checks.
     */
    private boolean actualizeStartButton() {
        TimerListPack mList = new TimerListPack(getApplicationContext(), personalSettingsList.get(autoPickerSpinner.getSelectedItemPosition()));
        if ((mList.getTimerArrayList() != null) &&
                (!mList.getTimerArrayList().isEmpty())) {

            Calendar calendar = Calendar.getInstance();
            for (Timer timer : mList.getTimerArrayList()) {
                if (timer.getStatus().equals("on")) {
                    if (!TextUtils.isEmpty(timer.getDays())) {
                        long workTimeInMilliseconds = Integer.parseInt(timer.getWorkTime()) * 60 * 1000;
                        for (Long startTime : timer.getStartTimes()) {
                            if (startTime <= calendar.getTimeInMillis() && (startTime + workTimeInMilliseconds) > calendar.getTimeInMillis()) {
                                currentHeaterIsOn = true;
                                startButtonOn();
                                return true;
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    @Override
    protected void onResume() {
        // The screen marker is set before the base class resumes, and onPause clears it to -1.
        lContext.setCurrentScreen(LocalContext.SCREEN_HOME_PAGE);
        super.onResume();
        registerReceiver(broadcastReceiver, new IntentFilter(BROADCAST_ACTION));

        // Rebuilding the adapter on every resume picks up the list loaded in onCreate. The
        // picture, the timer markers and the button are then refreshed for the first car.
        if (personalSettingsList.size() > 0) {
            String[] auto_names = new String[personalSettingsList.size()];
            for (int i = 0; i < personalSettingsList.size(); i++) {
                auto_names[i] = personalSettingsList.get(i).getAutoName();
            }
            ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, auto_names);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            autoPickerSpinner.setAdapter(adapter);
            setUpAutoImage(0);
            setUpTimersInView(personalSettingsList.get(0));
            checkAndSetupControlButton();
        }

        // Only when there are exactly two cars is the listener from initialization replaced with
        // one that also redraws the timers and swaps the control fragment. With one car or more
        // than two, a selection only refreshes the button.
        if (personalSettingsList.size() == 2) {
            autoPickerSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    setUpAutoImage(0);
                    setUpTimersInView(personalSettingsList.get(position));

                    // The fragment type follows the same order as in onCreate: EST first, then
                    // hydronic, else airtronic. A new fragment instance is created on every
                    // selection.
                    fragmentTransaction = getFragmentManager().beginTransaction();
                    if (personalSettingsList.get(position).getDeviceType().equals("EST")) {
                        fragmentHomePageEST = new FragmentHomePageEST();
                        fragmentTransaction.replace(R.id.fragment, fragmentHomePageEST);
                    } else if (personalSettingsList.get(position).getHeaterType().equals("hydronic")) {
                        fragmentHomePageHydronic = new FragmentHomePageHydronic();
                        fragmentTransaction.replace(R.id.fragment, fragmentHomePageHydronic);
                    } else {
                        fragmentHomePageAirtronic = new FragmentHomePageAirtronic();
                        fragmentTransaction.replace(R.id.fragment, fragmentHomePageAirtronic);
                    }
                    fragmentTransaction.commit();
                    checkAndSetupControlButton();
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

            // An optional "position" extra, passed as a string, preselects the car. For example
            // "1" selects the second car and fires the listener above.
            String position = getIntent().getStringExtra("position");
            if (position != null && position.length() > 0) {
                autoPickerSpinner.setSelection(Integer.parseInt(position));
            }
        }

        // The poll starts last, once the adapter and the listener are in place, because each tick
        // reads the spinner selection.
        startTimer();
    }

    @Override
    protected void onPause() {
        lContext.setCurrentScreen(-1);
        super.onPause();
        // Unregistering here matches the registerReceiver call in onResume. Stopping the scheduler
        // keeps ticks from touching views while the screen is paused.
        unregisterReceiver(broadcastReceiver);
        destroyTimer();
    }

    private void destroyTimer() {
        if (scheduler != null) {
            // shutdown lets a run already in progress finish but cancels the periodic repeats.
            // Setting the field to null marks that no poll is active.
            scheduler.shutdown();
        }
        scheduler = null;
    }

    private void startTimer() {
        // Any earlier scheduler is shut down first, so repeated resumes never leave two polls
        // running.
        destroyTimer();
        scheduler = Executors.newSingleThreadScheduledExecutor();
        final Activity a = this;
        scheduler.scheduleAtFixedRate
                (new Runnable() {
                     public void run() {
                         try {
                             // The scheduler runs on a worker thread, so the view work is posted
                             // to the UI thread. The first run has zero delay, and later runs
                             // follow every 10 seconds.
                             a.runOnUiThread(new Runnable() {
                                 @Override
                                 public void run() {
                                     // Each tick expires finished timers, redraws the timer
                                     // markers and recomputes the start button for the selected
                                     // car.
                                     if (personalSettingsList != null && personalSettingsList.size() > 0) {
                                         setUpTimersInView(personalSettingsList.get(autoPickerSpinner.getSelectedItemPosition()));
                                         checkAndSetupControlButton();
                                     }
                                 }
                             });
                         } catch (Exception e) {
                             e.printStackTrace();
                         }
                     }
                 }
                        , 0, 10, TimeUnit.SECONDS);
    }

    /**
     * Must run after setContentView, since every findViewById here needs the inflated layout.
     * dbHelper is created here because getPersonalSettingsFromDataBase, which runs right after in
     * onCreate, uses it.
     */
    private void initialization() {
        initToolbar();

        autoImage = (ImageView) findViewById(R.id.auto_image);
        autoPickerSpinner = (Spinner) findViewById(R.id.auto_picker_spinner);

        timerView1 = (TextView) findViewById(R.id.t1);
        timerView2 = (TextView) findViewById(R.id.t2);
        timerView3 = (TextView) findViewById(R.id.t3);

        errorInHeater = (TextView) findViewById(R.id.error_in_heater);

        buttonStart = findViewById(R.id.button_start);
        buttonStop = findViewById(R.id.button_stop);
        textStart = (TextView) findViewById(R.id.text_start);
        textStop = (TextView) findViewById(R.id.text_stop);
        // Default selection handler, which only refreshes the button. onResume replaces it when
        // there are exactly two cars.
        autoPickerSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                checkAndSetupControlButton();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        dbHelper = new DatBaz(this);
        // When the status extra contains "Error", the title extra is parsed as a spinner index.
        // That car is selected and the button is refreshed, which can show the error label.
        broadcastReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                String title = intent.getStringExtra(PARAM_TITLE);
                intent.getStringExtra(PARAM_USER_PHONE);
                String status = intent.getStringExtra(PARAM_STATUS);
                if (status.contains("Error")) {
                    autoPickerSpinner.setSelection(Integer.parseInt(title));
                    checkAndSetupControlButton();
                }
            }
        };
        errorInHeater.setVisibility(View.GONE);
    }

    private void initToolbar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        TextView toolbarTextTitle = (TextView) toolbar.findViewById(R.id.text_title);
        toolbarTextTitle.setText("Главная страница");
        toolbarTextTitle.setTextColor(getResources().getColor(R.color.blue));
        ImageView toolbarLogo = (ImageView) toolbar.findViewById(R.id.logo_image);
        toolbarLogo.setImageResource(R.drawable.icon_home_page);

        TextView backPressView = (TextView) toolbar.findViewById(R.id.back_press);
        // Returns to one of two menus depending on haveESTp. The flags, together with finish, keep
        // this screen from being shown again.
        backPressView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent;
                if (haveESTp()) {
                    intent = new Intent(ActivityHomePage.this, ActivityMenu.class);
                } else {
                    intent = new Intent(ActivityHomePage.this, ActivityMenuSecond.class);
                }
                //Флаги для того чтобы снова не появлялось главное окно
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
            }
        });
    }

    /**
     * Loads every row of personal_settings, skips rows whose name is null, and keeps only rows
     * whose status is "on", "setupUserPhone" or "on_est". The database is opened and closed within
     * this call.
     */
    private void getPersonalSettingsFromDataBase() {
        personalSettingsList = new ArrayList<PersonalSettings>();
        SQLiteDatabase database = dbHelper.getWritableDatabase();
        Cursor cursor = database.query("personal_settings", null, null, null, null, null, null);
        if (cursor.moveToFirst()) {
            int columnIndexTitle = cursor.getColumnIndex("title");
            int columnIndexName = cursor.getColumnIndex("name");
            int columnIndexAutoType = cursor.getColumnIndex("auto_type");
            int columnIndexEasyStartPhone = cursor.getColumnIndex("easy_start_text_phone");
            int columnIndexRequestBalance = cursor.getColumnIndex("request_balance");
            int columnIndexHeaterType = cursor.getColumnIndex("heater_type");
            int columnIndexDeviceType = cursor.getColumnIndex("device_type");
            int columnIndexUserPhone = cursor.getColumnIndex("user_phone");
            int columnIndexStatus = cursor.getColumnIndex("status");
            do {
                if (cursor.getString(columnIndexName) != null) {
                    PersonalSettings mPS = new PersonalSettings();
                    mPS.setTitle(cursor.getString(columnIndexTitle));
                    mPS.setAutoName(cursor.getString(columnIndexName));
                    mPS.setAutoType(cursor.getString(columnIndexAutoType));
                    mPS.setEasyStartTextPhone(cursor.getString(columnIndexEasyStartPhone));
                    mPS.setRequestBalance(cursor.getString(columnIndexRequestBalance));
                    mPS.setHeaterType(cursor.getString(columnIndexHeaterType));
                    // getColumnIndex returns -1 when the column is absent, and then the device
                    // type is left unset. A column at index 0 is also skipped by this test.
                    if (columnIndexDeviceType > 0) mPS.setDeviceType(cursor.getString(columnIndexDeviceType));
                    mPS.setUserPhone(cursor.getString(columnIndexUserPhone));
                    String status = cursor.getString(columnIndexStatus);
                    mPS.setStatus(status);
                    if (status.equals("on") || status.equals("setupUserPhone") || status.equals("on_est")) {
                        personalSettingsList.add(mPS);
                    }
                }
            } while (cursor.moveToNext());
        }
        cursor.close();
        database.close();
    }

    /**
     * Finished timers are turned off in the database first, so the markers below reflect the
     * updated status. All three markers are hidden, then shown one by one for the first three
     * timers that are on.
     */
    private void setUpTimersInView(PersonalSettings mAutomobile) {
        timerController(mAutomobile);
        //отключение трех напоминаний о таймерах по умолчанию
        timerView1.setVisibility(View.INVISIBLE);
        timerView2.setVisibility(View.INVISIBLE);
        timerView3.setVisibility(View.INVISIBLE);

        //включение напоминаний таймеров
        TimerListPack timerListPack = new TimerListPack(this, mAutomobile);
        if (timerListPack.size() > 0) {
            if (timerListPack.get(0).isOn()) {
                if (timerListPack.get(0) != null) {
                    timerView1.setVisibility(View.VISIBLE);
                }
            }
            if (timerListPack.get(1).isOn()) {
                if (timerListPack.get(1) != null) {
                    timerView2.setVisibility(View.VISIBLE);
                }
            }
            if (timerListPack.get(2).isOn()) {
                if (timerListPack.get(2) != null) {
                    timerView3.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * The car comes from the spinner selection, not from the argument. The argument only chooses
     * between the _0 and _1 hydronic pictures for auto types "0" to "3", and type "4" has a single
     * picture. The EST check runs after the heater checks, so for an EST car its image replaces
     * any picture set above. Auto types outside "0" to "4" leave the current picture unchanged.
     */
    public void setUpAutoImage(int position) {
        PersonalSettings automobile = personalSettingsList.get(autoPickerSpinner.getSelectedItemPosition());

        if (automobile.getHeaterType().equals("hydronic")) {
            if (automobile.getAutoType().equals("0")) {
                if (position == 0) {
                    autoImage.setImageResource(R.drawable.auto_hydronic_0_0);
                } else {
                    autoImage.setImageResource(R.drawable.auto_hydronic_0_1);
                }
            }
            if (automobile.getAutoType().equals("1")) {
                if (position == 0) {
                    autoImage.setImageResource(R.drawable.auto_hydronic_1_0);
                } else {
                    autoImage.setImageResource(R.drawable.auto_hydronic_1_1);
                }
            }
            if (automobile.getAutoType().equals("2")) {
                if (position == 0) {
                    autoImage.setImageResource(R.drawable.auto_hydronic_2_0);
                } else {
                    autoImage.setImageResource(R.drawable.auto_hydronic_2_1);
                }
            }
            if (automobile.getAutoType().equals("3")) {
                if (position == 0) {
                    autoImage.setImageResource(R.drawable.auto_hydronic_3_0);
                } else {
                    autoImage.setImageResource(R.drawable.auto_hydronic_3_1);
                }
            }
            if (automobile.getAutoType().equals("4")) {
                autoImage.setImageResource(R.drawable.auto_hydronic_4);
            }
        } else if (automobile.getHeaterType().equals("airtronic")) {
            if (automobile.getAutoType().equals("0")) {
                autoImage.setImageResource(R.drawable.auto_airtronic_0);
            }
            if (automobile.getAutoType().equals("1")) {
                autoImage.setImageResource(R.drawable.auto_airtronic_1);
            }
            if (automobile.getAutoType().equals("2")) {
                autoImage.setImageResource(R.drawable.auto_airtronic_2);
            }
            if (automobile.getAutoType().equals("3")) {
                autoImage.setImageResource(R.drawable.auto_airtronic_3);
            }
            if (automobile.getAutoType().equals("4")) {
                autoImage.setImageResource(R.drawable.auto_airtronic_4);
            }
        }
        if (automobile.getDeviceType().equals("EST")) {
            if (automobile.getAutoType().equals("0")) {
                autoImage.setImageResource(R.drawable.auto_hydronic_0_1);
            }
            if (automobile.getAutoType().equals("1")) {
                autoImage.setImageResource(R.drawable.auto_hydronic_1_1);
            }
            if (automobile.getAutoType().equals("2")) {
                autoImage.setImageResource(R.drawable.auto_hydronic_2_1);
            }
            if (automobile.getAutoType().equals("3")) {
                autoImage.setImageResource(R.drawable.auto_hydronic_3_1);
            }
            if (automobile.getAutoType().equals("4")) {
                autoImage.setImageResource(R.drawable.auto_hydronic_4);
            }
        }
    }

    /**
     * Checks every timer of the given car that is on and switches off those whose run has fully
     * ended.
     */
    private void timerController(PersonalSettings mAutomobile) {
        TimerListPack timerListPack = new TimerListPack(this, mAutomobile);
        for (Timer timer : timerListPack.getTimerArrayList()) {
            if (timer.isOn()) {
                offTimerIfTimeIsOut(timer);
            }
        }
    }

    /**
     * Acts only when the on time is set and is not the literal text "null". The timer is kept as
     * long as any start time still ends in the future. Example: a start at 10:00 with work time
     * "20" ends at 10:20, so at 10:25 no window is left and the timer is switched off. An empty
     * start-time list also leads to switching off.
     */
    private void offTimerIfTimeIsOut(Timer timer) {
        if (!TextUtils.isEmpty(timer.getOnTime()) && !timer.getOnTime().equals("null")) {
            Calendar calendar = Calendar.getInstance();
            long workTimeInMilliseconds = Integer.parseInt(timer.getWorkTime()) * 60 * 1000;
            for (Long startTime : timer.getStartTimes())
                if (startTime + workTimeInMilliseconds > calendar.getTimeInMillis()) {
                    return;
                }
            offTimer(timer.getId());
        }
    }

    /**
     * Sets the row's status to "off" by _ID. The table is chosen from the heater type of the car
     * selected in the spinner, not from the timer itself: hydronic goes to timer_hydronic, and
     * anything else goes to timer_airtronic.
     */
    public void offTimer(String id) {
        SQLiteDatabase database = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("status", "off");
        if (personalSettingsList.get(autoPickerSpinner.getSelectedItemPosition()).getHeaterType().equals("hydronic")) {
            database.update("timer_hydronic", values, "_ID = ?", new String[]{id});
        } else {
            database.update("timer_airtronic", values, "_ID = ?", new String[]{id});
        }
        database.close();
    }

    /**
     * The button is lit before the check. When the heater is already taken to be running, no SMS
     * is sent and the error label keeps its current visibility.
     */
    public void onClickStart(View view) {
        startButtonOn();

        if (!currentHeaterIsOn) {
            start();
            errorInHeater.setVisibility(View.GONE);
        }
    }

    /**
     * Works only when the spinner position is a valid index into the list; for example, -1 when
     * nothing is selected does nothing. The state is saved as "on" before the SMS text is built,
     * so the end time is computed from the fragment's current time value.
     */
    private void start() {
        if (autoPickerSpinner.getSelectedItemPosition() < personalSettingsList.size()
                && autoPickerSpinner.getSelectedItemPosition() >= 0) {
            SmsSender mSmsSender = new SmsSender(this);
            String sms_text;

            saveHeaterDataOnPreference("on");

            // Each branch also needs its fragment to be non-null. When it is null, the next branch
            // is tried, and when no branch matches the method returns without sending and without
            // setting currentHeaterIsOn. Example: an airtronic car with temperature "20" sends
            // "20*".
            if (personalSettingsList.get(autoPickerSpinner.getSelectedItemPosition()).getDeviceType().equals("EST") && fragmentHomePageEST != null) {
                sms_text = fragmentHomePageEST.getTemperatureValue() + "*";
            } else if (personalSettingsList.get(autoPickerSpinner.getSelectedItemPosition()).getHeaterType().equals("hydronic") && fragmentHomePageHydronic != null) {
                sms_text = fragmentHomePageHydronic.getTimeValue() + fragmentHomePageHydronic.getWorkTypeValueForSMS();
            } else if (fragmentHomePageAirtronic != null) {
                sms_text = fragmentHomePageAirtronic.getTemperatureValue() + "*";
            } else {
                return;
            }
            mSmsSender.send(personalSettingsList.get(autoPickerSpinner.getSelectedItemPosition()), sms_text);
            currentHeaterIsOn = true;
        }
    }

    public void onClickStop(View view) {
        startButtonOff();
        stop();
    }

    /**
     * Sends the stop command to the selected car, guarded by the same index check as start.
     * Hydronic cars get "00" followed by the fragment's work type suffix, and all others get
     * "00*". The state is saved as "off" first.
     */
    private void stop() {
        if (autoPickerSpinner.getSelectedItemPosition() < personalSettingsList.size()
                && autoPickerSpinner.getSelectedItemPosition() >= 0) {
            SmsSender mSmsSender = new SmsSender(this);
            String mNeedText;

            saveHeaterDataOnPreference("off");

            if (personalSettingsList.get(autoPickerSpinner.getSelectedItemPosition()).getHeaterType().equals("hydronic") && fragmentHomePageHydronic != null) {
                mNeedText = "00" + fragmentHomePageHydronic.getWorkTypeValueForSMS();
            } else {
                mNeedText = "00*";
            }
            mSmsSender.send(personalSettingsList.get(autoPickerSpinner.getSelectedItemPosition()), mNeedText);
            currentHeaterIsOn = false;
        }
    }

    /**
     * Shows the running look: the picked background and white text.
     */
    private void startButtonOn() {
        buttonStart.setBackgroundResource(R.drawable.icon_hydronic_piked);
        textStart.setTextColor(Color.parseColor("#ffffff"));
    }

    /**
     * Besides restoring the idle look, this drops the start time of any timer window that is
     * running now and saves the shortened list. Without that, actualizeStartButton would find the
     * same window on the next check and light the button again. If the list cannot be built, for
     * example when there is no selected car, only the look is reset.
     */
    private void startButtonOff() {
        buttonStart.setBackgroundResource(R.drawable.heater_controller_start_selector);
        textStart.setTextColor(Color.parseColor("#000000"));

        TimerListPack mList;
        try {
            mList = new TimerListPack(getApplicationContext(), personalSettingsList.get(autoPickerSpinner.getSelectedItemPosition()));
        } catch (Exception e) {
            return;
        }
        if ((mList.getTimerArrayList() != null) &&
                (!mList.getTimerArrayList().isEmpty())) {

            Calendar calendar = Calendar.getInstance();
            for (Timer timer : mList.getTimerArrayList()) {
                if (timer.getStatus().equals("on")) {
                    if (!TextUtils.isEmpty(timer.getDays())) {
                        long workTimeInMilliseconds = Integer.parseInt(timer.getWorkTime()) * 60 * 1000;
                        Long timeStampForRemove = null;
                        // Only the first matching start time of each timer is removed.
                        for (Long startTime : timer.getStartTimes()) {
                            if (startTime <= calendar.getTimeInMillis() && (startTime + workTimeInMilliseconds) > calendar.getTimeInMillis()) {
                                timeStampForRemove = startTime;
                                break;
                            }
                        }
                        if (timeStampForRemove != null) {
                            timer.getStartTimes().remove(timeStampForRemove);
                            changeTimeStartTimes(timer);
                        }
                    }
                }
            }
        }
    }

    /**
     * Stores the timer's start times joined by "|": [1000, 2000] becomes "1000|2000", and an empty
     * list becomes "". As in offTimer, the table follows the heater type of the car selected in
     * the spinner.
     */
    public void changeTimeStartTimes(Timer timer) {
        StringBuilder stringBuilder = new StringBuilder();
        for (Long l : timer.getStartTimes()) {
            if (stringBuilder.length() > 0) {
                stringBuilder.append("|");
            }
            stringBuilder.append(l);
        }

        SQLiteDatabase database = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("start_times", stringBuilder.toString());
        if (personalSettingsList.get(autoPickerSpinner.getSelectedItemPosition()).getHeaterType().equals("hydronic")) {
            database.update("timer_hydronic", values, "_ID = ?", new String[]{timer.getId()});
        } else {
            database.update("timer_airtronic", values, "_ID = ?", new String[]{timer.getId()});
        }
        database.close();
    }

    /**
     * A running timer window takes priority over everything else. Otherwise position 0 reads the
     * heater 1 slot and list index 0, and any other position reads the heater 2 slot and list
     * index 1.
     */
    private void checkAndSetupControlButton() {
        if (actualizeStartButton()) {
            return;
        }
        if (autoPickerSpinner.getSelectedItemPosition() == 0) {
            final String state = lContext.getHeater1State();
            String time = lContext.getHeater1Time();

            // For hydronic or EST cars, the stored time is the expected end of the run. Example: a
            // start at 12:00 with time value "30" stores 12:30 in milliseconds, so at 12:31 the
            // difference is positive, the button turns off and "off" is saved. A state other than
            // "on", "err", "off" or empty leaves the button unchanged.
            if (personalSettingsList.get(0).getHeaterType().equals("hydronic") || personalSettingsList.get(0).getDeviceType().equals("EST")) {
                Calendar currentCalendar = Calendar.getInstance();
                if (state.equals("on")) {
                    errorInHeater.setVisibility(View.GONE);
                    startButtonOn();
                    Calendar timeCalendar = Calendar.getInstance();
                    // Long.parseLong needs the stored time to be numeric whenever the state is
                    // "on". saveHeaterDataOnPreference always writes the time together with the
                    // state.
                    timeCalendar.setTimeInMillis(Long.parseLong(time));
                    currentHeaterIsOn = true;
                    if (currentCalendar.getTimeInMillis() - timeCalendar.getTimeInMillis() > 0) {
                        startButtonOff();
                        currentHeaterIsOn = false;
                        saveHeaterDataOnPreference("off");
                    }
                }
                if ("err".equals(state)) {
                    startButtonOff();
                    currentHeaterIsOn = false;
                    saveHeaterDataOnPreference("off");
                    errorInHeater.setVisibility(View.VISIBLE);
                }
                if ("off".equals(state) || state.isEmpty()) {
                    startButtonOff();
                    currentHeaterIsOn = false;
                    saveHeaterDataOnPreference("off");
                    currentHeaterIsOn = false;
                }
                return;
            }

            // For other heaters there is no end time. Any state other than "on" shows the button
            // as off, and "err" also shows the error label, which stays visible until a start
            // hides it.
            if ("err".equals(state)) {
                startButtonOff();
                currentHeaterIsOn = false;
                errorInHeater.setVisibility(View.VISIBLE);
            }
            if (state.equals("on")) {
                startButtonOn();
                currentHeaterIsOn = true;
            } else {
                startButtonOff();
                currentHeaterIsOn = false;
            }
        } else {
            final String state = lContext.getHeater2State();
            String time = lContext.getHeater2Time();

            // Same end-time logic as for the first car, written with else-if so only one state
            // branch runs.
            if (personalSettingsList.get(1).getHeaterType().equals("hydronic") || personalSettingsList.get(1).getDeviceType().equals("EST")) {
                Calendar currentCalendar = Calendar.getInstance();
                if (state.equals("on")) {
                    errorInHeater.setVisibility(View.GONE);
                    startButtonOn();
                    Calendar timeCalendar = Calendar.getInstance();
                    timeCalendar.setTimeInMillis(Long.parseLong(time));
                    currentHeaterIsOn = true;
                    if (currentCalendar.getTimeInMillis() - timeCalendar.getTimeInMillis() > 0) {
                        startButtonOff();
                        currentHeaterIsOn = false;
                        saveHeaterDataOnPreference("off");
                    }
                } else if ("err".equals(state)) {
                    startButtonOff();
                    currentHeaterIsOn = false;
                    saveHeaterDataOnPreference("off");
                    errorInHeater.setVisibility(View.VISIBLE);
                } else if ("off".equals(state) || state.isEmpty()) {
                    startButtonOff();
                    currentHeaterIsOn = false;
                    saveHeaterDataOnPreference("off");
                    currentHeaterIsOn = false;
                }
                return;
            }

            if ("err".equals(state)) {
                startButtonOff();
                currentHeaterIsOn = false;
                errorInHeater.setVisibility(View.VISIBLE);
            }

            if (state.equals("on")) {
                startButtonOn();
                currentHeaterIsOn = true;
            } else {
                startButtonOff();
                currentHeaterIsOn = false;
            }
        }
    }

    /**
     * Writes the state and a time to the lContext slot of the selected car. For "on" with an EST
     * or hydronic car, the time is now plus the fragment's minutes times 60,000: "20" adds
     * 1,200,000 ms. If parsing fails, or the fragment is null, the exception is swallowed and the
     * time is just now. For any other case the time is now. A position other than 0 writes slot 2
     * only when the list has at least two cars.
     */
    private void saveHeaterDataOnPreference(String state) {
        Calendar currentCalendar = Calendar.getInstance();
        if (autoPickerSpinner.getSelectedItemPosition() == 0) {
            if (personalSettingsList.get(0).getDeviceType().equals("EST") && state.equals("on")) {
                Log.d("LOG_TAG", "22222222222222222222222222222222222222222222222222222222222222222");
                Long timeOn = 0L;
                try {
                    timeOn = (Long.parseLong(fragmentHomePageEST.getTimeValue()) * 60 * 1000);
                } catch (Exception ignored) {
                }
                lContext.setHeater1Time(currentCalendar.getTimeInMillis() + timeOn + "");
            } else if (personalSettingsList.get(0).getHeaterType().equals("hydronic") && state.equals("on")) {
                Long timeOn = 0L;
                try {
                    timeOn = (Long.parseLong(fragmentHomePageHydronic.getTimeValue()) * 60 * 1000);
                } catch (Exception ignored) {
                }
                lContext.setHeater1Time(currentCalendar.getTimeInMillis() + timeOn + "");
            } else {
                lContext.setHeater1Time(currentCalendar.getTimeInMillis() + "");
            }
            lContext.setHeater1State(state);
        } else if (personalSettingsList.size() > 1) {
            if (personalSettingsList.get(1).getDeviceType().equals("EST") && state.equals("on")) {
                Long timeOn = 0L;
                try {
                    timeOn = (Long.parseLong(fragmentHomePageEST.getTimeValue()) * 60 * 1000);
                } catch (Exception ignored) {
                }
                lContext.setHeater2Time(currentCalendar.getTimeInMillis() + timeOn + "");
            } else if (personalSettingsList.get(1).getHeaterType().equals("hydronic") && state.equals("on")) {
                Long timeOn = 0L;
                try {
                    timeOn = (Long.parseLong(fragmentHomePageHydronic.getTimeValue()) * 60 * 1000);
                } catch (Exception ignored) {
                }
                lContext.setHeater2Time(currentCalendar.getTimeInMillis() + timeOn + "");
            } else {
                lContext.setHeater2Time(currentCalendar.getTimeInMillis() + "");
            }
            lContext.setHeater2State(state);
        }
    }

    /**
     * True when any kept car has status "on" or "setupUserPhone". It is false when every car is
     * "on_est" or the list is empty, and then the back button opens ActivityMenuSecond.
     */
    boolean haveESTp() {
        boolean result = false;
        for (int i = 0; i < personalSettingsList.size(); i++) {
            String st = personalSettingsList.get(i).getStatus();
            if (st.equals("on") || st.equals("setupUserPhone")) {
                result = true;
            }
        }
        return result;
    }
}

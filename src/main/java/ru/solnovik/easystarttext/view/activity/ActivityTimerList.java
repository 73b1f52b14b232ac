/*
 * Shows up to three heater timers for the vehicle picked in the spinner and lets the user switch
 * each one on or off over SMS. Vehicle settings are read from SQLite into personalSettingsList,
 * whose positions double as spinner positions. setUpListView loads that vehicle's TimerListPack
 * and draws the rows. A switch toggle writes the new status and computed start times to the timer
 * table, sends an SMS command and shows a waiting dialog. The broadcast receiver, registered only
 * between onResume and onPause, handles the reply: it dismisses the dialog, stores the reported
 * status and redraws.
 */
package ru.solnovik.easystarttext.view.activity;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import ru.solnovik.easystarttext.DatBaz;
import ru.solnovik.easystarttext.Day;
import ru.solnovik.easystarttext.PersonalSettings;
import ru.solnovik.easystarttext.R;
import ru.solnovik.easystarttext.SmsSender;
import ru.solnovik.easystarttext.Timer;
import ru.solnovik.easystarttext.TimerListPack;
import ru.solnovik.easystarttext.service.LocalContext;
import ru.solnovik.easystarttext.utils.DayUtils;

/**
 * Активити ТАЙМЕРы
 */
public class ActivityTimerList extends BaseActivity {

    /**
     * The receiver built in initialization listens for this action, but only while the screen is
     * resumed; replies broadcast while it is paused are not handled here.
     */
    public static final String BROADCAST_ACTION = "solnovik.easystarttextplus.activitytimerlist.broadcast";
    /**
     * The title extra carries the vehicle's index in personalSettingsList as a decimal string. The
     * receiver parses it with Integer.parseInt, and it follows the same convention as the "title"
     * extra sent to ActivityTimerSettings.
     */
    public static final String PARAM_TITLE = "title";
    public static final String PARAM_USER_PHONE = "phone";
    public static final String PARAM_SMS_BODY = "smsBody";

    private static final String LOG_TAG = "EasyStartText+";
    Toolbar toolbar;
    Spinner autoPickerSpinner;
    DatBaz dbHelper;
    /**
     * Timers of the vehicle drawn last, replaced by setUpListView and by spinner selection; the
     * switch listeners read timer ids, days and times from it, so they act on whatever pack was
     * drawn last.
     */
    TimerListPack timerListPack;
    /**
     * Rebuilt on each database load. Its positions are the spinner positions because the adapter
     * is built from it in onCreate, and the receiver's index and the click intents rely on that
     * match.
     */
    ArrayList<PersonalSettings> personalSettingsList;
    LinearLayout linearData;
    BroadcastReceiver broadcastReceiver;

    /**
     * The screen has exactly three fixed rows, fed from TimerListPack indices 0, 1 and 2 and
     * labelled T1, T2 and T3 in SMS commands.
     */
    TextView timerName1, timerName2, timerName3;
    TextView timerStartTime1, timerStartTime2, timerStartTime3;
    TextView timerDays1, timerDays2, timerDays3;
    SwitchCompat timerSwitcher1, timerSwitcher2, timerSwitcher3;

    /**
     * At most one waiting dialog is kept: showProgressDialog closes the previous one, and any
     * broadcast or the Cancel button closes the current one.
     */
    private ProgressDialog progressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Views and dbHelper must exist before the settings are loaded, and the list must be
        // loaded before the spinner adapter is built from it.
        setContentView(R.layout.activity_timer_list);
        initialization();
        getPersonalSettingsFromDataBase();
        // With no vehicles the spinner gets no adapter and its selected position stays -1, so
        // setUpListView returns early on its caught exception.
        if (personalSettingsList.size() > 0) {
            String[] users = new String[personalSettingsList.size()];
            for (int i = 0; i < personalSettingsList.size(); i++) {
                users[i] = personalSettingsList.get(i).getAutoName();
            }
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, users);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            autoPickerSpinner.setAdapter(adapter);
        }

        // A selection listener is attached only for exactly two vehicles; with one vehicle the
        // spinner stays at position 0 and onResume draws it.
        if (personalSettingsList.size() == 2) {
            autoPickerSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    timerListPack = new TimerListPack(ActivityTimerList.this, personalSettingsList.get(position));
                    setUpListView(position);
                }

                public void onNothingSelected(AdapterView<?> parent) {
                }
            });

            // Optional decimal string choosing the initial vehicle; it is honoured only in the
            // two-vehicle branch, and a non-numeric value makes parseInt throw.
            String position = getIntent().getStringExtra("position");

            if (position != null && position.length() > 0) {
                autoPickerSpinner.setSelection(Integer.parseInt(position));
            }
        }

        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        // Screen marking and receiver registration are paired with onPause, which resets the
        // screen to -1 and unregisters.
        lContext.setCurrentScreen(LocalContext.SCREEN_TIMER_LIST);
        super.onResume();
        registerReceiver(broadcastReceiver, new IntentFilter(BROADCAST_ACTION));
        // Reloads the list and redraws so that edits made while this screen was paused appear; the
        // spinner adapter is not rebuilt here.
        getPersonalSettingsFromDataBase();
        setUpListView(autoPickerSpinner.getSelectedItemPosition());
    }

    @Override
    protected void onPause() {
        lContext.setCurrentScreen(-1);
        super.onPause();
        unregisterReceiver(broadcastReceiver);
    }

    /**
     * Ожидание ответа от нагревателя.
     */
    private void showProgressDialog() {
        // Closing the previous dialog first keeps repeated toggles from stacking dialogs.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Ожидание ответа");
        // Cancel only closes the dialog; the status already saved and the SMS already sent stay as
        // they are.
        progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Отмена", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        progressDialog.show();
        progressDialog.setCanceledOnTouchOutside(false);
    }

    /**
     * Инициализация всех переменных и Toolbar.
     */
    private void initialization() {
        // The toolbar is set up first, then the views are looked up; dbHelper must be created here
        // because getPersonalSettingsFromDataBase uses it right after.
        initToolbar();
        autoPickerSpinner = (Spinner) findViewById(R.id.auto_picker_spinner);
        dbHelper = new DatBaz(this);
        linearData = (LinearLayout) findViewById(R.id.linear_data);
        timerName1 = (TextView) findViewById(R.id.timer_name1);
        timerStartTime1 = (TextView) findViewById(R.id.timer_start_time1);
        timerDays1 = (TextView) findViewById(R.id.timer_days1);
        timerSwitcher1 = (SwitchCompat) findViewById(R.id.status_switcher1);

        timerName2 = (TextView) findViewById(R.id.timer_name2);
        timerStartTime2 = (TextView) findViewById(R.id.timer_start_time2);
        timerDays2 = (TextView) findViewById(R.id.timer_days2);
        timerSwitcher2 = (SwitchCompat) findViewById(R.id.status_switcher2);

        timerName3 = (TextView) findViewById(R.id.timer_name3);
        timerStartTime3 = (TextView) findViewById(R.id.timer_start_time3);
        timerDays3 = (TextView) findViewById(R.id.timer_days3);
        timerSwitcher3 = (SwitchCompat) findViewById(R.id.status_switcher3);

        broadcastReceiver = new BroadcastReceiver() {
            // действия при получении сообщений
            public void onReceive(Context context, Intent intent) {

                // The dialog is closed for any received broadcast, including one that is ignored
                // by the checks below.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                String title = intent.getStringExtra(PARAM_TITLE);
                String easyPhone = intent.getStringExtra(PARAM_USER_PHONE);
                String smsBody = intent.getStringExtra(PARAM_SMS_BODY);

                // A missing extra, a non-numeric title or an index outside the list ends handling
                // with no change.
                if (title == null || easyPhone == null || smsBody == null) {
                    return;
                }
                int index;
                try {
                    index = Integer.parseInt(title);
                } catch (NumberFormatException e) {
                    return;
                }
                if (personalSettingsList == null || index < 0 || index >= personalSettingsList.size()) {
                    return;
                }

                // The reply is applied only when its phone equals the EasyStartText phone of the
                // vehicle at that index.
                if (easyPhone.equals(personalSettingsList.get(index).getEasyStartTextPhone())) {
                    // Selects the reply's vehicle, which saveTimer writes to.
                    autoPickerSpinner.setSelection(index);
                    TimerListPack smsTimerListPack = new TimerListPack(getApplicationContext(),
                            personalSettingsList.get(index));

                    // T1, T2 and T3 are tested in that order and a later match overwrites an
                    // earlier one, so a body containing "T1" and "T3" resolves to T3. If nothing
                    // matches, or the pack has no such timer, both strings stay empty.
                    String timerName = "", timerId = "";

                    if (smsBody.contains("T1") && smsTimerListPack.get(0) != null) {
                        timerId = smsTimerListPack.get(0).getId();
                        timerName = "T1";
                    }

                    if (smsBody.contains("T2") && smsTimerListPack.get(1) != null) {
                        timerId = smsTimerListPack.get(1).getId();
                        timerName = "T2";
                    }

                    if (smsBody.contains("T3") && smsTimerListPack.get(2) != null) {
                        timerId = smsTimerListPack.get(2).getId();
                        timerName = "T3";
                    }

                    // The three checks are independent. "/on/" needs the trailing slash, while
                    // "/off" and "/error" do not, and an error reply is stored as "off" just like
                    // an explicit off.
                    if (smsBody.contains("/on/")) {
                        saveTimer(timerId, "on");
                        Toast.makeText(ActivityTimerList.this, "Таймер " + timerName + " успешно включен", Toast.LENGTH_LONG).show();
                    }
                    if (smsBody.contains("/off")) {
                        saveTimer(timerId, "off");
                        Toast.makeText(ActivityTimerList.this, "Таймер " + timerName + " успешно отключен", Toast.LENGTH_LONG).show();
                    }
                    if (smsBody.contains("/error")) {
                        saveTimer(timerId, "off");
                        Toast.makeText(ActivityTimerList.this, "Таймер " + timerName + " - ошибка в работе", Toast.LENGTH_LONG).show();
                    }
                    // setUpListView reads the device type from the spinner selection, which was
                    // moved to this index above, so both refer to the same vehicle.
                    setUpListView(index);
                }
            }
        };
    }

    /**
     * Настройка Toolbar
     */
    private void initToolbar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The title, logo and back button are child views of the toolbar layout, looked up inside
        // it rather than in the activity.
        TextView text = (TextView) toolbar.findViewById(R.id.text_title);
        text.setText("Таймер");
        text.setTextColor(getResources().getColor(R.color.blue));
        ImageView image = (ImageView) toolbar.findViewById(R.id.logo_image);
        image.setImageResource(R.drawable.icon_timer);
        TextView back = (TextView) toolbar.findViewById(R.id.back_press);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    /**
     * Получаем данные из БД.
     */
    private void getPersonalSettingsFromDataBase() {
        // A fresh list is assigned rather than cleared, so a reference taken earlier keeps the old
        // contents.
        personalSettingsList = new ArrayList<>();
        SQLiteDatabase database = dbHelper.getWritableDatabase();
        // Reads every row and every column of personal_settings in table order; that order becomes
        // the spinner order.
        Cursor cursor = database.query("personal_settings", null, null, null, null, null, null);
        if (cursor.moveToFirst()) {
            int titleColumn = cursor.getColumnIndex("title");
            int nameColumn = cursor.getColumnIndex("name");
            int autoTypeColumn = cursor.getColumnIndex("auto_type");
            int startTextPhoneColumn = cursor.getColumnIndex("easy_start_text_phone");
            int balanceRequestColumn = cursor.getColumnIndex("request_balance");
            int heaterTypeColumn = cursor.getColumnIndex("heater_type");
            int deviceTypeColumn = cursor.getColumnIndex("device_type");
            int userPhoneColumn = cursor.getColumnIndex("user_phone");
            int statusColumn = cursor.getColumnIndex("status");
            do {
                // Rows whose name is null are skipped entirely.
                if (cursor.getString(nameColumn) != null) {
                    PersonalSettings personalSettings = new PersonalSettings();
                    personalSettings.setTitle(cursor.getString(titleColumn));
                    personalSettings.setAutoName(cursor.getString(nameColumn));
                    personalSettings.setAutoType(cursor.getString(autoTypeColumn));
                    personalSettings.setEasyStartTextPhone(cursor.getString(startTextPhoneColumn));
                    personalSettings.setRequestBalance(cursor.getString(balanceRequestColumn));
                    personalSettings.setHeaterType(cursor.getString(heaterTypeColumn));
                    // getColumnIndex gives -1 when the column is absent, and in that case the
                    // device type is left unset.
                    if (deviceTypeColumn > 0) {
                        personalSettings.setDeviceType(cursor.getString(deviceTypeColumn));
                    }
                    personalSettings.setUserPhone(cursor.getString(userPhoneColumn));
                    String status = cursor.getString(statusColumn);
                    personalSettings.setStatus(status);
                    // Vehicles with any other status are left out of the list and therefore out of
                    // the spinner and its indices.
                    if (status.equals("on") || status.equals("setupUserPhone")
                            || status.equals("on_est")) {  // show only on, setupUserPhone & on_est
                        personalSettingsList.add(personalSettings);
                    }
                }
            } while (cursor.moveToNext());
        }
        // The cursor and database are closed on each call; later writes reopen the database
        // through dbHelper.
        cursor.close();
        database.close();
    }

    /**
     * Заполнение данных трёх таймеров
     */
    private void setUpListView(int position) {
        // The device type comes from the spinner selection, while the timers come from the
        // position argument; every caller passes the selected position or sets it first. An
        // exception, such as get(-1) with no vehicles, returns without touching the views.
        String deviceType;
        try {
            deviceType = personalSettingsList.get(autoPickerSpinner.getSelectedItemPosition()).getDeviceType();
        } catch (Exception ex) {
            return;
        }
        // For an "EST" device the whole timer block is hidden with INVISIBLE, which keeps its
        // space in the layout.
        if ("EST".equals(deviceType)) {
            linearData.setVisibility(View.INVISIBLE);
        } else {
            linearData.setVisibility(View.VISIBLE);

            // A new pack reads the timers from the database again, so values saved by the switch
            // listeners or by the receiver show up.
            timerListPack = new TimerListPack(this, personalSettingsList.get(position));

            Timer timer1 = timerListPack.get(0);
            // A missing timer is replaced by a default Timer so the row can still be drawn; what
            // it shows depends on Timer's constructor.
            if (timer1 == null) timer1 = new Timer();
            timerName1.setText(timer1.getTimerName());
            timerStartTime1.setText(getFormatTime(timer1.getStartTime()));
            timerDays1.setText(formatString(timer1.getDays()));
            // The no-op listener is swapped in before setChecked so that drawing does not fire
            // checkedChange1, which would save and send an SMS. The real listener is attached
            // again after the state is set.
            timerSwitcher1.setOnCheckedChangeListener(emptyChecked);
            // "on" and "off" leave the switch clickable, and "disable" locks it off; any other
            // status leaves the checked and clickable state from the previous draw.
            if (timer1.getStatus().equals("on")) {
                timerSwitcher1.setChecked(true);
                timerSwitcher1.setClickable(true);
            }
            if (timer1.getStatus().equals("off")) {
                timerSwitcher1.setChecked(false);
                timerSwitcher1.setClickable(true);
            }
            if (timer1.getStatus().equals("disable")) {
                timerSwitcher1.setChecked(false);
                timerSwitcher1.setClickable(false);
            }
            timerSwitcher1.setOnCheckedChangeListener(checkedChange1);

            // Same drawing steps as row one, for pack index 1 and checkedChange2.
            Timer timer2 = timerListPack.get(1);
            if (timer2 == null) timer2 = new Timer();
            timerName2.setText(timer2.getTimerName());
            timerStartTime2.setText(getFormatTime(timer2.getStartTime()));
            timerDays2.setText(formatString(timer2.getDays()));
            timerSwitcher2.setOnCheckedChangeListener(emptyChecked);
            if (timer2.getStatus().equals("on")) {
                timerSwitcher2.setChecked(true);
                timerSwitcher2.setClickable(true);
            }
            if (timer2.getStatus().equals("off")) {
                timerSwitcher2.setChecked(false);
                timerSwitcher2.setClickable(true);
            }
            if (timer2.getStatus().equals("disable")) {
                timerSwitcher2.setChecked(false);
                timerSwitcher2.setClickable(false);
            }
            timerSwitcher2.setOnCheckedChangeListener(checkedChange2);

            // Same drawing steps as row one, for pack index 2 and checkedChange3.
            Timer timer3 = timerListPack.get(2);
            if (timer3 == null) timer3 = new Timer();
            timerName3.setText(timer3.getTimerName());
            timerStartTime3.setText(getFormatTime(timer3.getStartTime()));
            timerDays3.setText(formatString(timer3.getDays()));
            timerSwitcher3.setOnCheckedChangeListener(emptyChecked);
            if (timer3.getStatus().equals("on")) {
                timerSwitcher3.setChecked(true);
                timerSwitcher3.setClickable(true);
            }
            if (timer3.getStatus().equals("off")) {
                timerSwitcher3.setChecked(false);
                timerSwitcher3.setClickable(true);
            }
            if (timer3.getStatus().equals("disable")) {
                timerSwitcher3.setChecked(false);
                timerSwitcher3.setClickable(false);
            }
            timerSwitcher3.setOnCheckedChangeListener(checkedChange3);
        }
    }

    /**
     * Attached while switches are set in code, so that programmatic changes trigger nothing.
     */
    CompoundButton.OnCheckedChangeListener emptyChecked = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

        }
    };

    /**
     * Handles a user toggle of row one: it saves the status and start times, stamps on_time and
     * sends the command to the selected vehicle. The reply is expected through the broadcast
     * receiver.
     */
    CompoundButton.OnCheckedChangeListener checkedChange1 = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            showProgressDialog();
            if (isChecked) {
                saveTimer(timerListPack.get(0).getId(), "on");
                saveTimerOnTime(timerListPack.get(0).getId(), "on");
                // For example, days D, start 07.30 and work time W give "T1/on/D/07.30/W/" before
                // the final mark is added.
                String smsBody = "T1" + "/" + "on" + "/" + timerListPack.get(0).getDays() + "/"
                        + timerListPack.get(0).getStartTime() + "/" + timerListPack.get(0).getWorkTime() + "/";
                // For a hydronic heater the final mark is "*" when workType is "0" and "#"
                // otherwise; other heater types always get "*".
                if (personalSettingsList.get(autoPickerSpinner.getSelectedItemPosition()).getHeaterType().equals("hydronic")) {
                    if (timerListPack.get(0).getWorkType().equals("0")) {
                        smsBody += "*";
                    } else {
                        smsBody += "#";
                    }
                } else {
                    smsBody += "*";
                }
                SmsSender smsSender = new SmsSender(ActivityTimerList.this);
                smsSender.send(personalSettingsList.get(autoPickerSpinner.getSelectedItemPosition()), smsBody);
            } else {
                saveTimer(timerListPack.get(0).getId(), "off");
                saveTimerOnTime(timerListPack.get(0).getId(), "off");
                // Turning off sends just "T1/off", with no days or times.
                String smsBody = "T1" + "/" + "off";
                SmsSender smsSender = new SmsSender(ActivityTimerList.this);
                smsSender.send(personalSettingsList.get(autoPickerSpinner.getSelectedItemPosition()), smsBody);
            }
        }
    };

    /**
     * Same as checkedChange1 for pack index 1, with label "T2".
     */
    CompoundButton.OnCheckedChangeListener checkedChange2 = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            showProgressDialog();
            if (isChecked) {
                saveTimer(timerListPack.get(1).getId(), "on");
                saveTimerOnTime(timerListPack.get(1).getId(), "on");
                String smsBody = "T2" + "/" + "on" + "/" + timerListPack.get(1).getDays() + "/"
                        + timerListPack.get(1).getStartTime() + "/" + timerListPack.get(1).getWorkTime() + "/";
                if (personalSettingsList.get(autoPickerSpinner.getSelectedItemPosition()).getHeaterType().equals("hydronic")) {
                    if (timerListPack.get(1).getWorkType().equals("0")) {
                        smsBody += "*";
                    } else {
                        smsBody += "#";
                    }
                } else {
                    smsBody += "*";
                }
                SmsSender smsSender = new SmsSender(ActivityTimerList.this);
                smsSender.send(personalSettingsList.get(autoPickerSpinner.getSelectedItemPosition()), smsBody);
            } else {
                saveTimer(timerListPack.get(1).getId(), "off");
                saveTimerOnTime(timerListPack.get(1).getId(), "off");
                String smsBody = "T2" + "/" + "off";
                SmsSender smsSender = new SmsSender(ActivityTimerList.this);
                smsSender.send(personalSettingsList.get(autoPickerSpinner.getSelectedItemPosition()), smsBody);
            }
        }
    };

    /**
     * Same as checkedChange1 for pack index 2, with label "T3".
     */
    CompoundButton.OnCheckedChangeListener checkedChange3 = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            showProgressDialog();
            if (isChecked) {
                saveTimer(timerListPack.get(2).getId(), "on");
                saveTimerOnTime(timerListPack.get(2).getId(), "on");
                String smsBody = "T3" + "/" + "on" + "/" + timerListPack.get(2).getDays() + "/"
                        + timerListPack.get(2).getStartTime() + "/" + timerListPack.get(2).getWorkTime() + "/";
                if (personalSettingsList.get(autoPickerSpinner.getSelectedItemPosition()).getHeaterType().equals("hydronic")) {
                    if (timerListPack.get(2).getWorkType().equals("0")) {
                        smsBody += "*";
                    } else {
                        smsBody += "#";
                    }
                } else {
                    smsBody += "*";
                }
                SmsSender smsSender = new SmsSender(ActivityTimerList.this);
                smsSender.send(personalSettingsList.get(autoPickerSpinner.getSelectedItemPosition()), smsBody);
            } else {
                saveTimer(timerListPack.get(2).getId(), "off");
                saveTimerOnTime(timerListPack.get(2).getId(), "off");
                String smsBody = "T3" + "/" + "off";
                SmsSender smsSender = new SmsSender(ActivityTimerList.this);
                smsSender.send(personalSettingsList.get(autoPickerSpinner.getSelectedItemPosition()), smsBody);
            }
        }
    };

    /**
     * Сохраняет статус и времена запуска таймера
     * @param idTimer       идентификатор таймера
     * @param status        статус
     */
    public void saveTimer(String idTimer, String status) {

        // The vehicle and timer table are taken from the current spinner selection, so callers
        // must select the timer's vehicle first, as the receiver does. For "on", the upcoming
        // start instants are also computed from the timer's days and start time.
        SQLiteDatabase database = dbHelper.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("status", status);

        if (status.equals("on")) {

            Timer timer = TimerListPack.getTimer(getApplicationContext(),
                    personalSettingsList.get(autoPickerSpinner.getSelectedItemPosition()), idTimer);
            // If no timer matches the id, only status is written and start_times keeps its old
            // value.
            if (timer != null) {
                // The start time is in "HH.mm" form: "07.30" splits into 7 and 30. A leading zero
                // is dropped, and "00" becomes "0".
                String[] time = timer.getStartTime().split("\\.");
                String h = time[0];
                int hours = Integer.parseInt(h.startsWith("0") ? h.substring(1) : h);
                String m = time[1];
                int minutes = Integer.parseInt(m.startsWith("0") ? m.substring(1) : m);

                Calendar now = Calendar.getInstance();
                // The code treats index 0 of this list as Sunday and indices 1 to 6 as Monday to
                // Saturday.
                List<Day> dayList = DayUtils.createDayListAmerican(timer.getDays());
                StringBuilder stringBuilderTime = new StringBuilder();

                // The scan runs from today's Calendar.DAY_OF_WEEK (Sunday = 1) up to 8, where (8 -
                // 1) % 7 = 0 gives Sunday. For a Wednesday (4) it checks Wednesday, Thursday,
                // Friday, Saturday and then Sunday.
                int initDayOfWeek = now.get(Calendar.DAY_OF_WEEK);
                boolean isInDaysOfCurrentWeek = false;
                // неделя с понедельника: воскресенье (i = 8) - последний её день
                for (int i = initDayOfWeek; i < 9; i++) {
                    Day selDay = dayList.get((i - 1) % 7);
                    // Today counts only if the start time is still ahead; a start in the current
                    // minute counts as passed.
                    if (i == now.get(Calendar.DAY_OF_WEEK)) {
                        // Если сегодняшний день выбран, то нужно учесть время, которое еще не наступило
                        if (selDay.isPicked()
                                && (hours > now.get(Calendar.HOUR_OF_DAY)
                                || (hours == now.get(Calendar.HOUR_OF_DAY) && minutes > now.get(Calendar.MINUTE)))) {
                            isInDaysOfCurrentWeek = true;
                            break;
                        }
                    } else {
                        if (selDay.isPicked()) {
                            isInDaysOfCurrentWeek = true;
                            break;
                        }
                    }
                }
                // This becomes Monday of the current Monday-based week at the current time of day;
                // the hour and minute are overwritten for each picked day below.
                Calendar calFirstDayOfWeek = Calendar.getInstance();
                calFirstDayOfWeek.setFirstDayOfWeek(Calendar.MONDAY);
                calFirstDayOfWeek.set(Calendar.DAY_OF_WEEK, calFirstDayOfWeek.getFirstDayOfWeek());
                // For example, on Saturday at 10:00 with only Monday picked, neither Saturday nor
                // Sunday is picked, so the base moves to next week's Monday.
                if (!isInDaysOfCurrentWeek) {
                    // если в текущей неделе время уже прошло, идет выбор на след. неделе, а не текущая дата + первый день след. недели
                    calFirstDayOfWeek.add(Calendar.WEEK_OF_YEAR, 1);
                }

                // Indices 1 to 6 take Monday to Saturday from dayList, and the final pass takes
                // Sunday from index 0. Instants are therefore emitted Monday-first and joined with
                // "|".
                for (int i = 1; i < 8; i++) {
                    if (i < 7) {
                        Day day = dayList.get(i);
                        if (day.isPicked()) {
                            if (stringBuilderTime.length() > 0) {
                                stringBuilderTime.append("|");
                            }
                            Calendar calTemp = (Calendar) calFirstDayOfWeek.clone();
                            // The offset from Monday is getDayOfWeek() - 2, so a value of 2 stays
                            // on Monday and 7 lands on Saturday.
                            calTemp.add(Calendar.DAY_OF_WEEK, day.getDayOfWeek() - 2);
                            calTemp.set(Calendar.HOUR_OF_DAY, hours);
                            calTemp.set(Calendar.MINUTE, minutes);
                            calTemp.set(Calendar.SECOND, 0);
                            calTemp.set(Calendar.MILLISECOND, 0);
                            long millis = calTemp.getTimeInMillis();
                            // When some picked day is still ahead this week, days already past are
                            // moved a week forward. On Wednesday at 10:00 with Monday and Friday
                            // at 07.30, Monday moves to next week and Friday stays this week,
                            // giving "nextMonday|thisFriday".
                            if (isInDaysOfCurrentWeek) {
                                int countDaysToNextWeek = 7;
                                // уже прошедший в текущей неделе день переносится на след. неделю
                                if (millis < now.getTimeInMillis()) {
                                    // 7 * 24 * 60 * 60 * 1000 = 604,800,000 fits in an int, so the
                                    // product does not overflow before it is added to the long.
                                    millis += countDaysToNextWeek * 24 * 60 * 60 * 1000;
                                }
                            }
                            stringBuilderTime.append(millis);
                            Log.d("SET TIMER", calTemp.getTime().toString());
                        }
                    } else {
                        // воскресенье - последний день недели
                        if (dayList.get(0).isPicked()) {
                            if (stringBuilderTime.length() > 0) {
                                stringBuilderTime.append("|");
                            }
                            Calendar calTemp = (Calendar) calFirstDayOfWeek.clone();
                            // Sunday is placed six days after Monday, as the last day of the
                            // Monday-based week.
                            calTemp.add(Calendar.DAY_OF_WEEK, 6);
                            calTemp.set(Calendar.HOUR_OF_DAY, hours);
                            calTemp.set(Calendar.MINUTE, minutes);
                            calTemp.set(Calendar.SECOND, 0);
                            calTemp.set(Calendar.MILLISECOND, 0);
                            long millis = calTemp.getTimeInMillis();
                            if (isInDaysOfCurrentWeek && millis < now.getTimeInMillis()) {
                                millis += 24 * 60 * 60 * 1000 * 7;
                            }
                            stringBuilderTime.append(millis);
                            Log.d("SET TIMER", calTemp.getTime().toString());
                        }
                    }
                }

                // The stored value is epoch milliseconds joined with "|"; it is empty when no day
                // is picked.
                contentValues.put("start_times", stringBuilderTime.toString());
            }
        } else {
            // Any status other than "on" clears the stored start times.
            contentValues.put("start_times", "");
        }

        // Hydronic heaters keep timers in timer_hydronic and all other heater types use
        // timer_airtronic; the row is matched by _ID.
        if (personalSettingsList
                .get(autoPickerSpinner.getSelectedItemPosition())
                .getHeaterType()
                .equals("hydronic")) {
            database.update("timer_hydronic", contentValues, "_ID = ?", new String[]{idTimer});
        } else {
            database.update("timer_airtronic", contentValues, "_ID = ?", new String[]{idTimer});
        }
        database.close();
    }

    /**
     * Writes status again together with on_time, the current epoch milliseconds as a decimal
     * string for "on" and empty otherwise. It uses the same table choice as saveTimer, and the
     * switch listeners call it right after saveTimer for the same id.
     */
    public void saveTimerOnTime(String idTimer, String status) {

        SQLiteDatabase database = dbHelper.getWritableDatabase();
        ContentValues contentValues = new ContentValues();

        contentValues.put("status", status);
        if (status.equals("on")) {
            contentValues.put("on_time", "" + Calendar.getInstance().getTimeInMillis());
        } else {
            contentValues.put("on_time", "");
        }

        if (personalSettingsList
                .get(autoPickerSpinner.getSelectedItemPosition())
                .getHeaterType()
                .equals("hydronic")) {
            database.update("timer_hydronic", contentValues, "_ID = ?", new String[]{idTimer});
        } else {
            database.update("timer_airtronic", contentValues, "_ID = ?", new String[]{idTimer});
        }
        database.close();
    }

    /**
     * Переход в настройки
     */
    public void onClickTimerItem1(View view) {
        // Both extras are decimal strings: title is the spinner position, which is -1 with no
        // vehicles, and timer is the 0-based row index.
        Intent intent = new Intent(this, ActivityTimerSettings.class);
        int autoPosition = autoPickerSpinner.getSelectedItemPosition();
        intent.putExtra("title", "" + autoPosition);
        intent.putExtra("timer", "" + 0);
        startActivity(intent);
    }

    public void onClickTimerItem2(View view) {
        // Same as onClickTimerItem1, for timer index 1.
        Intent intent = new Intent(this, ActivityTimerSettings.class);
        int autoPosition = autoPickerSpinner.getSelectedItemPosition();
        intent.putExtra("title", "" + autoPosition);
        intent.putExtra("timer", "" + 1);
        startActivity(intent);
    }

    public void onClickTimerItem3(View view) {
        // Same as onClickTimerItem1, for timer index 2.
        Intent intent = new Intent(this, ActivityTimerSettings.class);
        int autoPosition = autoPickerSpinner.getSelectedItemPosition();
        intent.putExtra("title", "" + autoPosition);
        intent.putExtra("timer", "" + 2);
        startActivity(intent);
    }

    /**
     * Форматирование дней недели для отображения
     */
    private String formatString(String days) {
        // Slots 0 to 6 stand for Monday to Sunday. A day is present when its two-letter code
        // occurs anywhere in the string, and each missing day leaves an empty slot.
        ArrayList<String> arr = new ArrayList<>();
        if (days != null) {
            for (int i = 0; i < 7; i++) {
                if (i == 0 && days.contains("MO")) arr.add("Пн");
                else if (i == 1 && days.contains("TU")) arr.add("Вт");
                else if (i == 2 && days.contains("WE")) arr.add("Ср");
                else if (i == 3 && days.contains("TH")) arr.add("Чт");
                else if (i == 4 && days.contains("FR")) arr.add("Пт");
                else if (i == 5 && days.contains("SA")) arr.add("Сб");
                else if (i == 6 && days.contains("SU")) arr.add("Вс");
                else arr.add("");
            }

            StringBuilder formattedAllDays = new StringBuilder();
            formattedAllDays.append("");
            boolean firstTime = true;
            int serIndex = 0;
            // Consecutive present slots collapse into "first-last" ranges joined by ", ". For
            // example, "MO,TU,WE,FR" gives [Пн, Вт, Ср, "", Пт, "", ""] and then "Пн-Ср, Пт".
            while (serIndex < arr.size()) {
                if (arr.get(serIndex).length() == 0) {
                    serIndex++;
                    continue;
                }
                int innerIndex = serIndex + 1;
                if (innerIndex < arr.size()) {
                    boolean isEndOfSeries = false;
                    for (int j = innerIndex; j < arr.size(); j++) {
                        int currentIndex = j - 1;
                        if (arr.get(j).length() == 0) {
                            isEndOfSeries = true;
                            if (!firstTime) {
                                formattedAllDays.append(", ");
                            }
                            if (currentIndex - serIndex == 0) {// если разница 0 - дата только одна
                                formattedAllDays.append(arr.get(serIndex));
                            } else {
                                formattedAllDays.append(arr.get(serIndex));
                                formattedAllDays.append("-");
                                formattedAllDays.append(arr.get(currentIndex));
                            }
                            serIndex = j;
                            firstTime = false;
                            break;
                        }
                    }
                    // A run with no gap before the end reaches Sunday, so "SA,SU" gives "Сб-Вс"
                    // and the outer loop ends.
                    if (!isEndOfSeries) {
                        if (!firstTime) {
                            formattedAllDays.append(", ");
                        }
                        formattedAllDays.append(arr.get(serIndex));
                        formattedAllDays.append("-");
                        formattedAllDays.append(arr.get(6));
                        serIndex = 7;
                    }
                } else { // the end
                    // A run starting at the last slot is a lone Sunday, written as a single day.
                    if (!firstTime) {
                        formattedAllDays.append(", ");
                    }
                    formattedAllDays.append(arr.get(serIndex));
                    break;
                }
            }
            return formattedAllDays.toString();
        }
        // A null day string formats as empty, and a string with no known codes also yields empty
        // from the loop above.
        return "";
    }

    /**
     * Заменяет точку на двоеточие
     */
    public String getFormatTime(String startTime) {
        // For example, "07.30" becomes "07:30", and null is returned unchanged.
        String formatted;
        if (startTime != null) {
            formatted = startTime.replace('.', ':');
        } else {
            formatted = startTime;
        }
        return formatted;
    }
}

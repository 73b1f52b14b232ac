/*
 * Settings screen for up to two vehicles, stored as rows of the personal_settings table, where the
 * spinner position p maps to row _ID p+1 and to title p. Each vehicle record moves through status
 * values: saving an EST device writes "on_est", sending the registration SMS writes
 * "registration", a broadcast carrying an "ok" reply writes "setupUserPhone", and the set-up
 * button writes "on". personalSettingsList is reloaded from the database before most decisions, so
 * the database is the source of truth and the list is a snapshot. Leaving the screen or finishing
 * a save chooses the next activity from how many vehicles have reached those statuses.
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
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;

import ru.solnovik.easystarttext.DatBaz;
import ru.solnovik.easystarttext.DeviceControlPiker;
import ru.solnovik.easystarttext.HeaterPiker;
import ru.solnovik.easystarttext.PersonalSettings;
import ru.solnovik.easystarttext.R;
import ru.solnovik.easystarttext.SmsSender;
import ru.solnovik.easystarttext.SpinnerPhoneCodeAdapter;
import ru.solnovik.easystarttext.TimePiker;
import ru.solnovik.easystarttext.service.LocalContext;
import ru.solnovik.easystarttext.utils.DevUtils;

/**
 * Listens to the heater and device pickers so that a choice there is written to the row of the
 * vehicle selected in the spinner.
 */
public class ActivitySettings extends BaseActivity implements HeaterPiker.HeaterPikerInterface,
                                                              DeviceControlPiker.DevicePikerInterface {
    /**
     * Extra keys read by the broadcast receiver: the title extra must parse as an int and is used
     * as the vehicle's list index, the phone is compared with that vehicle's stored device phone,
     * and the status must contain "ok".
     */
    public static final String PARAM_TITLE = "title";
    public static final String PARAM_USER_PHONE = "phone";
    public static final String PARAM_STATUS = "status";
    /**
     * Action the receiver is registered for in onResume and unregistered from in onPause, so
     * replies arrive only while this screen is in front.
     */
    public static final String BROADCAST_ACTION = "solnovik.easystarttextplus.activitysettings.broadcast";
    /**
     * The picker's value is an index into this array, and that index is what gets stored in the
     * auto_type column as a string, for example "2" for the third entry.
     */
    final String[] autoType = {"Легковой автомобиль", "Внедорожник", "Грузовой автомобиль", "Автобус", "Яхта"};
    final String[] daysOfWeek = {"Понедельник", "Вторник", "Среда", "Четверг", "Пятница", "Суббота", "Воскресенье"};
    /**
     * Parallel to daysOfWeek: the day picker value indexes both arrays, so index 0 shows Monday
     * and sends "MO" in the set-up SMS.
     */
    final String[] daysOfWeekCode = {"MO", "TU", "WE", "TH", "FR", "SA", "SU"};
    Toolbar toolbar;
    Spinner autoPickerSpinner;
    HeaterPiker heaterPiker;
    View buttonSendDataSettingsOnDevice;
    DeviceControlPiker deviceControlPiker;
    ProgressDialog progressDialog;
    EditText autoName;
    EditText easyStartTextPhone;
    EditText requestBalance;
    EditText userPhone;
    TimePiker timePiker;
    LinearLayout linearData;
    BroadcastReceiver broadcastReceiver;
    SpinnerPhoneCodeAdapter spinnerAdapter;
    NumberPicker autoTypePicker;
    NumberPicker dayOfWeekPiker;
    /**
     * Snapshot of the personal_settings rows that have a non-null name, rebuilt by
     * getPersonalSettingsFromDataBase; indexes are used as spinner positions.
     */
    ArrayList<PersonalSettings> personalSettingsList;
    DatBaz dbHelper;
    RelativeLayout buttonSave;
    TextView tv_est_phone;
    /**
     * Writes the name to the database after every edit of the name field, for the row of the
     * currently selected vehicle.
     */
    TextWatcher autoNameListener = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            saveAutoNameOnDataBase();
        }
    };
    /**
     * Writes the balance-request text to the database after every edit, keyed by the current
     * spinner position.
     */
    TextWatcher requestBalanceListener = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            saveRequestBalanceOnDataBase();
        }
    };
    boolean setUpAble = false;
    /**
     * Set once the user taps "Продолжить" on the phone-format warning; from then on both the save
     * button and the send button skip the format check. onCreate resets it.
     */
    boolean globalWarningFlag = false;
    /**
     * Spinner position to show first, taken from the "firstSelectedPosition" string extra; stays 0
     * when the extra is missing, empty or not a number.
     */
    int firstSelectedPosition = 0;
    /**
     * Handler of the set-up button, attached only while the selected vehicle has status
     * "setupUserPhone" or "on".
     */
    View.OnClickListener buttonSetUpListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Marks the selected vehicle "on" before sending, so the count in isAllAutoIsSetUp
            // below already includes it.
            savePersonalSettingsStatusOnDataBase("on", "" + autoPickerSpinner.getSelectedItemPosition());

            SmsSender smsSender = new SmsSender(ActivitySettings.this);
            // Builds "DT/<day code>/<time>", for example "DT/MO/" followed by whatever
            // timePiker.getTime returns, with the day code taken from daysOfWeekCode at the
            // picker's value.
            String sms = "DT/" + daysOfWeekCode[dayOfWeekPiker.getValue()] + "/" + timePiker.getTime();

            smsSender.send(personalSettingsList.get(autoPickerSpinner.getSelectedItemPosition()), sms);

            // With fewer than two vehicles set up the user is sent back to the home page with the
            // task cleared; once both are set up the screen stays open and only the toast is
            // shown.
            if (!isAllAutoIsSetUp()) {
                Intent intent = new Intent(ActivitySettings.this, ActivityHomePage.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
                Toast.makeText(ActivitySettings.this, "Настройки отправлены", Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(ActivitySettings.this, "Настройки отправлены", Toast.LENGTH_LONG).show();
            }
        }
    };

    /**
     * Reads the starting spinner position from the intent, resets the format-warning flag and
     * wires up all views; setContentView runs first because initialization looks every view up by
     * id.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_settings);

        Intent intent = getIntent();
        // The extra is read as a string, so it is checked for null and empty before parsing, and
        // any parse failure is swallowed to keep the default position 0.
        if (intent.getStringExtra("firstSelectedPosition") != null &&
                intent.getStringExtra("firstSelectedPosition").length() > 0) {
            //  На всякий случай -оборачиваем в трай кеч
            try {
                firstSelectedPosition = Integer.parseInt(intent.getStringExtra("firstSelectedPosition"));
            } catch (Exception e) {
            }
        }
        globalWarningFlag = false;
        initialization();

        super.onCreate(savedInstanceState);
    }

    /**
     * Scans every personal_settings row and returns true as soon as one has status "on",
     * "setupUserPhone" or "on_est"; rows in "registration" or any other state do not count. The
     * finally block closes the cursor and database on both return paths.
     */
    private boolean isHaveSetupedDevice() {
        SQLiteDatabase database = dbHelper.getWritableDatabase();

        Cursor cursor = database.query("personal_settings", null, null, null, null, null, null);
        try{
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()){
                    String status = cursor.getString(cursor.getColumnIndex("status"));
                    if(status.equals("on") ||
                            status.equals("setupUserPhone") ||
                            status.equals("on_est")){
                        return true;
                    }
                    cursor.moveToNext();
                }
            }
            return false;
        }
        finally {
            cursor.close();
            database.close();
        }
    }

    /**
     * Marks no current screen and stops the broadcast receiver, which pairs with the register call
     * in onResume.
     */
    @Override
    protected void onPause() {
        lContext.setCurrentScreen(-1);
        super.onPause();
        unregisterReceiver(broadcastReceiver);
    }

    /**
     * Registers for registration replies, reloads the vehicle list and rebuilds the spinner
     * entries, then resets the day and time pickers and recolours the phone fields.
     */
    @Override
    protected void onResume() {
        lContext.setCurrentScreen(LocalContext.SCREEN_SETTINGS);
        super.onResume();

        registerReceiver(broadcastReceiver, new IntentFilter(BROADCAST_ACTION));
        getPersonalSettingsFromDataBase();

        // The spinner offers a second vehicle only when the first row has reached a configured
        // status; otherwise it offers one entry. Example: first row status "on_est" gives two
        // entries, first row status "registration" gives one.
        if (personalSettingsList.size() > 0) {
            String data[] = {"Транспортное средство 1"};
            if (isAtLeastOneAutoComplete() == true) {
                String data1[] = {"Транспортное средство 1", "Транспортное средство 2"};
                data = data1;
            }
            ArrayAdapter<String> adapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, data);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            autoPickerSpinner.setAdapter(adapter);
            autoPickerSpinner.setSelection(firstSelectedPosition);
        } else {
            String data[] = {"Транспортное средство 1"};
            ArrayAdapter<String> adapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, data);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            autoPickerSpinner.setAdapter(adapter);
        }
        // Selecting a position triggers onItemSelected, which refills the form for that vehicle.
        autoPickerSpinner.setSelection(firstSelectedPosition);
        setUpTimePiker();
        setUpDayOfWeekPiker();
        phoneTextColorChanger();
    }

    //==============================================================================================
    //  =========================================================
    //  =====================    Методы    ======================
    //  =========================================================

    private void initialization() {
        // Toolbar first, then the database helper, which must exist before
        // getPersonalSettingsFromDataBase runs further down.
        initToolbar();
        dbHelper = new DatBaz(this);
        autoName = ((EditText) findViewById(R.id.auto_name));
        heaterPiker = (HeaterPiker) findViewById(R.id.heater_piker);
        deviceControlPiker = (DeviceControlPiker) findViewById(R.id.device_piker);
        tv_est_phone = (TextView) findViewById(R.id.tv_est_number);

        buttonSave = (RelativeLayout) findViewById(R.id.button_save);

        linearData = (LinearLayout) findViewById(R.id.linear_data);
        easyStartTextPhone = (EditText) findViewById(R.id.easy_start_text_phone);
        requestBalance = (EditText) findViewById(R.id.request_balance);
        autoTypePicker = (NumberPicker) findViewById(R.id.auto_type_picker);
        autoPickerSpinner = (Spinner) findViewById(R.id.auto_picker_spinner);
        userPhone = (EditText) findViewById(R.id.phone_number);
        dayOfWeekPiker = (NumberPicker) findViewById(R.id.day_of_week_piker);
        timePiker = (TimePiker) findViewById(R.id.time_piker);
        buttonSendDataSettingsOnDevice = findViewById(R.id.button_setup);
        // The set-up button starts looking disabled and has no click handler; onItemSelected and
        // the broadcast receiver enable it.
        buttonSendDataSettingsOnDevice.setBackgroundResource(R.drawable.button_back_pressed);

        heaterPiker.registerOnChangeHeaterStateListener(this);
        deviceControlPiker.registerOnChangeDeviceStateListener(this);

        // Picker range 0..4 matches the five autoType labels, and wrapping lets the wheel roll
        // from the last type back to the first.
        autoTypePicker.setMinValue(0);
        autoTypePicker.setMaxValue(autoType.length - 1);
        autoTypePicker.setDisplayedValues(autoType);
        autoTypePicker.setWrapSelectorWheel(true);
        autoTypePicker.setValue(0);
        autoTypePicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

        // Every wheel change writes the new picker value to the selected vehicle's auto_type
        // column.
        autoTypePicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker numberPicker, int oldVal, int newVal) {
                saveAutoTypeOnDataBase(oldVal);
            }
        });
        getPersonalSettingsFromDataBase();
        // Shows or hides the device-specific layout for the first record before any spinner
        // selection; this needs at least one row with a non-null name.
        changeViewsVisibility(personalSettingsList.get(0).getDeviceType());
        //  Обработчик спинера
        autoPickerSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Reloads from the database so that statuses changed by saves or broadcasts are
                // seen before deciding which controls to enable.
                getPersonalSettingsFromDataBase();
                if (position < personalSettingsList.size()) changeViewsVisibility(personalSettingsList.get(position).getDeviceType());

                // Only "setupUserPhone" and "on" enable the set-up button; "registration",
                // "on_est" and positions without a record leave it disabled and detached.
                if (position < personalSettingsList.size() && (personalSettingsList.get(position).getStatus().equals("setupUserPhone") ||
                        personalSettingsList.get(position).getStatus().equals("on"))) {
                    setUpAble = true;
                    buttonSendDataSettingsOnDevice.setBackgroundResource(R.drawable.selector_button);
                    buttonSendDataSettingsOnDevice.setOnClickListener(buttonSetUpListener);
                } else {
                    setUpAble = false;
                    buttonSendDataSettingsOnDevice.setBackgroundResource(R.drawable.button_back_pressed);
                    buttonSendDataSettingsOnDevice.setOnClickListener(null);
                }
                // Shows the waiting dialog when this vehicle is still in "registration", and
                // closes any dialog left from the previous selection.
                showProgressDialog();

                // position + 1 <= size means the position has a loaded record, for example
                // position 1 with two records; otherwise the form is reset to defaults for a new
                // vehicle.
                if (position + 1 <= personalSettingsList.size()) {
                    setUpDataInView(personalSettingsList.get(position));
                    phoneTextColorChanger();
                } else {
                    clearView();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        //  Обработчик Broadcast'a
        broadcastReceiver = new BroadcastReceiver() {
            // Handles the device's reply to the registration SMS; the title extra is the vehicle
            // index, and the same index is passed on as the title for the status update.
            @Override
            public void onReceive(Context context, Intent intent) {
                String title = intent.getStringExtra(PARAM_TITLE);
                int personalSettingNumber = Integer.parseInt(title);
                String phone = intent.getStringExtra(PARAM_USER_PHONE);

                // Accepts the reply only when its status contains "ok" and its phone equals the
                // device phone stored for that vehicle, so a reply meant for the other vehicle is
                // ignored.
                if (intent.getStringExtra(PARAM_STATUS).indexOf("ok") >= 0 &&
                        personalSettingsList.get(personalSettingNumber).getEasyStartTextPhone().equals(phone)) {
                    savePersonalSettingsStatusOnDataBase("setupUserPhone", title);
                    // Reselecting the vehicle runs onItemSelected again, which reloads the list
                    // with the new "setupUserPhone" status.
                    autoPickerSpinner.setSelection(personalSettingNumber);
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    setUpAble = true;
                    buttonSendDataSettingsOnDevice.setBackgroundResource(R.drawable.selector_button);
                    buttonSendDataSettingsOnDevice.setOnClickListener(buttonSetUpListener);
                    Toast.makeText(ActivitySettings.this, "Номер зарегистрирован", Toast.LENGTH_LONG).show();
                }
            }
        };
    }

    /**
     * Sets the toolbar title and routes its back label through onBackPressed so both back paths
     * use the same navigation rules.
     */
    private void initToolbar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        TextView tv = (TextView) toolbar.findViewById(R.id.text_title);
        tv.setText("Настройки");
        tv.setTextColor(getResources().getColor(R.color.blue));
        TextView backPress = (TextView) toolbar.findViewById(R.id.back_press);
        backPress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    /**
     * When any vehicle is configured, back opens a menu instead of popping the stack: ActivityMenu
     * when some loaded vehicle is "on" or "setupUserPhone", ActivityMenuSecond otherwise (for
     * example when only "on_est" vehicles exist).
     */
    @Override
    public void onBackPressed() {
        if (isHaveSetupedDevice()) {
            Intent intent;
            if(haveESTp()){
                intent = new Intent(getApplicationContext(), ActivityMenu.class);
            } else {
                intent = new Intent(getApplicationContext(), ActivityMenuSecond.class);
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Resets every input to its default for a position with no stored record: empty texts, first
     * vehicle type, heater "disable", device "ESTp", and the current day.
     */
    private void clearView() {
        autoName.setText("");
        autoTypePicker.setValue(0);
        easyStartTextPhone.setText("");
        requestBalance.setText("");
        heaterPiker.setPiker("disable");
        deviceControlPiker.setPiker("ESTp");
        userPhone.setText("");
        setUpDayOfWeekPiker();
        setUpTimePiker();
    }

    /**
     * Replaces personalSettingsList with a fresh list read from all personal_settings rows,
     * skipping rows whose name column is null.
     */
    private void getPersonalSettingsFromDataBase() {
        personalSettingsList = new ArrayList<PersonalSettings>();
        SQLiteDatabase database = dbHelper.getWritableDatabase();

        Cursor cursor = database.query("personal_settings", null, null, null, null, null, null);
        if (cursor.moveToFirst()) {
            int titleIndex = cursor.getColumnIndex("title");
            int autoNameIndex = cursor.getColumnIndex("name");
            int autoTypeIndex = cursor.getColumnIndex("auto_type");
            int estPhoneIndex = cursor.getColumnIndex("easy_start_text_phone");
            int requestBalanceIndex = cursor.getColumnIndex("request_balance");
            int heaterTypeIndex = cursor.getColumnIndex("heater_type");
            int deviceTypeIndex = cursor.getColumnIndex("device_type");
            int userPhoneIndex = cursor.getColumnIndex("user_phone");
            int statusIndex = cursor.getColumnIndex("status");
            do {
                if (cursor.getString(autoNameIndex) != null) {
                    PersonalSettings personalSettings = new PersonalSettings();
                    personalSettings.setTitle(cursor.getString(titleIndex));
                    personalSettings.setAutoName(cursor.getString(autoNameIndex));
                    personalSettings.setAutoType(cursor.getString(autoTypeIndex));
                    personalSettings.setEasyStartTextPhone(cursor.getString(estPhoneIndex));
                    personalSettings.setRequestBalance(cursor.getString(requestBalanceIndex));
                    personalSettings.setHeaterType(cursor.getString(heaterTypeIndex));
                    // device_type is read only when its column index is positive; otherwise the
                    // record keeps whatever default PersonalSettings gives it.
                    if (deviceTypeIndex > 0) {
                        personalSettings.setDeviceType(cursor.getString(deviceTypeIndex));
                    }
                    personalSettings.setUserPhone(cursor.getString(userPhoneIndex));
                    personalSettings.setStatus(cursor.getString(statusIndex));
                    personalSettingsList.add(personalSettings);
                }
            } while (cursor.moveToNext());
        }
        cursor.close();
        database.close();
    }

    /**
     * Copies one stored record into the form and sets the visible layout for its device type.
     */
    private void setUpDataInView(PersonalSettings personalSettings) {

        Log.d("LOG_TAG", "ActivitySettings.  setUpDataInView");
        changeViewsVisibility(personalSettings.getDeviceType());
        autoName.setText(personalSettings.getAutoName());
        // auto_type holds the picker index as text; an empty value falls back to index 0.
        if (personalSettings.getAutoType().length() > 0) {
            autoTypePicker.setValue(Integer.parseInt(personalSettings.getAutoType()));
        } else {
            autoTypePicker.setValue(0);
        }
        easyStartTextPhone.setText(personalSettings.getEasyStartTextPhone());
        requestBalance.setText(personalSettings.getRequestBalance());
        // An empty device type is shown as "ESTp".
        if (personalSettings.getDeviceType().length() > 0) {
            deviceControlPiker.setPiker(personalSettings.getDeviceType());
        } else {
            deviceControlPiker.setPiker("ESTp");
        }
        heaterPiker.setPiker(personalSettings.getHeaterType());
        userPhone.setText(personalSettings.getUserPhone());
        // The text watchers are attached after the fields are filled, so this first fill does not
        // write the same values back to the database.
        autoName.addTextChangedListener(autoNameListener);
        requestBalance.addTextChangedListener(requestBalanceListener);
    }

    /**
     * Sets the day picker to today: Calendar counts Monday as 2, so Monday gives 2 - 2 = 0 and
     * Saturday gives 7 - 2 = 5, matching daysOfWeek.
     */
    private void setUpDayOfWeekPiker() {
        Calendar c = Calendar.getInstance();

        dayOfWeekPiker.setMinValue(0);
        dayOfWeekPiker.setMaxValue(daysOfWeek.length - 1);
        dayOfWeekPiker.setDisplayedValues(daysOfWeek);
        dayOfWeekPiker.setWrapSelectorWheel(true);
        dayOfWeekPiker.setValue(c.get(Calendar.DAY_OF_WEEK) - 2);
        dayOfWeekPiker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
    }

    /**
     * Replaces the timePiker field with a new TimePiker built on this activity; the set-up button
     * reads its time from this instance.
     */
    private void setUpTimePiker() {
        timePiker = new TimePiker(this);
    }

    /**
     * Writes the name field to row _ID = spinner position + 1, for example row 2 when the second
     * vehicle is selected.
     */
    private void saveAutoNameOnDataBase() {
        SQLiteDatabase database = dbHelper.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("name", autoName.getText().toString());
        database.update("personal_settings", cv, "_ID = ?", new String[]{"" + (autoPickerSpinner.getSelectedItemPosition() + 1)});
    }

    private void saveRequestBalanceOnDataBase() {
        SQLiteDatabase database = dbHelper.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("request_balance", requestBalance.getText().toString());
        database.update("personal_settings", cv, "_ID = ?", new String[]{"" + (autoPickerSpinner.getSelectedItemPosition() + 1)});
    }

    /**
     * Stores the picker's current value rather than the argument, so the stored type is the newly
     * chosen one.
     */
    private void saveAutoTypeOnDataBase(int k) {
        SQLiteDatabase database = dbHelper.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("auto_type", ("" + autoTypePicker.getValue()));
        database.update("personal_settings", cv, "_ID = ?", new String[]{"" + (autoPickerSpinner.getSelectedItemPosition() + 1)});
    }

    /**
     * Saves the new heater type, mirrors it into the cached record, then rebuilds this vehicle's
     * three timers in the timer table that matches the heater.
     */
    @Override
    public void onChangeHeaterStateListener(String type) {
        saveHeaterTypeOnDataBase(type);
        // Keeps the cached list in step with the database without reloading it.
        personalSettingsList.get(autoPickerSpinner.getSelectedItemPosition()).setHeaterType(heaterPiker.getHeaterType());
        createNewTimersOnDataBase();
    }

    private void saveHeaterTypeOnDataBase(String type) {
        SQLiteDatabase database = dbHelper.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("heater_type", ("" + type));
        database.update("personal_settings", cv, "_ID = ?", new String[]{"" + (autoPickerSpinner.getSelectedItemPosition() + 1)});
    }

    /**
     * Switching device type changes which fields are shown and updates the cached record; nothing
     * is written to the database here.
     */
    @Override
    public void onChangeDeviceStateListener(String type) {
        changeViewsVisibility(type);
        personalSettingsList.get(autoPickerSpinner.getSelectedItemPosition()).setDeviceType(deviceControlPiker.getPikedType());
    }

    /**
     * "EST" hides the data block, which holds controls the EST type does not use, and shows a save
     * button that stores the record locally. Any other type, for example "ESTp", shows the data
     * block and hides and detaches the save button, leaving registration to the SMS send path.
     */
    private void changeViewsVisibility(String deviceType) {
        if ("EST".equals(deviceType)) {
            linearData.setVisibility(View.INVISIBLE);
            linearData.setClickable(false);
            tv_est_phone.setText(R.string.phone_number_easy_start_text_tv);

            buttonSave.setClickable(true);
            buttonSave.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Empty device phone shows the "fill all fields" error; a malformed phone
                    // shows the format warning unless already acknowledged; otherwise the record
                    // is saved.
                    if (!TextUtils.isEmpty(easyStartTextPhone.getText())) {
                        if (checkPhoneNumber(easyStartTextPhone.getText().toString()) == false && globalWarningFlag == false) {
                            AlertDialog.Builder ad = new AlertDialog.Builder(ActivitySettings.this);
                            phoneTextColorChanger();
                            ad.setTitle("ВНИМАНИЕ!")
                                    .setMessage("Формат ввода номера:\nРФ - 8 (ХХХ) ХХХ-ХХХХ либо +7 (ХХХ) ХХХ-ХХХХ\nДругие страны – внутренний формат оператора\n")
                                    .setNegativeButton("Продолжить", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();
                                            // After this the next save skips the format check even
                                            // when the number is still malformed.
                                            globalWarningFlag = true;
                                        }
                                    });
                            AlertDialog alert = ad.create();
                            alert.show();
                        } else {
                            // Saves the whole form for the selected vehicle with status "on_est",
                            // which counts as configured in isAllAutoIsSetUp and
                            // isHaveSetupedDevice.
                            SQLiteDatabase database = dbHelper.getWritableDatabase();
                            ContentValues cv = new ContentValues();
                            cv.put("title", autoPickerSpinner.getSelectedItemPosition());
                            cv.put("easy_start_text_phone", easyStartTextPhone.getText().toString());
                            cv.put("heater_type", heaterPiker.getHeaterType());
                            cv.put("device_type", deviceControlPiker.getPikedType());
                            cv.put("user_phone", userPhone.getText().toString());
                            cv.put("status", "on_est");
                            database.update("personal_settings", cv,
                                    "_ID = ?", new String[]{"" + (autoPickerSpinner.getSelectedItemPosition() + 1)});
                            database.close();

                            // Same navigation rule as the set-up button: fewer than two configured
                            // vehicles returns to the home page.
                            if (!isAllAutoIsSetUp()) {
                                Intent intent = new Intent(ActivitySettings.this, ActivityHomePage.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);
                                finish();
                                Toast.makeText(ActivitySettings.this, "Настройки сохранены", Toast.LENGTH_LONG).show();
                            } else {
                                Toast.makeText(ActivitySettings.this, "Настройки сохранены", Toast.LENGTH_LONG).show();
                            }
                        }
                    } else {
                        AlertDialog.Builder ad = new AlertDialog.Builder(ActivitySettings.this);
                        ad.setTitle("Ошибка")
                                .setMessage("Заполните все поля ввода")
                                .setNegativeButton("ОК", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                });
                        AlertDialog alert = ad.create();
                        alert.show();
                    }
                }
            });
            buttonSave.setVisibility(View.VISIBLE);
        } else {
            // Non-EST layout: the data block is shown and the local save button is removed, so
            // records change through the SMS send flow instead.
            linearData.setVisibility(View.VISIBLE);
            linearData.setClickable(true);
            tv_est_phone.setText(R.string.phone_number_easy_start_text_plus_tv);
            buttonSave.setVisibility(View.INVISIBLE);
            buttonSave.setOnClickListener(null);
            buttonSave.setClickable(false);
        }
    }

    /**
     * Stores the form for the selected vehicle with status "registration", meaning the
     * registration SMS is about to be sent and a reply is awaited.
     */
    private void saveUserSettingsOnDataBase() {
        SQLiteDatabase database = dbHelper.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("title", autoPickerSpinner.getSelectedItemPosition());
        cv.put("easy_start_text_phone", easyStartTextPhone.getText().toString());
        cv.put("heater_type", heaterPiker.getHeaterType());
        cv.put("device_type", deviceControlPiker.getPikedType());
        cv.put("user_phone", userPhone.getText().toString());
        cv.put("status", "registration");
        database.update("personal_settings", cv,
                "_ID = ?", new String[]{"" + (autoPickerSpinner.getSelectedItemPosition() + 1)});
        database.close();
    }

    /**
     * title is the 0-based vehicle index as text and is turned into the row id by adding 1, so "0"
     * updates row _ID 1; non-numeric text throws NumberFormatException.
     */
    private void savePersonalSettingsStatusOnDataBase(String status, String title) {
        SQLiteDatabase database = dbHelper.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("status", status);
        database.update("personal_settings", cv,
                "_ID = ?", new String[]{"" + (Integer.parseInt(title) + 1)});
        database.close();
    }

    /**
     * Deletes this vehicle's existing timers and inserts three disabled timers named Таймер 1 to
     * Таймер 3, each tagged with the spinner position as title and the current name.
     */
    private void createNewTimersOnDataBase() {
        cleanTimers();
        SQLiteDatabase database = dbHelper.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("title", autoPickerSpinner.getSelectedItemPosition());
        cv.put("status", "disable");
        cv.put("auto_name", autoName.getText().toString());
        cv.put("timer_name", "Таймер 1");
        // The heater type chooses the table: "hydronic" goes to timer_hydronic and every other
        // value to timer_airtronic.
        if (heaterPiker.getHeaterType().equals("hydronic")) {
            database.insert("timer_hydronic", null, cv);
        } else {
            database.insert("timer_airtronic", null, cv);
        }
        // The ContentValues object is reused, so it is cleared between the three inserts.
        cv.clear();
        cv.put("title", autoPickerSpinner.getSelectedItemPosition());
        cv.put("status", "disable");
        cv.put("auto_name", autoName.getText().toString());
        cv.put("timer_name", "Таймер 2");
        if (heaterPiker.getHeaterType().equals("hydronic")) {
            database.insert("timer_hydronic", null, cv);
        } else {
            database.insert("timer_airtronic", null, cv);
        }
        cv.clear();
        cv.put("title", autoPickerSpinner.getSelectedItemPosition());
        cv.put("status", "disable");
        cv.put("auto_name", autoName.getText().toString());
        cv.put("timer_name", "Таймер 3");
        if (heaterPiker.getHeaterType().equals("hydronic")) {
            database.insert("timer_hydronic", null, cv);
        } else {
            database.insert("timer_airtronic", null, cv);
        }
        cv.clear();

        database.close();
    }

    /**
     * Removes rows of the current heater's timer table whose title equals the selected spinner
     * position as text; only that one table is cleaned.
     */
    private void cleanTimers() {
        SQLiteDatabase database = dbHelper.getWritableDatabase();
        String table = " ";
        if (heaterPiker.getHeaterType().equals("hydronic")) {
            table = "timer_hydronic";
        } else {
            table = "timer_airtronic";
        }
        Cursor cursor = database.query(table, null, null, null, null, null, null);
        if (cursor.getCount() > 0) {
            if (cursor.moveToFirst()) {
                int idIndex = cursor.getColumnIndex("_ID");
                int titleIndex = cursor.getColumnIndex("title");

                do {
                    // title is compared as a string, so position 0 matches a stored "0"; matching
                    // rows are deleted one at a time by their _ID.
                    if (cursor.getString(titleIndex).equals("" + autoPickerSpinner.getSelectedItemPosition())) {
                        database.delete(table, "_ID = " + cursor.getString(idIndex), null);
                    }
                } while (cursor.moveToNext());
            }
        }
        cursor.close();
        database.close();
    }

    /**
     * Closes any open waiting dialog, then opens a new one only when the selected vehicle's cached
     * status is "registration".
     */
    private void showProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        if (personalSettingsList.get(autoPickerSpinner.getSelectedItemPosition()).getStatus().equals("registration")) {
            progressDialog = new ProgressDialog(ActivitySettings.this);
            progressDialog.setMessage("Ожидание ответа");
            progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Отмена", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            progressDialog.show();
            // The dialog can then be closed only by its cancel button, by the broadcast receiver,
            // or by the next call here.
            progressDialog.setCanceledOnTouchOutside(false);
        }
    }

    /**
     * The form is ready for registration only when the device phone is filled, the user phone is
     * filled, and the heater is not "disable" while the device is "ESTp".
     */
    private boolean isCorrectDataForSetUpNumberOnDevice() {
        if (TextUtils.isEmpty(easyStartTextPhone.getText())) {
            return false;
        }
        if (heaterPiker.getHeaterType().equals("disable") && deviceControlPiker.getPikedType().equals("ESTp")) {
            return false;
        }
        if (TextUtils.isEmpty(userPhone.getText())) {
            Log.d("LOG_TAG", "aaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaa");
            return false;
        }
        return true;
    }

    /**
     * Looks only at the first row of personal_settings: true when its status is "on",
     * "setupUserPhone" or "on_est", false for any other status or an empty table.
     */
    private boolean isAtLeastOneAutoComplete() {
        SQLiteDatabase database = dbHelper.getWritableDatabase();

        Cursor cursor = database.query("personal_settings", null, null, null, null, null, null);
        try{
            if (cursor.moveToFirst()) {
                int statusIndex = cursor.getColumnIndex("status");
                if (cursor.getString(statusIndex).equals("on")
                        || cursor.getString(statusIndex).equals("setupUserPhone")
                        || cursor.getString(statusIndex).equals("on_est") ) {
                    return true;
                } else return false;
            } else return false;
        }
        finally {
            cursor.close();
            database.close();
        }
    }

    /**
     * Counts rows with status "on" or "on_est" and returns true only when the count is exactly 2;
     * "setupUserPhone" does not count.
     */
    private boolean isAllAutoIsSetUp() {
        int setUpCount = 0;
        SQLiteDatabase database = dbHelper.getWritableDatabase();

        Cursor cursor = database.query("personal_settings", null, null, null, null, null, null);
        if (cursor.moveToFirst()) {
            int statusIndex = cursor.getColumnIndex("status");
            //  Считаем все настроенные транспортные средства
            do {
                String status = cursor.getString(statusIndex);
                if ("on".equals(status) ||
                        "on_est".equals(status)) {
                    setUpCount++;
                }
            } while (cursor.moveToNext());
        }

        cursor.close();
        database.close();
        if (setUpCount == 2) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Click handler of the send button: in developer mode it stores a test device and stops.
     * Otherwise it rejects a device phone already used by the other vehicle, checks both phone
     * formats, validates the form, saves it as "registration" and texts the device.
     */
    public void onClickSendNumberOnDevice(View view) {
        if(lContext.isDevelopeMode()){
            DevUtils.saveTestDevice(getApplicationContext());
            return;
        }

        smsDialogFunction();

        // Picks the other vehicle's record: position 0 compares with the second record if there is
        // one, position 1 with the first, and any other position compares with nothing.
        PersonalSettings testPersonalSettings = null;
        switch (autoPickerSpinner.getSelectedItemPosition()) {
            case 0:
                if (personalSettingsList.size() > 1) {
                    testPersonalSettings = personalSettingsList.get(1);
                }
                break;
            case 1:
                testPersonalSettings = personalSettingsList.get(0);
                break;
        }
        if (testPersonalSettings != null &&
                testPersonalSettings.getEasyStartTextPhone().equals(easyStartTextPhone.getText().toString())) {
            AlertDialog.Builder ad = new AlertDialog.Builder(ActivitySettings.this);
            ad.setTitle("Ошибка")
                    .setMessage("Устройство с этим номером телефона зарегистрированно в другом аккаунте")
                    .setNegativeButton("ОК", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
            AlertDialog alert = ad.create();
            alert.show();
            return;
        }
        // && binds tighter than ||, so this passes when both numbers are well formed or when the
        // warning was already acknowledged. Example: "+79991234567" and "8999123456" (10 digits)
        // fail the second check and show the warning unless the flag is set.
        if (checkPhoneNumber(easyStartTextPhone.getText().toString()) == true &&
                checkPhoneNumber(userPhone.getText().toString()) == true || globalWarningFlag == true) {

            if (isCorrectDataForSetUpNumberOnDevice()) {
                // Save first, then reload, so the list holds the status "registration" that
                // showProgressDialog checks.
                saveUserSettingsOnDataBase();
                getPersonalSettingsFromDataBase();
                SmsSender smsSender = new SmsSender(this);
                // The SMS body is "MP/" followed by the stored user phone and "*", sent using the
                // selected vehicle's record.
                smsSender.send(personalSettingsList.get(autoPickerSpinner.getSelectedItemPosition()),
                                "MP/" + personalSettingsList.get(autoPickerSpinner.getSelectedItemPosition()).getUserPhone() + "*");
                showProgressDialog();
            } else {
                AlertDialog.Builder ad = new AlertDialog.Builder(ActivitySettings.this);
                ad.setTitle("Ошибка")
                        .setMessage("Заполните все поля ввода")
                        .setNegativeButton("ОК", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                AlertDialog alert = ad.create();
                alert.show();
            }
        } else {
            AlertDialog.Builder ad = new AlertDialog.Builder(ActivitySettings.this);
            phoneTextColorChanger();
            ad.setTitle("ВНИМАНИЕ!")
                    .setMessage("Формат ввода номера:\nРФ - 8 (ХХХ) ХХХ-ХХХХ либо +7 (ХХХ) ХХХ-ХХХХ\nДругие страны – внутренний формат оператора\n")
                    .setNegativeButton("Продолжить", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            // Setting the flag lets the next tap on send or save go ahead without
                            // the format check.
                            globalWarningFlag = true;
                        }
                    });
            AlertDialog alert = ad.create();
            alert.show();
        }
    }

    /**
     * A number passes when it starts with "+7" and has 12 characters, or starts with "8" and has
     * 11. Example: "+79991234567" is true, "89991234567" is true, "79991234567" is false, and
     * anything shorter than 3 characters is false.
     */
    private boolean checkPhoneNumber(String str) {
        if (str.length() < 3) {
            return false;
        } else {
            Log.d("LOG_TAG", "SettingsActivity.    checkPhoneNumber =" + str.substring(0, 2));
            boolean correct = false;
            if (str.substring(0, 2).equals("+7")) {
                if (str.length() == 12) {
                    correct = true;
                }
            }
            if (str.substring(0, 1).equals("8")) {
                if (str.length() == 11) {
                    correct = true;
                }
            }
            return correct;
        }
    }

    /**
     * Colours each phone field black when it matches the checkPhoneNumber pattern and red
     * otherwise; fields of 3 characters or fewer keep their current colour.
     */
    private void phoneTextColorChanger() {
        if (userPhone.getText().toString().length() > 3) {
            Log.d("LOG_TAG", "AAAAAAAAAAAAAAAAAAAAAA-1");
            if (userPhone.getText().toString().substring(0, 2).equals("+7")) {
                if (userPhone.getText().toString().length() == 12) {
                    userPhone.setTextColor(Color.BLACK);
                    Log.d("LOG_TAG", "+7B");
                } else {
                    userPhone.setTextColor(Color.RED);
                }
            } else if (userPhone.getText().toString().substring(0, 1).equals("8")) {
                if (userPhone.getText().toString().length() == 11) {
                    userPhone.setTextColor(Color.BLACK);
                    Log.d("LOG_TAG", "8 B");
                } else {
                    userPhone.setTextColor(Color.RED);
                }
            } else {
                userPhone.setTextColor(Color.RED);
                Log.d("LOG_TAG", "uP = red");
            }
        }
        if (easyStartTextPhone.getText().toString().length() > 3) {
            Log.d("LOG_TAG", "AAAAAAAAAAAAAAAAAAAAAA-2");
            if (easyStartTextPhone.getText().toString().substring(0, 2).equals("+7")) {
                if (easyStartTextPhone.getText().toString().length() == 12) {
                    easyStartTextPhone.setTextColor(Color.BLACK);
                    Log.d("LOG_TAG", "est=+7B");
                } else {
                    easyStartTextPhone.setTextColor(Color.RED);
                }
            } else if (easyStartTextPhone.getText().toString().substring(0, 1).equals("8")) {
                if (easyStartTextPhone.getText().toString().length() == 11) {
                    easyStartTextPhone.setTextColor(Color.BLACK);
                    Log.d("LOG_TAG", "est=8 B");
                } else {
                    easyStartTextPhone.setTextColor(Color.RED);
                }
            } else {
                easyStartTextPhone.setTextColor(Color.RED);
                Log.d("LOG_TAG", "est=red");
            }
        }
    }

    /**
     * True when any cached vehicle has status "on" or "setupUserPhone", the statuses only reached
     * through the SMS registration path; "on_est" records do not count.
     */
    boolean haveESTp() {
        boolean result = false;

        for (int i = 0; i < personalSettingsList.size(); i++) {
            String string = personalSettingsList.get(i).getStatus();
            if (string.equals("on") ||
                    string.equals("setupUserPhone")) {
                result = true;
            }
        }
        return result;
    }
}

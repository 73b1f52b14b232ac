/*
 * Lets the user pick one of the stored vehicle profiles and a query type, sends the matching SMS
 * command through SmsSender, and shows the reply in a text view with an optional follow-up button.
 * A reply can come in two ways: as an smsBody extra when the screen opens, which setUpView shows,
 * or as a broadcast while the screen is resumed, which the receiver shows. Profiles whose device
 * type is "EST" use a three-entry query list. trancformateQueryType turns a full-list index into
 * an index in that short list, and deTrancformateQueryType turns it back, so the command and
 * formatting code always work with full-list indices. The location reply is parsed into a
 * CellLocation, posted to a geolocation endpoint on a background task, and the returned
 * coordinates open ActivityMap.
 */
package ru.solnovik.easystarttext.view.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.solnovik.easystarttext.CellLocation;
import ru.solnovik.easystarttext.DatBaz;
import ru.solnovik.easystarttext.PersonalSettings;
import ru.solnovik.easystarttext.R;
import ru.solnovik.easystarttext.SmsSender;
import ru.solnovik.easystarttext.service.LocalContext;

public class ActivityQuery extends BaseActivity {

    /**
     * Tag for every Log.d call in this class, including the static POST helper.
     */
    private static final String LOG_TAG = "EasyStartText+";

    /**
     * Holds only the profiles that pass the status filter in getPersonalSettingsFromDataBase, in
     * cursor order. Vehicle spinner positions, autoPositionInt and the broadcast's vehicle index
     * all index into this list.
     */
    ArrayList<PersonalSettings> personalSettingsList;

    DatBaz dbHelper;

    Toolbar toolbar;

    /**
     * The query spinner holds either queryType or queryTypeEST, depending on the selected
     * profile's device type, so its positions are not always full-list indices.
     */
    Spinner queryTypeSpinner;
    Spinner autoPickerSpinner;
    /**
     * The second button is hidden or shown, and relabelled, by setUpView and showSecondButton
     * depending on the query.
     */
    TextView buttonSecondText;
    View buttonSecond;

    /**
     * Shows the formatted reply. mapListener later reads its text back as the raw SMS to parse for
     * cell data.
     */
    TextView requestView;

    /**
     * Index into personalSettingsList of the profile that commands are sent to and replies are
     * formatted for. It is 0 unless the intent, the receiver or the two-profile picker changes it.
     */
    int autoPositionInt;
    /**
     * Current query spinner position. For EST profiles this is a short-list index, so readers
     * convert it with deTrancformateQueryType before use.
     */
    int queryPositionInt;
    /**
     * Counts how many times setUpView has shown the launch smsBody. At the second display the body
     * is dropped.
     */
    int smsBodyCounter;

    /**
     * Reply text from the launch intent. It stays set only until setUpView has shown it twice or a
     * broadcast replaces it.
     */
    String smsBody;

    /**
     * Action the receiver listens for. Senders must put the vehicle index in PARAM_TITLE and the
     * full-list query index in PARAM_QUERY_TYPE, both as decimal text, and the reply text in
     * PARAM_SMS_BODY.
     */
    public static final String BROADCAST_ACTION = "solnovik.easystarttextplus.activityquery.broadcast";
    public static final String PARAM_TITLE = "title";
    public static final String PARAM_QUERY_TYPE = "queryType";
    public static final String PARAM_SMS_BODY = "smsBody";

    public static final String APP_PREFERENCES = "mysettings"; // Имя файла настроек
    /**
     * Preference keys. onClickRequest writes "1" under the device-time or user-phone key before
     * sending those queries. The geolocation URL key overrides the default endpoint in
     * mapListener.
     */
    public static final String APP_PREFERENCES_DEVICE_TIME = "queryDeviceTime";
    public static final String APP_PREFERENCES_USER_PHONE = "queryUserPhone";
    public static final String APP_PREFERENCES_GEOLOCATION_URL = "geolocationUrl";

    /**
     * Full query list whose indices 0 to 6 are the command numbers used by onClickRequest,
     * formatRequestText, setUpView and showSecondButton: heater status, timers, balance, fault
     * codes, device time, owner number, location.
     */
    String[] queryType = {"Состояние отопителя", "Состояние таймеров", "Баланс", "Коды неисправности",
            "Установленое время EasyStart Text+", "Номер владельца EasyStart Text+", "Местоположение"};

    /**
     * Short list for EST profiles. Its positions 0, 1 and 2 correspond to full-list indices 0, 2
     * and 3.
     */
    String[] queryTypeEST  = {"Состояние отопителя", "Баланс", "Код неисправности"};

    /**
     * Reads the launch extras, loads the profiles, and fills both spinners. Spinner listeners then
     * drive setUpView as selections are made.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_query);

        // Defaults apply when the extras are missing or not numeric, so the screen starts on the
        // first profile and the first query.
        smsBodyCounter = 0;
        queryPositionInt = 0;
        autoPositionInt = 0;
        String autoPosition;
        String queryPosition;
        String smsBodyExtra;

        Intent intent = getIntent();
        autoPosition = intent.getStringExtra("autoPosition");
        queryPosition = intent.getStringExtra("queryPosition");
        smsBodyExtra = intent.getStringExtra("smsBody");

        // Parse failures are swallowed, leaving the default 0. For example, autoPosition "1"
        // selects the second profile and "x" keeps 0.
        if (autoPosition != null && autoPosition.length() > 0) {
            try {
                autoPositionInt = Integer.parseInt(autoPosition);
            } catch (Exception e) {}
        }
        if (queryPosition != null && queryPosition.length() > 0) {
            try {
                queryPositionInt = Integer.parseInt(queryPosition);
            } catch (Exception e) {}
        }

        // An empty body counts as no body, so setUpView shows nothing for it.
        if (smsBodyExtra != null && smsBodyExtra.length() > 0) {
            smsBody = smsBodyExtra;
        }

        // initialization must run first because it creates dbHelper and finds the spinners that
        // the following steps use.
        initialization();

        getPersonalSettingsFromDataBase();

        // The bounds check covers an empty profile list or an out-of-range intent index, and both
        // fall back to the full list. For an EST profile, queryPosition 2 (balance) becomes
        // spinner position 1.
        if (autoPositionInt < personalSettingsList.size() &&
                personalSettingsList.get(autoPositionInt).getDeviceType().equals("EST")) {
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, queryTypeEST);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            queryTypeSpinner.setAdapter(adapter);
            queryTypeSpinner.setSelection(trancformateQueryType(queryPositionInt));
        } else {
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, queryType);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            queryTypeSpinner.setAdapter(adapter);
            queryTypeSpinner.setSelection(queryPositionInt);
        }

        // Each selection, including the one the spinner reports after its adapter is set, stores
        // the spinner position and rebuilds the button and reply view.
        queryTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                queryPositionInt = position;
                setUpView(queryPositionInt);
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        // With no stored profiles, the vehicle spinner keeps no adapter, and later calls that look
        // up its selected position bail out through their catch blocks.
        if (personalSettingsList.size() > 0) {
            String[] adapterArray = new String[personalSettingsList.size()];
            for (int i = 0; i < personalSettingsList.size(); i++) {
                adapterArray[i] = personalSettingsList.get(i).getAutoName();
            }

            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, adapterArray);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            autoPickerSpinner.setAdapter(adapter);
        }

        // Only with exactly two profiles do the intent's vehicle index and a selection listener
        // get applied. With any other count, autoPositionInt keeps the value parsed from the
        // intent.
        if (personalSettingsList.size() == 2) {
            autoPickerSpinner.setSelection(autoPositionInt);

            autoPickerSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view,
                                           int position, long id) {
                    autoPositionInt = position;

                    setUpView(queryPositionInt);

                    // Switching profiles swaps the query list for the new device type. Setting the
                    // adapter makes the query spinner report a selection again, which runs
                    // setUpView once more.
                    if (personalSettingsList.get(autoPositionInt).getDeviceType().equals("EST")) {
                        ArrayAdapter<String> adapter = new ArrayAdapter<String>(ActivityQuery.this, android.R.layout.simple_spinner_item, queryTypeEST);
                        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        queryTypeSpinner.setAdapter(adapter);
                        queryTypeSpinner.setSelection(trancformateQueryType(queryPositionInt));
                    } else {
                        ArrayAdapter<String> adapter = new ArrayAdapter<String>(ActivityQuery.this, android.R.layout.simple_spinner_item, queryType);
                        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        queryTypeSpinner.setAdapter(adapter);
                        queryTypeSpinner.setSelection(queryPositionInt);
                    }


                }

                @Override
                public void onNothingSelected(AdapterView<?> arg0) {

                }
            });
        }

        super.onCreate(savedInstanceState);

    }

    /**
     * Shows a reply that arrives while the screen is resumed. Messages with non-numeric indices, a
     * missing body, or indices outside the profile list or the seven full queries are ignored.
     */
    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String title = intent.getStringExtra(PARAM_TITLE);
            String queryTypeExtra = intent.getStringExtra(PARAM_QUERY_TYPE);
            String bodyStr = intent.getStringExtra(PARAM_SMS_BODY);

            int autoPosition;
            int queryPosition;
            try {
                autoPosition = Integer.parseInt(title);
                queryPosition = Integer.parseInt(queryTypeExtra);
            } catch (NumberFormatException e) {
                return;
            }
            if (bodyStr == null
                    || autoPosition < 0 || autoPosition >= personalSettingsList.size()
                    || queryPosition < 0 || queryPosition >= queryType.length) {
                return;
            }

            autoPositionInt = autoPosition;
            // The new reply replaces the one the screen was opened with.
            smsBody = null;
            // The EST list holds three queries, so its spinner takes the converted position.
            queryPositionInt = personalSettingsList.get(autoPositionInt).getDeviceType().equals("EST")
                    ? trancformateQueryType(queryPosition) : queryPosition;

            // Both spinners are moved to match the reply. formatRequestText still gets the
            // original full-list index because it works on full-list numbering.
            autoPickerSpinner.setSelection(autoPositionInt);
            queryTypeSpinner.setSelection(queryPositionInt);
            requestView.setText(formatRequestText(bodyStr, autoPositionInt, queryPosition));

            // The spinner selection changes above run setUpView, which hides the second button.
            // Showing the button a second later keeps that reset from hiding the follow-up action
            // for this reply.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showSecondButton(queryPosition);
                }
            }, 1000);

        }
    };

    /**
     * Tells the shared LocalContext that this screen is in front and starts listening for reply
     * broadcasts. onPause reverses both, so replies are applied only while the screen is visible.
     */
    @Override
    protected void onResume() {
        lContext.setCurrentScreen(LocalContext.SCREEN_QUERY);
        super.onResume();
        registerReceiver(broadcastReceiver, new IntentFilter(BROADCAST_ACTION));
    }

    @Override
    protected void onPause() {
        lContext.setCurrentScreen(-1);
        super.onPause();
        unregisterReceiver(broadcastReceiver);
    }

    /**
     * Creates the database helper and looks up the views. onCreate calls it before any view or
     * database use.
     */
    private void initialization() {

        dbHelper = new DatBaz(this);

        initToolbar();

        queryTypeSpinner = (Spinner) findViewById(R.id.query_type_picker_spinner);
        autoPickerSpinner = (Spinner) findViewById(R.id.auto_picker_spinner);
        buttonSecond = findViewById(R.id.second_button);
        buttonSecondText = (TextView)findViewById(R.id.second_button_text);

        requestView = (TextView) findViewById(R.id.request_view);
    }

    /**
     * Sets the toolbar title, colour and icon, and routes the toolbar's back label to the same
     * handler as the system back key.
     */
    private void initToolbar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        TextView textTitle = (TextView) toolbar.findViewById(R.id.text_title);
        textTitle.setText("Сервис");
        textTitle.setTextColor(getResources().getColor(R.color.blue));
        ImageView imageView = (ImageView) toolbar.findViewById(R.id.logo_image);
        imageView.setImageResource(R.drawable.icon_service);
        TextView backPress = (TextView) toolbar.findViewById(R.id.back_press);
        backPress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
    }

    /**
     * Returns to ActivityMenu when any loaded profile has status "on" or "setupUserPhone", and
     * otherwise to ActivityMenuSecond. CLEAR_TOP drops any screens above that menu in the task
     * before this one finishes.
     */
    @Override
    public void onBackPressed() {
        Intent intent;
        if (haveESTp()) {
            intent = new Intent(getApplicationContext(), ActivityMenu.class);
        } else {
            intent = new Intent(getApplicationContext(), ActivityMenuSecond.class);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);

        this.finish();
    }

    /**
     * Rebuilds personalSettingsList from every row of personal_settings. Rows with a null name are
     * skipped, and only rows whose status is "on", "setupUserPhone" or "on_est" are kept.
     */
    private void getPersonalSettingsFromDataBase() {
        personalSettingsList = new ArrayList<>();

        SQLiteDatabase db = dbHelper.getWritableDatabase();

        Cursor personalSettingsCursor = db.query("personal_settings", null, null, null, null, null, null);

        if (personalSettingsCursor.moveToFirst()) {

            int titleColIndex = personalSettingsCursor.getColumnIndex("title");
            int autoNameColIndex = personalSettingsCursor.getColumnIndex("name");
            int autoTypeColIndex = personalSettingsCursor.getColumnIndex("auto_type");
            int easyStartTextPhoneColIndex = personalSettingsCursor.getColumnIndex("easy_start_text_phone");
            int requestBalanceColIndex = personalSettingsCursor.getColumnIndex("request_balance");
            int heaterTypeColIndex = personalSettingsCursor.getColumnIndex("heater_type");
            int deviceTypeColIndex = personalSettingsCursor.getColumnIndex("device_type");
            int userPhoneColIndex = personalSettingsCursor.getColumnIndex("user_phone");
            int statusColIndex = personalSettingsCursor.getColumnIndex("status");
            do {
                if (personalSettingsCursor.getString(autoNameColIndex) != null) {
                    PersonalSettings ps = new PersonalSettings();

                    ps.setTitle(personalSettingsCursor.getString(titleColIndex));
                    ps.setAutoName(personalSettingsCursor.getString(autoNameColIndex));
                    ps.setAutoType(personalSettingsCursor.getString(autoTypeColIndex));
                    ps.setEasyStartTextPhone(personalSettingsCursor.getString(easyStartTextPhoneColIndex));
                    ps.setRequestBalance(personalSettingsCursor.getString(requestBalanceColIndex));
                    ps.setHeaterType(personalSettingsCursor.getString(heaterTypeColIndex));
                    // getColumnIndex gives -1 when the table has no device_type column, and in
                    // that case the profile's device type is not set.
                    if (deviceTypeColIndex > 0) ps.setDeviceType(personalSettingsCursor.getString(deviceTypeColIndex));
                    ps.setUserPhone(personalSettingsCursor.getString(userPhoneColIndex));
                    String status = personalSettingsCursor.getString(statusColIndex);
                    ps.setStatus(status);
                    if (status.equals("on") || status.equals("setupUserPhone") || status.equals("on_est"))
                    personalSettingsList.add(ps);
                }
            } while (personalSettingsCursor.moveToNext());
        }
        personalSettingsCursor.close();
        db.close();
    }

    /**
     * Takes a query spinner position, converts it to a full-list index for EST profiles, and shows
     * the settings button for the time (4) or owner-number (5) queries. While a launch smsBody is
     * pending, it also formats that body and shows the matching follow-up button.
     */
    private void setUpView(int position) {

        // Starts from a hidden, blank button so that a query with no follow-up shows none.
        buttonSecond.setVisibility(View.INVISIBLE);
        buttonSecondText.setText("");

        // The device type comes from the vehicle spinner's current position. If there is no
        // adapter or the position is out of range, the lookup throws and the view is left reset.
        String deviceType;
        try {
            deviceType = personalSettingsList.get(autoPickerSpinner.getSelectedItemPosition()).getDeviceType();
        } catch (Exception e) {
            return;
        }

        if ("EST".equals(deviceType)) {
            position = deTrancformateQueryType(position);
        }

        if (position == 4) {
            buttonSecond.setVisibility(View.VISIBLE);
            buttonSecond.setOnClickListener(activitySettingsListener);
            buttonSecondText.setText("Установить время");
        }
        if (position == 5) {
            buttonSecond.setVisibility(View.VISIBLE);
            buttonSecond.setOnClickListener(activitySettingsListener);
            buttonSecondText.setText("Установить номер");
        }


        // The launch body is shown on the first two calls, which are the selection events fired
        // while the spinners are set up, and is then cleared so that later user selections do not
        // redisplay it.
        if (smsBody != null && smsBody.length() > 0) {
            requestView.setText(formatRequestText(smsBody, autoPositionInt, position));
            showSecondButton(position);
            smsBodyCounter++;
            if (smsBodyCounter == 2) smsBody = null;
        }
    }

    /**
     * Opens ActivitySettings with the current vehicle index passed as text, used by the time and
     * owner-number buttons.
     */
    View.OnClickListener activitySettingsListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent intent = new Intent(ActivityQuery.this, ActivitySettings.class);
            intent.putExtra("firstSelectedPosition", "" + autoPositionInt);
            startActivity(intent);
        }
    };

    /**
     * Takes a full-list index and sets the follow-up action for it: 3 sends the fault-reset SMS, 4
     * and 5 open settings, and 6 looks up the location on a map. Any other index leaves the button
     * hidden with a no-op listener.
     */
    private void showSecondButton(int position) {
        buttonSecond.setVisibility(View.INVISIBLE);
        buttonSecond.setOnClickListener(emptyListener);
        buttonSecondText.setText("");

        switch (position) {
            case 3:
                buttonSecond.setVisibility(View.VISIBLE);
                buttonSecond.setOnClickListener(resetErrors);
                buttonSecondText.setText("Сброс кодов неисправности");
                break;
            case 4:
                buttonSecond.setVisibility(View.VISIBLE);
                buttonSecond.setOnClickListener(activitySettingsListener);
                buttonSecondText.setText("Установить время");
                break;
            case 5:
                buttonSecond.setVisibility(View.VISIBLE);
                buttonSecond.setOnClickListener(activitySettingsListener);
                buttonSecondText.setText("Установить номер");
                break;
            case 6:
                buttonSecond.setVisibility(View.VISIBLE);
                buttonSecond.setOnClickListener(mapListener);
                buttonSecondText.setText("Показать на карте");
                break;
        }
    }

    /**
     * Needs a network connection. The URL is the stored geolocation URL, or the default endpoint,
     * with the API key string resource appended. The second task argument is the reply text
     * currently on screen, which holds the cell data to parse.
     */
    View.OnClickListener mapListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // проверить есть ли интернет
            if (isConnected()) {
                new HttpAsyncTask().execute(getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE)
                                .getString(APP_PREFERENCES_GEOLOCATION_URL, "https://www.googleapis.com/geolocation/v1/geolocate?key=")
                                + getString(R.string.API_KEY),
                        requestView.getText().toString());
            } else {
                Toast toast = Toast.makeText(ActivityQuery.this, "Нет соединения", Toast.LENGTH_SHORT);
                toast.show();
            }
        }
    };

    /**
     * Sends the fault-code reset command to the profile at autoPositionInt.
     */
    View.OnClickListener resetErrors = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            SmsSender smsSender = new SmsSender(ActivityQuery.this);
            smsSender.send(personalSettingsList.get(autoPositionInt), "AF del*");
        }
    };

    View.OnClickListener emptyListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

        }
    };

    /**
     * Sends the command for the selected query to the profile at autoPositionInt. It takes a View
     * so it can serve as a click handler. It clears the reply view first, so the next broadcast
     * fills it.
     */
    public void onClickRequest (View view) {
        String deviceType;
        try {
            deviceType = personalSettingsList.get(autoPickerSpinner.getSelectedItemPosition()).getDeviceType();
        } catch (Exception e) {
            return;
        }
        // For EST profiles, the spinner position is mapped back to a full-list index. For example,
        // short position 1 becomes 2, which is the balance command.
        int type = queryPositionInt;
        String request = "";
        requestView.setText("");
        SmsSender smsSender = new SmsSender(this);

        if ("EST".equals(deviceType)) {
            type = deTrancformateQueryType(type);
        }

        if (type == 0) {
            if (personalSettingsList.get(autoPickerSpinner.getSelectedItemPosition()).getDeviceType().equals("EST")) {
                request = "?";
            } else {
                request = "09*";
            }
            smsSender.send(personalSettingsList.get(autoPositionInt), request);
        }
        if (type == 1) {
            request = "T?";
            smsSender.send(personalSettingsList.get(autoPositionInt), request);
        }
        // The balance command wraps the profile's stored balance request, with a prefix that
        // depends on the device type. A stored value of "100" gives ":59#100*" for EST and
        // "/59#100*" otherwise.
        if (type == 2) {
            if (personalSettingsList.get(autoPositionInt).getDeviceType().equals("EST")) {
                request = ":59#" + personalSettingsList.get(autoPositionInt).getRequestBalance() + "*";
            } else {
                request = "/59#" + personalSettingsList.get(autoPositionInt).getRequestBalance() + "*";
            }
            smsSender.send(personalSettingsList.get(autoPositionInt), request);
        }
        if (type == 3) {
            request = "AF*";
            smsSender.send(personalSettingsList.get(autoPositionInt), request);
        }
        // Writes the "1" flag under the device-time key before sending. The owner-number branch
        // below does the same with its own key.
        if (type == 4) {
            SharedPreferences preferences = getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(APP_PREFERENCES_DEVICE_TIME, "1");
            editor.apply();
            request = "DT?";
            smsSender.send(personalSettingsList.get(autoPositionInt), request);
        }
        if (type == 5) {
            SharedPreferences preferences = getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(APP_PREFERENCES_USER_PHONE, "1");
            editor.apply();
            request = "MP?";
            smsSender.send(personalSettingsList.get(autoPositionInt), request);
        }
        if (type == 6) {
            request = "?*";
            smsSender.send(personalSettingsList.get(autoPositionInt), request);
        }
    }

    /**
     * Turns a raw reply into display text according to the full-list query index. Balance, timers,
     * fault codes and location replies, and any unknown index, come back unchanged. The location
     * text must stay raw because mapListener parses it later.
     */
    private String formatRequestText (String smsBody, int autoPositionInt, int queryPositionInt) {

        StringBuilder stringBuilder = new StringBuilder();
        int idx;

        if (queryPositionInt == 2) { // Проверка баланса
            return smsBody;
        }

        if (queryPositionInt == 1) { // Проверка таймеров

            return smsBody;
        }

        // Builds status lines. For "ON T=25 V=12.5" it gives the "on" line, the temperature label
        // for the profile's heater type, "°C: 25 " and then the battery label with "12.5". A body
        // containing neither ON nor OFF gets no state line.
        if (queryPositionInt == 0) {
            if (smsBody.indexOf("ON") >= 0) stringBuilder.append("Отопитель: включен\n");
            if (smsBody.indexOf("OFF") >= 0) stringBuilder.append("Отопитель: выключен\n");
            if (personalSettingsList.get(autoPositionInt) != null) {
                switch (personalSettingsList.get(autoPositionInt).getHeaterType()) {
                    case "hydronic":
                        stringBuilder.append("Температура охлаждающей жидкости, ");
                    break;
                    case "airtronic":
                        stringBuilder.append("Температура, ");
                    break;
                }
            } else {
                stringBuilder.append("Температура охлаждающей жидкости, ");
            }
            // The temperature is the text between "T=" and "V=". If "V=" is missing, the end index
            // is -1, substring throws, and the temperature value is left out.
            try {
                stringBuilder.append("\u00b0C: ").append(smsBody.substring(smsBody.indexOf("T=") + 2, smsBody.indexOf("V=")));
            } catch (Exception e) {
                // ошибка не показываем
            }

            try {
                stringBuilder.append("Аккумулятор, В: ").append(smsBody.substring(smsBody.indexOf("V=") + 2, smsBody.length()));
            } catch (Exception e) {
                // ошибка не показываем
            }

            return stringBuilder.toString();
        }

        if (queryPositionInt == 3) {

            return smsBody;
        }

        // The weekday comes from getDay, and the time is everything from character 9 on. A body
        // shorter than nine characters makes substring throw out of this method.
        if (queryPositionInt == 4) { // Проверка времени
            stringBuilder.append("День недели: ").append(getDay(smsBody)).append("\n");
            stringBuilder.append("Время: ").append(smsBody.substring(9, smsBody.length()));
            return stringBuilder.toString();
        }

        // Keeps only the text after the "MP/ok/" marker, so "MP/ok/123" shows "123". Without the
        // marker the whole body is shown.
        if (queryPositionInt == 5) {

            idx = smsBody.indexOf("MP/ok/");

            if (idx >= 0) {
                stringBuilder.append(smsBody.substring(smsBody.indexOf("MP/ok/") + 6, smsBody.length()));
                return stringBuilder.toString();
            } else {
                stringBuilder.append(smsBody);
                return stringBuilder.toString();
            }
        }

        if (queryPositionInt == 6) {
            return smsBody;
        }

        stringBuilder.append(smsBody);
        return stringBuilder.toString();
    }

    /**
     * Sends the parsed cells as {"cellTowers":[...]} JSON to the geolocation URL. It returns the
     * response's "location" object, or null when the request, the parsing or the response fails,
     * since every exception is caught and only logged.
     */
    public static JSONObject POST(String url, CellLocation cellLocation) {
        Log.d(LOG_TAG, "POST");
        JSONObject result = null;

        try {
            HttpClient client = new DefaultHttpClient();
            HttpPost post = new HttpPost(url);

            JSONObject holder = new JSONObject();
            JSONObject currentCell;
            JSONArray array = new JSONArray();

            for (int cellCounter = 0; cellCounter < cellLocation.size(); cellCounter++) {
                currentCell = new JSONObject();
                Log.d(LOG_TAG, "CID: " + cellLocation.getCID(cellCounter) + "  LAC=" + cellLocation.getLAC(cellCounter));
                // CID and LAC arrive as hexadecimal text. For example, "1A2B" becomes 6699. A
                // non-hex value throws NumberFormatException, which ends the request with a null
                // result.
                currentCell.put("cellId", Integer.parseInt(cellLocation.getCID(cellCounter), 16));
                currentCell.put("locationAreaCode", Integer.parseInt(cellLocation.getLAC(cellCounter), 16));
                // Every tower entry gets the same country and network codes from the CellLocation.
                currentCell.put("mobileCountryCode", cellLocation.getMCC());
                currentCell.put("mobileNetworkCode", cellLocation.getMNC());

                array.put(currentCell);
            }
            holder.put("cellTowers", array);

            StringEntity se = new StringEntity(holder.toString());
            post.setEntity(se);

            post.setHeader("Accept", "application/json");
            post.setHeader("Content-type", "application/json");

            HttpResponse response = client.execute(post);

            InputStream in = response.getEntity().getContent();

            // The response body is reduced to its "location" object, which holds "lat" and "lng"
            // when the service finds a position.
            if (in != null) {
                result = convertInputStreamToJsonObj(in);
            }

        } catch (Exception e) {
            Log.d(LOG_TAG, "error catch");
        }

        return result;
    }

    /**
     * Joins the response lines without separators and returns "lng-lat" from the "location"
     * object. If the JSON has no location, it returns the raw text unchanged.
     */
    private static String convertInputStreamToString(InputStream inputStream) throws IOException {

        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));

        String line = "";
        String result = "";

        while ((line = bufferedReader.readLine()) != null) result += line;
        inputStream.close();
        try {
            JSONObject object = new JSONObject(result);
            JSONObject location = object.getJSONObject("location");
            result = location.get("lng") + "-" + location.get("lat");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Joins the lines without separators and returns the nested "location" object. It returns null
     * when the text is not JSON or has no "location" key.
     */
    private static JSONObject convertInputStreamToJsonObj(InputStream inputStream) throws IOException {
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));

        String line = "";
        String result = "";

        while ((line = bufferedReader.readLine()) != null) result += line;
        inputStream.close();

        JSONObject jsonObject = null;

        try {
            JSONObject object = new JSONObject(result);
            jsonObject = object.getJSONObject("location");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject;
    }

    /**
     * Returns true only when an active network exists and reports itself connected. mapListener
     * checks this before starting the lookup.
     */
    public boolean isConnected(){
        ConnectivityManager connMgr = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected())
            return true;
        else
            return false;
    }

    /**
     * Returns the weekday name for the first two-letter code found, checked from MO to SU,
     * anywhere in the body. A body containing no code gives an empty string.
     */
    private String getDay(String smsBody) {
        if (smsBody.indexOf("MO") >= 0) return "Понедельник";
        if (smsBody.indexOf("TU") >= 0) return "Вторник";
        if (smsBody.indexOf("WE") >= 0) return "Среда";
        if (smsBody.indexOf("TH") >= 0) return "Четверг";
        if (smsBody.indexOf("FR") >= 0) return "Пятница";
        if (smsBody.indexOf("SA") >= 0) return "Суббота";
        if (smsBody.indexOf("SU") >= 0) return "Воскресенье";
        return "";
    }

    /**
     * Returns true if any loaded profile has status "on" or "setupUserPhone". Profiles with status
     * "on_est" do not count.
     */
    boolean haveESTp() {
        boolean flag = false;
        for (int i = 0; i < personalSettingsList.size(); i++) {
            String status = personalSettingsList.get(i).getStatus();
            if (status.equals("on") || status.equals("setupUserPhone")) flag = true;
        }
        return flag;
    }


    /**
     * Runs the cell parsing and HTTP request off the main thread, then opens the map on the main
     * thread.
     */
    private class HttpAsyncTask extends AsyncTask<String, Void, JSONObject> {
        @Override
        protected JSONObject doInBackground(String... params) {
            String url = params[0];
            String smsBody = params[1];
            CellLocation cellLocation = new CellLocation(smsBody);
            // An SMS that CellLocation cannot parse skips the network call. The "error" key
            // carries a message for onPostExecute to show.
            if(!cellLocation.isCorrect()) {
                try {
                    JSONObject errorJson = new JSONObject();
                    errorJson.put("error", "Не смог правильно разобрать СМС");
                    return errorJson;
                } catch (JSONException e) {
                    e.printStackTrace();
                    return null;
                }
            }
            return POST(url, cellLocation);
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            // Null means the request or the response parsing failed inside POST.
            if (result == null) {
                Toast.makeText(getApplicationContext(), "Не получилось забрать координаты у Google", Toast.LENGTH_LONG).show();
                return;
            }

            if (result.has("error")) {
                Toast.makeText(getApplicationContext(), result.optString("error", "Случилась непонятная ошибка"), Toast.LENGTH_LONG).show();
                return;
            }
            String autoName;
            // The map title uses the profile selected in the vehicle spinner. With none selected,
            // it falls back to "NONE" after a warning toast and still opens the map.
            int autoPosition = autoPickerSpinner.getSelectedItemPosition();
            if (personalSettingsList.isEmpty() || autoPosition == -1 || autoPosition >= personalSettingsList.size()) {
                autoName = "NONE";
                Toast.makeText(getApplicationContext(), R.string.error_auto_not_checked, Toast.LENGTH_LONG).show();
            } else {
                autoName = personalSettingsList.get(autoPosition).getAutoName();
            }

            String lat;
            String lng;
            try {
                lng = result.getString("lng");
                lat = result.getString("lat");
                // Empty coordinates end the flow with no message. A missing key throws
                // JSONException and shows the bad-coordinates toast instead.
                if (lat.length() == 0 || lng.length() == 0) return;
                Intent intent = new Intent(ActivityQuery.this, ActivityMap.class);
                intent.putExtra("name", autoName);
                intent.putExtra("lat", lat);
                intent.putExtra("lng", lng);
                startActivity(intent);
            } catch (JSONException e) {
                Toast.makeText(getApplicationContext(), "Google прислал неправильные координаты", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Maps a short EST list position to a full-list index: 0→0, 1→2, 2→3. Any other value gives 0.
     */
    private int deTrancformateQueryType(int position) {

        if (position == 0) return 0;
        if (position == 1) return 2;
        if (position == 2) return 3;

        return 0;
    }

    /**
     * Maps a full-list index to a short EST list position: 0→0, 2→1, 3→2. Indices with no EST
     * entry, such as 4 (time), give 0.
     */
    private int trancformateQueryType(int position) {

        if (position == 0) return 0;
        if (position == 2) return 1;
        if (position == 3) return 2;

        return 0;
    }
}

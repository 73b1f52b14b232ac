package ru.solnovik.easystarttext.view.activity;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import ru.solnovik.easystarttext.DatBaz;
import ru.solnovik.easystarttext.PersonalSettings;
import ru.solnovik.easystarttext.R;

public class ActivityUserInformation extends AppCompatActivity {

    ArrayList<PersonalSettings> personalSettingsList;
    DatBaz dbHelper;
    Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_information);

        initialization();

        getPersonalSettingsFromDataBase();
    }

    private void initialization() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        dbHelper = new DatBaz(this);
        setSupportActionBar(toolbar);
        ((TextView) toolbar.findViewById(R.id.text_title)).setText("Информация пользователя");
        ((TextView) toolbar.findViewById(R.id.text_title)).setTextColor(getResources().getColor(R.color.blue));
        ((ImageView) toolbar.findViewById(R.id.logo_image)).setImageResource(R.drawable.icon_user_info);
        ((TextView) toolbar.findViewById(R.id.back_press)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    @Override
    public void onBackPressed() {
        Intent intent;

        if (haveESTp())
            intent = new Intent(getApplicationContext(), ActivityMenu.class);
        else intent = new Intent(getApplicationContext(), ActivityMenuSecond.class);

        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }

    private void getPersonalSettingsFromDataBase() {
        personalSettingsList = new ArrayList<>();
        SQLiteDatabase db = dbHelper.getWritableDatabase();


        final Cursor c = db.query("personal_settings", null, null, null, null, null, null);

        if (c.moveToFirst()) {
            int titleColIndex = c.getColumnIndex("title");
            int autoNameColIndex = c.getColumnIndex("name");
            int autoTypeColIndex = c.getColumnIndex("auto_type");
            int autoPhoneColIndex = c.getColumnIndex("easy_start_text_phone");
            int autoBalanceColIndex = c.getColumnIndex("request_balance");
            int autoHeaterTypeColIndex = c.getColumnIndex("heater_type");
            int deviceTypeColIndex = c.getColumnIndex("device_type");
            int userPhoneColIndex = c.getColumnIndex("user_phone");
            int statusColIndex = c.getColumnIndex("status");

            do {
                if (c.getString(autoNameColIndex) != null) {
                    String status;
                    PersonalSettings ps = new PersonalSettings();
                    ps.setTitle(c.getString(titleColIndex));
                    ps.setAutoName(c.getString(autoNameColIndex));
                    ps.setAutoType(c.getString(autoTypeColIndex));
                    ps.setEasyStartTextPhone(c.getString(autoPhoneColIndex));
                    ps.setRequestBalance(c.getString(autoBalanceColIndex));
                    ps.setHeaterType(c.getString(autoHeaterTypeColIndex));
                    if (deviceTypeColIndex > 0) ps.setDeviceType(c.getString(deviceTypeColIndex));
                    ps.setUserPhone(c.getString(userPhoneColIndex));

                    status = c.getString(statusColIndex);
                    ps.setStatus(status);
                    if (status.equals("on") || status.equals("setupUserPhone") || status.equals("on_est"))
                        personalSettingsList.add(ps);
                }
            } while (c.moveToNext());
        }
        c.close();
        db.close();
    }

    boolean haveESTp() {
        boolean p = false;
        for (int i = 0; i < personalSettingsList.size(); i++) {
            String s = personalSettingsList.get(i).getStatus();
            if (s.equals("on") || s.equals("setupUserPhone")) p = true;
        }
        return p;
    }
}

/*
 * A second menu with the same handlers as the first but without a timer entry: home page,
 * settings, service query and user information. Each handler starts its screen above this one with
 * no flags, so Back comes back here.
 */
package ru.solnovik.easystarttext.view.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import ru.solnovik.easystarttext.R;

public class ActivityMenuSecond extends AppCompatActivity {
    private static final String LOG_TAG = "EasyStartText+";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu_second);

        initialization();
    }

    private void initialization() {
    }

    /**
     * Handlers are reached only through the layout, by the public (View) signature that its
     * onClick attribute needs.
     */
    public void onClickHomePage(View v) {
        Intent intent = new Intent(this, ActivityHomePage.class);
        startActivity(intent);
    }

    public void onClickSettings(View v) {
        Intent intent = new Intent(ActivityMenuSecond.this, ActivitySettings.class);
        startActivity(intent);
    }

    public void onClickService(View v) {
        Intent intent = new Intent(ActivityMenuSecond.this, ActivityQuery.class);
        startActivity(intent);
    }

    public void onClickUserInformation(View v) {
        Intent intent = new Intent(ActivityMenuSecond.this, ActivityUserInformation.class);
        startActivity(intent);
    }
}

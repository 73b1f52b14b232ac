/*
 * Top-level menu whose click handlers each open one screen: the home page, the timer list,
 * settings, the service query screen and user information. Every handler starts its activity on
 * top of this one without flags, so Back returns here.
 */
package ru.solnovik.easystarttext.view.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import ru.solnovik.easystarttext.R;

public class ActivityMenu extends AppCompatActivity {
    private static final String LOG_TAG = "EasyStartText+";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu);

        initialization();
    }

    private void initialization() {
    }

    /**
     * None of these handlers is called in this class. Their public (View) signature is the one a
     * layout's onClick attribute binds to.
     */
    public void onClickHomePage(View v) {
        Intent intent = new Intent(this, ActivityHomePage.class);
        startActivity(intent);
    }

    public void onClickTimer(View v) {
        Intent intent = new Intent(this, ActivityTimerList.class);
        startActivity(intent);
    }

    public void onClickSettings(View v) {
        Intent intent = new Intent(this, ActivitySettings.class);
        startActivity(intent);
    }

    public void onClickService(View v) {
        Intent intent = new Intent(this, ActivityQuery.class);
        startActivity(intent);
    }

    public void onClickUserInformation(View v) {
        Intent intent = new Intent(this, ActivityUserInformation.class);
        startActivity(intent);
    }
}

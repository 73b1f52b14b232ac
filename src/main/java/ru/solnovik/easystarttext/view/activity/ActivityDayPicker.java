/*
 * Lets the user toggle days of the week on a list and returns the picked ones as a comma-separated
 * reply. The starting list comes from the "days" extra through DayUtils.createDayList, a
 * DayAdapter draws it, and each tap flips one Day's picked flag. The OK handler joins the picked
 * short names and finishes with RESULT_OK. Leaving by Back or the toolbar's back text sets no
 * result, so no data comes back.
 */
package ru.solnovik.easystarttext.view.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import ru.solnovik.easystarttext.Day;
import ru.solnovik.easystarttext.DayAdapter;
import ru.solnovik.easystarttext.R;
import ru.solnovik.easystarttext.utils.DayUtils;

public class ActivityDayPicker extends AppCompatActivity {
    private static final String LOG_TAG = "EasyStartText+";
    Toolbar toolbar;
    String parameter;
    ListView listView;
    /**
     * Owned by this screen from the first resume on. Toggles change these Day objects in place,
     * and getReplyString reads them.
     */
    List<Day> dayList;
    DayAdapter dayAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_days_of_week);

        initialization();

        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        setList();
    }

    private void initialization() {
        initToolbar();

        listView = (ListView) findViewById(R.id.list_view);
    }

    private void initToolbar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        Intent intent = getIntent();
        // Stored as given and parsed once, in setList, which runs on every resume.
        parameter = intent.getStringExtra("days");

        TextView title = (TextView) toolbar.findViewById(R.id.text_title);
        title.setText(intent.getStringExtra("activityName"));
        title.setTextColor(getResources().getColor(R.color.blue));

        ImageView imageView = (ImageView) toolbar.findViewById(R.id.logo_image);
        imageView.setImageResource(R.drawable.icon_timer);

        TextView backPress = (TextView) toolbar.findViewById(R.id.back_press);
        backPress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    private void setList() {
        // The list is built from the extra on the first resume only, so toggles made before the
        // screen left the foreground are kept.
        if (dayList == null) dayList = DayUtils.createDayList(parameter);

        // A fresh adapter is attached on each resume over the same list, so the rows show the
        // current picked flags.
        dayAdapter = new DayAdapter(ActivityDayPicker.this, dayList);
        listView.setAdapter(dayAdapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Flips the tapped day and redraws the rows so its picked state shows at once.
                if (dayList.get(position).isPicked()) {
                    dayList.get(position).setPicked(false);
                } else {
                    dayList.get(position).setPicked(true);
                }
                dayAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Public with a View parameter so a layout's onClick attribute can bind to it. The timer
     * settings screen reads the "reply" extra from the result intent.
     */
    public void onClickOk(View view) {
        Intent replyIntent = new Intent();
        replyIntent.putExtra("reply", getReplyString());
        setResult(RESULT_OK, replyIntent);
        finish();
    }

    @NonNull
    private String getReplyString() {
        // n counts picked days so a comma goes only between names. With entries 0 and 2 picked and
        // short names A and C, the result is "A,C". With none picked, the result is the empty
        // string.
        int n = 0;
        StringBuilder builder = new StringBuilder();
        builder.append("");
        for (int i = 0; i < dayList.size(); i++) {
            if (dayList.get(i).isPicked()) {
                if (n==0) {
                    builder.append(dayList.get(i).getShortName());
                } else {
                    builder.append(",");
                    builder.append(dayList.get(i).getShortName());
                }
                n++;
            }
        }
        return builder.toString();
    }
}

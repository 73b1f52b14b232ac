/*
 * Feeds a list of Day objects to a list view, one row per day, showing its name and a picked or
 * unpicked icon. The adapter keeps the caller's list itself, not a copy, so changes to that list
 * show up once the view is refreshed.
 */
package ru.solnovik.easystarttext;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class DayAdapter extends BaseAdapter {
    private static final String LOG_TAG = "EasyStartText+";
    private LayoutInflater layoutInflater;
    Context context;
    List<Day> dayList;

    public DayAdapter(Context context, List<Day> days) {
        this.context = context;
        layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.dayList = days;
    }

    @Override
    public int getCount() {
        return dayList.size();
    }

    @Override
    public Object getItem(int position) {
        return dayList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is just the position, so ids are not stable when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // A recycled row is reused, and the layout is inflated only when none is offered.
        if (view == null) {
            view = layoutInflater.inflate(R.layout.list_view_day_of_week_item, null);
        }

        Day d = (Day) getItem(position);

        ((TextView) view.findViewById(R.id.text)).setText(d.getName());

        ImageView iv = (ImageView) view.findViewById(R.id.icon);
        // Both branches set the icon, so a recycled row never keeps the previous day's picked
        // state.
        if (d.isPicked()) iv.setBackgroundResource(R.drawable.icon_dof_picked);
        else iv.setBackgroundResource(R.drawable.icon_dof_unpicked);

        return view;
    }
}

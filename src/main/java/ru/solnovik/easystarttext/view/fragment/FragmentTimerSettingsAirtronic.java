package ru.solnovik.easystarttext.view.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;

import ru.solnovik.easystarttext.R;

/**
 * настрока таймера дополнительной главной страницы параметров управления отопителем
 */

public class FragmentTimerSettingsAirtronic extends Fragment {

    private static final String LOG_TAG = "EasyStartText+";
    String[] workTime;
    NumberPicker workTimePiker;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        workTime = new String[90];
        int j = 10;
        for (int i = 0; i < 90; i++) {
            workTime[i] = j + "";
            j++;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fh = inflater.inflate(R.layout.fragment_timer_settings_airtronic, null);
        workTimePiker = (NumberPicker) fh.findViewById(R.id.work_time_piker);
        workTimePiker.setMinValue(0);
        workTimePiker.setMaxValue(workTime.length - 1);
        workTimePiker.setDisplayedValues(workTime);
        workTimePiker.setWrapSelectorWheel(true);
        workTimePiker.setValue(10);
        workTimePiker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        return fh;
    }

    public String getTimeValue() {
        return "" + (workTimePiker.getValue() + 10);
    }

    public void setTimeValue(int val) {
        workTimePiker.setValue(val - 10);
    }
}

package ru.solnovik.easystarttext.view.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;

import ru.solnovik.easystarttext.R;

/**
 * главная страница параметров управления для easy start text
 */

public class FragmentHomePageEST extends Fragment {

    private static final String LOG_TAG = "EasyStartText+";
    String[] workTemperature;
    NumberPicker temperaturePiker;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        workTemperature = new String[90];
        int j = 10;
        for (int i = 0; i < 90; i++) {
            workTemperature[i] = j + "";
            j++;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fh = inflater.inflate(R.layout.fragment_home_page_est, null);
        temperaturePiker = (NumberPicker) fh.findViewById(R.id.temperature_picker);
        temperaturePiker.setMinValue(0);
        temperaturePiker.setMaxValue(workTemperature.length - 1);
        temperaturePiker.setDisplayedValues(workTemperature);
        temperaturePiker.setWrapSelectorWheel(true);
        temperaturePiker.setValue(0);
        temperaturePiker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        return fh;
    }

    public String getTemperatureValue() {
        return "" + (temperaturePiker.getValue() + 10);
    }

    public void setTemperatureValue(int val) {
        temperaturePiker.setValue(val);
    }

    public String getTimeValue() {
        return "" + (temperaturePiker.getValue() + 10);
    }
}

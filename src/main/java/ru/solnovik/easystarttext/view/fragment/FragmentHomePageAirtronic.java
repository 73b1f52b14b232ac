package ru.solnovik.easystarttext.view.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;

import ru.solnovik.easystarttext.R;

/**
 * дополнительная главная страница параметров управления отопителем
 */

public class FragmentHomePageAirtronic extends Fragment {

    private static final String LOG_TAG = "EasyStartText+";
    String[] workTemperature;
    NumberPicker temperaturePiker;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        workTemperature = new String[5];
        int j = 15;
        for (int i = 0; i < 5; i++) {
            workTemperature[i] = j + "";
            j += 5;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fh = inflater.inflate(R.layout.fragment_home_page_airtronic, null);
        temperaturePiker = (NumberPicker) fh.findViewById(R.id.temperature_picker);
        temperaturePiker.setMinValue(0);
        temperaturePiker.setMaxValue(workTemperature.length - 1);
        temperaturePiker.setDisplayedValues(workTemperature);
        temperaturePiker.setWrapSelectorWheel(true);
        temperaturePiker.setValue(15);
        temperaturePiker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        return fh;
    }

    public String getTemperatureValue() {
        return "" + (temperaturePiker.getValue() + 1);
    }

    public void setTemperatureValue(int val) {
        temperaturePiker.setValue(val);
    }
}

package ru.solnovik.easystarttext.view.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.NumberPicker;
import android.widget.Spinner;

import ru.solnovik.easystarttext.R;
import ru.solnovik.easystarttext.view.activity.ActivityHomePage;

/**
 * домашняя страница настроек параметров управления отопителем
 */

public class FragmentHomePageHydronic extends Fragment {

    private static final String LOG_TAG = "EasyStartText+";
    String[] workTime, workType;
    NumberPicker workTimePiker;
    Spinner workTypePiker;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        workTime = new String[90];
        int j = 10;
        for (int i = 0; i < 90; i++) {
            workTime[i] = j + "";
            j++;
        }
        workType = new String[2];
        workType[0] = "Подогрев двигателя";
        workType[1] = "Подогрев двигателя и салона";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fh = inflater.inflate(R.layout.fragment_home_page_hydronic, null);
        workTimePiker = (NumberPicker) fh.findViewById(R.id.work_time_piker);
        workTypePiker = (Spinner) fh.findViewById(R.id.work_type_heater);
        workTimePiker.setMinValue(0);
        workTimePiker.setMaxValue(workTime.length - 1);
        workTimePiker.setDisplayedValues(workTime);
        workTimePiker.setWrapSelectorWheel(true);
        workTimePiker.setValue(10);
        workTimePiker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        ArrayAdapter spinnerSArrayAdapter = new ArrayAdapter(getActivity(), android.R.layout.simple_spinner_item, workType);
        spinnerSArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        workTypePiker.setAdapter(spinnerSArrayAdapter);
        workTypePiker.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                if (getActivity().getClass().toString().indexOf("ActivityHomePage") > 0)
                    ((ActivityHomePage) getActivity()).setUpAutoImage(workTypePiker.getSelectedItemPosition());
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        return fh;
    }

    public int getWorkTypeValue() {
        return workTypePiker.getSelectedItemPosition();
    }

    public String getWorkTypeValueForSMS() {
        if (workTypePiker.getSelectedItemPosition() == 0)
            return "*";
        else return "#";
    }

    public void setWorkTypeValue(int val) {
        workTypePiker.setSelection(val);
    }

    public String getTimeValue() {
        return "" + (workTimePiker.getValue() + 10);
    }

    public void setTimeValue(int val) {
        workTimePiker.setValue(val - 10);
    }
}

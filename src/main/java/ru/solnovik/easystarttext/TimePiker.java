/*
 * A LinearLayout holding two NumberPicker wheels for hours 00–23 and minutes 00–59, which start at
 * the current time and are read back as text. The pickers and the selected hours and minutes are
 * static, so all instances share them and the last one built owns them. The listeners copy
 * scrolled values into the fields, and setTime writes both the fields and the wheels; getTime
 * reads the fields, while getFormatTime reads the wheels.
 */
package ru.solnovik.easystarttext;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import java.util.Calendar;

public class TimePiker extends LinearLayout {
    private static final String LOG_TAG = "EasyStartText+";
    static View timePikerView;
    static NumberPicker hoursPiker;
    static NumberPicker minutesPiker;
    static int minutes;
    static int hours;
    Context context;
    /**
     * Unlike the two-argument constructor, this one does not inflate the layout or set up the
     * pickers.
     */
    public TimePiker(Context context) {
        super(context);
        this.context = context;
    }

    public TimePiker(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initControl(context);
    }

    private void initControl(Context context) {
        timePikerView = inflate(context, R.layout.time_piker_view, this);
        hoursPiker = (NumberPicker) timePikerView.findViewById(R.id.hours_picker);
        minutesPiker = (NumberPicker) timePikerView.findViewById(R.id.minutes_picker);

        Calendar calendar = Calendar.getInstance();
        // Labels are zero-padded to two digits: 5 becomes "05" and 12 stays "12". Index i holds
        // the label for value i.
        String[] hoursArray = new String[24];
        for (int i=0; i<24; i++) {
            if (i>9) hoursArray[i] = i + "";
            else hoursArray[i] = "0" + i;
        }
        String[] minutesArray = new String[60];
        for (int i=0; i<60; i++) {
            if (i>9) minutesArray[i] = i + "";
            else minutesArray[i] = "0" + i;
        }

        hoursPiker.setMinValue(0);
        hoursPiker.setMaxValue(hoursArray.length - 1);
        hoursPiker.setDisplayedValues(hoursArray);
        hoursPiker.setWrapSelectorWheel(true);
        // The wheel and the static field both start at the current hour of the day, 0–23.
        hoursPiker.setValue(calendar.get(Calendar.HOUR_OF_DAY));
        hours = calendar.get(Calendar.HOUR_OF_DAY);
        // Keeps the picker's inner text field from taking focus, so the value changes only by
        // scrolling.
        hoursPiker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

        minutesPiker.setMinValue(0);
        minutesPiker.setMaxValue(minutesArray.length - 1);
        minutesPiker.setDisplayedValues(minutesArray);
        minutesPiker.setWrapSelectorWheel(true);
        minutesPiker.setValue(calendar.get(Calendar.MINUTE));
        minutes = calendar.get(Calendar.MINUTE);
        minutesPiker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

        // Setting a value in code does not fire this listener, which is why setTime also assigns
        // the fields.
        hoursPiker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                hours = newVal;
            }
        });

        minutesPiker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                minutes = newVal;
            }
        });

    }

    /**
     * Builds "HH.MM" from the static fields; for example, hours 7 and minutes 5 give "07.05".
     */
    public String getTime() {
        String timeHours = "";
        if (hours < 10) {
            timeHours = "0" + hours;
        } else {
            timeHours = "" + hours;
        }
        timeHours = timeHours + ".";
        if (minutes < 10) {
            timeHours = timeHours + "0" + minutes;
        } else {
            timeHours = timeHours + minutes;
        }
        return timeHours;
    }

    /**
     * Builds "HH:MM" from the wheels rather than the fields; for example, 18 and 30 give "18:30".
     */
    public String getFormatTime() {
        String timeHours = "";
        if (hoursPiker.getValue() < 10) {
            timeHours = "0" + hoursPiker.getValue();
        } else {
            timeHours = "" + hoursPiker.getValue();
        }
        timeHours = timeHours + ":";
        if (minutesPiker.getValue() < 10) {
            timeHours = timeHours + "0" + minutesPiker.getValue();
        } else {
            timeHours = timeHours + minutesPiker.getValue();
        }
        return timeHours;
    }

    public void setTime(int hours, int minutes) {
        TimePiker.hours = hours;
        TimePiker.minutes = minutes;
        hoursPiker.setValue(hours);
        minutesPiker.setValue(minutes);
    }

    /**
     * Expects two digits, one separator and two digits. The separator is skipped, so "07.05" and
     * "07:05" both give 7 and 5. A shorter string throws StringIndexOutOfBoundsException, and
     * non-digits throw NumberFormatException.
     */
    public void setTime(String time) {
        hours = Integer.parseInt(time.substring(0, 2));
        minutes = Integer.parseInt(time.substring(3, 5));
        hoursPiker.setValue(hours);
        minutesPiker.setValue(minutes);
    }
}

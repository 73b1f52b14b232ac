package ru.solnovik.easystarttext.utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import ru.solnovik.easystarttext.Day;

/**
 * Builds the seven days of the week, picked where the days string ("MO,WE") names them.
 */
public class DayUtils {
    private static final String[] NAMES = {"Понедельник", "Вторник", "Среда", "Четверг", "Пятница", "Суббота", "Воскресенье"};
    private static final String[] SHORT_NAMES = {"MO", "TU", "WE", "TH", "FR", "SA", "SU"};
    private static final int[] DAYS_OF_WEEK = {Calendar.MONDAY, Calendar.TUESDAY, Calendar.WEDNESDAY,
            Calendar.THURSDAY, Calendar.FRIDAY, Calendar.SATURDAY, Calendar.SUNDAY};

    /**
     * Monday first. "", null and "null" pick no day.
     */
    public static List<Day> createDayList(String days) {
        List<Day> dayList = new ArrayList<Day>();
        for (int i = 0; i < 7; i++) {
            dayList.add(new Day(NAMES[i], SHORT_NAMES[i], DAYS_OF_WEEK[i], days != null && days.contains(SHORT_NAMES[i])));
        }
        return dayList;
    }

    /**
     * Sunday first, so that a day's index is its Calendar.DAY_OF_WEEK - 1.
     */
    public static List<Day> createDayListAmerican(String days) {
        List<Day> dayList = createDayList(days);
        dayList.add(0, dayList.remove(6));
        return dayList;
    }
}

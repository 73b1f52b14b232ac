/*
 * Loads the timers of one heater from a SQLite table and turns each row into a Timer object. The
 * table is chosen by heater type: "hydronic" reads timer_hydronic with a work_type column, and
 * anything else reads timer_airtronic with a temperature column. The constructor reads every row
 * and keeps those whose title equals the settings' title, in cursor order; the static getTimer
 * fetches one row by _ID with the same title check. Both split the start_times column on "|" into
 * a list of longs, and both close the cursor and database when done.
 */
package ru.solnovik.easystarttext;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.StringTokenizer;

public class TimerListPack {
    private final static String LOG_TAG = "EasyStartText+";

    private Context context;                        // контекст родительского окна
    private PersonalSettings personalSettings;      // текущий обогреватель
    private DatBaz dbHelper;                        // связка с БД SQL
    private ArrayList<Timer> timerArrayList;        // список таймеров обогревателя
    /**
     * Returns the list itself, so changes a caller makes to it are seen by size and get.
     */
    public ArrayList<Timer> getTimerArrayList() { return timerArrayList; }

    // Инициализация списка таймеров нагревателя
    public TimerListPack(Context context, PersonalSettings personalSettings) {
        this.context = context;
        this.personalSettings = personalSettings;

        dbHelper = new DatBaz(context);
        timerArrayList = new ArrayList<Timer>();

        // The connection is used only inside this constructor and is closed once the rows are
        // read.
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        Cursor cursor;
        if (personalSettings.getHeaterType().equals("hydronic")) {
            // No selection or order is given, so every row of the table comes back in whatever
            // order SQLite yields; the title filter is applied in Java below.
            cursor = db.query("timer_hydronic", null, null, null, null, null, null);
        } else {
            cursor = db.query("timer_airtronic", null, null, null, null, null, null);
        }
        // An empty table leaves the list empty, and the cursor is still closed below.
        if ((cursor.getCount() > 0)) {
            if (cursor.moveToFirst()) {
                // getColumnIndex returns -1 for a column the table does not have.
                int colIdIndex = cursor.getColumnIndex("_ID");
                int colTitleIndex = cursor.getColumnIndex("title");
                int colStatusIndex = cursor.getColumnIndex("status");
                int colAutoNameIndex = cursor.getColumnIndex("auto_name");
                int colTimerNameIndex = cursor.getColumnIndex("timer_name");
                int colStartTimeIndex = cursor.getColumnIndex("start_time");
                int colWorkTimeIndex = cursor.getColumnIndex("work_time");
                // Only one of these two indexes is looked up. The other stays 0 and is never read,
                // because the same heater-type test also picks which setter runs.
                int colWorkTypeIndex = 0;
                int colTemperatureIndex = 0;
                if (personalSettings.getHeaterType().equals("hydronic")) {
                    colWorkTypeIndex = cursor.getColumnIndex("work_type");
                } else {
                    colTemperatureIndex = cursor.getColumnIndex("temperature");
                }
                int colDaysIndex = cursor.getColumnIndex("days");
                int colStartTimesIndex = cursor.getColumnIndex("start_times");
                int colOnTimeIndex = cursor.getColumnIndex("on_time");


                do {
                    // A row is kept only when its title equals the settings' title; other rows are
                    // skipped without error.
                    if (cursor.getString(colTitleIndex).equals(personalSettings.getTitle())) {
                        Timer timer = new Timer();
                        timer.setId(cursor.getString(colIdIndex));
                        timer.setTitle(cursor.getString(colTitleIndex));
                        timer.setStatus(cursor.getString(colStatusIndex));
                        timer.setAutoName(cursor.getString(colAutoNameIndex));
                        timer.setTimerName(cursor.getString(colTimerNameIndex));
                        timer.setStartTime(cursor.getString(colStartTimeIndex));
                        timer.setWorkTime(cursor.getString(colWorkTimeIndex));
                        if (personalSettings.getHeaterType().equals("hydronic")) {
                            timer.setWorkType(cursor.getString(colWorkTypeIndex));
                        } else {
                            timer.setTemperature(cursor.getString(colTemperatureIndex));
                        }
                        timer.setDays(cursor.getString(colDaysIndex));
                        // start_times holds longs joined by "|", so "100|250" becomes [100, 250].
                        // An empty or null value leaves the list empty. StringTokenizer skips
                        // empty tokens, as in "100||250", while any non-numeric token throws
                        // NumberFormatException.
                        String colStartTimesList = cursor.getString(colStartTimesIndex);
                        if (colStartTimesList != null && colStartTimesList.length() > 0) {
                            StringTokenizer stringTokenizer = new StringTokenizer(colStartTimesList, "|");
                            while (stringTokenizer.hasMoreTokens()) {
                                String newStartTimesStr = stringTokenizer.nextToken();
                                timer.getStartTimes().add(Long.parseLong(newStartTimesStr));
                            }
                        }
                        timer.setOnTime(cursor.getString(colOnTimeIndex));

                        timerArrayList.add(timer);
                    }
                } while (cursor.moveToNext());
            }
        }
        // The list stays usable after closing because each value was already read into a Timer.
        cursor.close();
        db.close();
    }

    /**
     * Returns the timer with the given _ID for this heater, or null when no row has that _ID or
     * the row's title differs from the settings' title. It opens its own connection, so it can be
     * called without building a TimerListPack.
     */
    public static Timer getTimer(Context context, PersonalSettings personalSettings, String id) {
        // создаем объект для создания и управления версиями БД
        DatBaz dbHelper = new DatBaz(context);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor cursor;
        if (personalSettings.getHeaterType().equals("hydronic")) {
            // The id is bound as a query argument rather than pasted into the selection string.
            cursor = db.query("timer_hydronic", null, "_ID=?", new String[]{String.valueOf(id)}, null, null, null);
        } else {
            cursor = db.query("timer_airtronic", null, "_ID=?", new String[]{String.valueOf(id)}, null, null, null);
        }
        // The finally block closes the cursor and database on every path, including the early
        // return of a found timer and any exception while reading.
        try {
            if ((cursor.getCount() > 0)) {
                if (cursor.moveToFirst()) {
                    int colIdIndex = cursor.getColumnIndex("_ID");
                    int colTitleIndex = cursor.getColumnIndex("title");
                    int colStatusIndex = cursor.getColumnIndex("status");
                    int colAutoNameIndex = cursor.getColumnIndex("auto_name");
                    int colTimerNameIndex = cursor.getColumnIndex("timer_name");
                    int colStartTimeIndex = cursor.getColumnIndex("start_time");
                    int colWorkTimeIndex = cursor.getColumnIndex("work_time");
                    int colWorkTypeIndex = 0;
                    int colTemperatureIndex = 0;
                    if (personalSettings.getHeaterType().equals("hydronic")) {
                        colWorkTypeIndex = cursor.getColumnIndex("work_type");
                    } else {
                        colTemperatureIndex = cursor.getColumnIndex("temperature");
                    }
                    int colDaysIndex = cursor.getColumnIndex("days");
                    int colStartTimesIndex = cursor.getColumnIndex("start_times");
                    int colOnTimeIndex = cursor.getColumnIndex("on_time");


                    // проверяется только первая найденная запись
                    if (cursor.getString(colTitleIndex).equals(personalSettings.getTitle())) {
                        Timer timer = new Timer();
                        timer.setId(cursor.getString(colIdIndex));
                        timer.setTitle(cursor.getString(colTitleIndex));
                        timer.setStatus(cursor.getString(colStatusIndex));
                        timer.setAutoName(cursor.getString(colAutoNameIndex));
                        timer.setTimerName(cursor.getString(colTimerNameIndex));
                        timer.setStartTime(cursor.getString(colStartTimeIndex));
                        timer.setWorkTime(cursor.getString(colWorkTimeIndex));
                        if (personalSettings.getHeaterType().equals("hydronic")) {
                            timer.setWorkType(cursor.getString(colWorkTypeIndex));
                        } else {
                            timer.setTemperature(cursor.getString(colTemperatureIndex));
                        }
                        timer.setDays(cursor.getString(colDaysIndex));
                        String colStartTimesList = cursor.getString(colStartTimesIndex);
                        if (colStartTimesList != null && colStartTimesList.length() > 0) {
                            StringTokenizer stringTokenizer = new StringTokenizer(colStartTimesList, "|");
                            while (stringTokenizer.hasMoreTokens()) {
                                String newStartTimesStr = stringTokenizer.nextToken();
                                timer.getStartTimes().add(Long.parseLong(newStartTimesStr));
                            }
                        }
                        timer.setOnTime(cursor.getString(colOnTimeIndex));
                        return timer;
                    }
                }
            }
        } finally {
            cursor.close();
            db.close();
        }
        // Reached when the cursor is empty or the title check fails.
        return null;
    }

    /**
     * Counts only the timers whose title matched in the constructor.
     */
    public int size() {
        return timerArrayList.size();
    }
    /**
     * Any exception from the lookup, such as index -1 or 5 on a three-item list, yields null
     * instead of being thrown.
     */
    public Timer get(int idx) {
        try {
            return timerArrayList.get(idx);
        } catch (Exception e) {
            return null;
        }
    }

}

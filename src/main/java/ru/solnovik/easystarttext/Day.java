package ru.solnovik.easystarttext;

/**
 * One day of the week in the day picker: its name, its short name as the module's SMS uses it
 * (MO ... SU), its Calendar.DAY_OF_WEEK value and whether it is picked.
 */
public class Day {
    private String name;
    private String shortName;
    private int dayOfWeek;
    private boolean picked;

    public Day(String name, String shortName, int dayOfWeek, boolean picked) {
        this.name = name;
        this.shortName = shortName;
        this.dayOfWeek = dayOfWeek;
        this.picked = picked;
    }

    public String getName() { return name; }
    public String getShortName() { return shortName; }
    public int getDayOfWeek() { return dayOfWeek; }
    public boolean isPicked() { return picked; }
    public void setPicked(boolean picked) { this.picked = picked; }
}

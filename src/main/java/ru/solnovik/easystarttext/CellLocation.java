/*
 * Parses a module SMS reply into its country and network codes plus a list of LAC and CID pairs,
 * each pair kept as the hex text it arrived as. The constructor does all the work once. When the
 * body does not match, correct stays false, the codes stay 0 and the lists stay empty.
 */
package ru.solnovik.easystarttext;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The module's location reply: "MCC=<dec> MNC=<dec> LAC=<hex> CID=<hex>[ LAC=<hex> CID=<hex>...]",
 * one LAC and CID pair for each cell it hears.
 */
public class CellLocation {
    /**
     * matches() is used, so REPLY must cover the whole trimmed body. Trailing text, or a reply
     * with no LAC/CID pair, fails. Group 3 captures the whole run of pairs so that CELL can split
     * it.
     */
    private static final Pattern REPLY = Pattern.compile(
            "MCC=(\\d{1,3})\\s+MNC=(\\d{1,3})((?:\\s+LAC=[0-9A-Fa-f]+\\s+CID=[0-9A-Fa-f]+)+)");
    private static final Pattern CELL = Pattern.compile("LAC=([0-9A-Fa-f]+)\\s+CID=([0-9A-Fa-f]+)");

    private boolean correct;
    private int mcc;
    private int mnc;
    private List<String> lacs = new ArrayList<String>();
    private List<String> cids = new ArrayList<String>();

    public CellLocation(String smsBody) {
        // A null body is read as "", which fails the pattern, so null gives an incorrect location
        // and no exception.
        Matcher reply = REPLY.matcher(smsBody == null ? "" : smsBody.trim());
        correct = reply.matches();
        if (!correct) return;
        // \d{1,3} keeps parseInt well inside int range, and "02" reads as 2.
        mcc = Integer.parseInt(reply.group(1));
        mnc = Integer.parseInt(reply.group(2));
        // For " LAC=1A2B CID=3c4d LAC=00FF CID=10", index 0 is ("1A2B", "3c4d") and index 1 is
        // ("00FF", "10"), with case and leading zeros kept.
        Matcher cell = CELL.matcher(reply.group(3));
        while (cell.find()) {
            lacs.add(cell.group(1));
            cids.add(cell.group(2));
        }
    }

    public boolean isCorrect() { return correct; }
    public int getMCC() { return mcc; }
    public int getMNC() { return mnc; }
    /**
     * Both lists are filled in the same loop, so they always have the same size; getLAC and getCID
     * throw IndexOutOfBoundsException for an index outside 0..size()-1.
     */
    public int size() { return lacs.size(); }
    public String getLAC(int i) { return lacs.get(i); }
    public String getCID(int i) { return cids.get(i); }
}

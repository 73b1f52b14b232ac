/*
 * Stand-in for the heater's GSM module, a device: it takes the SMS that the app last sent to its
 * number (Robolectric's SmsManager keeps it), acts on it with its own state (owner, clock, heater,
 * timers, fault codes, balance, the cells it hears) and answers as a real SMS_RECEIVED broadcast,
 * a 3GPP SMS-DELIVER PDU from its own number, filed in the SMS inbox too.
 */
package ru.solnovik.easystarttext.phone;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Telephony;
import android.telephony.PhoneNumberUtils;
import android.telephony.SmsManager;

import org.robolectric.shadows.ShadowSmsManager;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.robolectric.Shadows.shadowOf;

public class GsmModule {
    private static final Pattern START = Pattern.compile("(\\d+)[*#]");
    private static final Pattern TIMER_ON = Pattern.compile("T([123])/on/((?:MO|TU|WE|TH|FR|SA|SU)(?:,(?:MO|TU|WE|TH|FR|SA|SU))*)/\\d\\d\\.\\d\\d/\\d+/[*#]");
    private static final Pattern TIMER = Pattern.compile("T([123])/(on|off).*");
    private static final Pattern CLOCK = Pattern.compile("DT/(MO|TU|WE|TH|FR|SA|SU)/(\\d\\d\\.\\d\\d)");
    private static final Pattern OWNER = Pattern.compile("MP/(\\+?\\d+)\\*");
    /** The characters that stand at their ASCII codes in the GSM 7-bit alphabet. */
    private static final Pattern GSM_AS_ASCII = Pattern.compile("[A-Za-z0-9 \n!\"#%&'()*+,\\-./:;<=>?]*");
    private static final Pattern BALANCE = Pattern.compile("[/:]59#.*\\*");

    private final Context context;
    private final String number;
    public String owner = "";
    public String day = "MO";
    public String time = "00.00";
    public boolean heaterOn;
    public int temperature = -5;
    public double voltage = 12.6;
    public final String[] timers = {"off", "off", "off"};
    public final List<String> faults = new ArrayList<String>();
    public String balance = "150.00";
    public int mcc = 250;
    public int mnc = 1;
    /** The cells it hears, as LAC and CID in hex. */
    public final List<String[]> cells = new ArrayList<String[]>();

    public GsmModule(Context context, String number) {
        this.context = context;
        this.number = number;
    }

    /**
     * Takes the SMS that the app last sent to this module, acts on it and delivers the reply.
     * Returns the command taken (null when none was sent to it); the reply is null where the
     * module answers nothing (a start or a stop).
     */
    public String[] answer() {
        ShadowSmsManager.TextSmsParams sent = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        if (sent == null || !PhoneNumberUtils.compare(sent.getDestinationAddress(), number)) return null;
        shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
        String command = sent.getText();
        String reply = act(command);
        if (reply != null) deliver(reply);
        return new String[]{command, reply};
    }

    private String act(String command) {
        Matcher m;
        if ((m = OWNER.matcher(command)).matches()) {
            owner = m.group(1);
            return "MP/ok/" + owner;
        }
        if (command.equals("MP?")) return "MP/ok/" + owner;
        if ((m = CLOCK.matcher(command)).matches()) {
            day = m.group(1);
            time = m.group(2);
        }
        if (m.matches() || command.equals("DT?")) return "DT/ok/" + day + "/" + time;
        if (command.equals("09*") || command.equals("?")) {
            return (heaterOn ? "ON" : "OFF") + "\nT=" + temperature + "\nV=" + voltage;
        }
        if (command.equals("T?")) return "T/ok/" + timers[0] + "," + timers[1] + "," + timers[2];
        if (command.equals("AF*")) return "AF/ok/" + String.join(",", faults);
        if (command.equals("AF del*")) {
            faults.clear();
            return "AF/ok/";
        }
        if (BALANCE.matcher(command).matches()) return "Баланс: " + balance + " р.";
        if (command.equals("?*")) {
            StringBuilder reply = new StringBuilder("MCC=" + mcc + " MNC=" + mnc);
            for (String[] cell : cells) reply.append(" LAC=").append(cell[0]).append(" CID=").append(cell[1]);
            return reply.toString();
        }
        if ((m = TIMER.matcher(command)).matches()) {
            int n = Integer.parseInt(m.group(1));
            if (m.group(2).equals("off")) {
                timers[n - 1] = "off";
                return command;
            }
            if (!TIMER_ON.matcher(command).matches()) return "T" + n + "/error";
            timers[n - 1] = "on";
            return command;
        }
        if ((m = START.matcher(command)).matches()) {
            if (Integer.parseInt(m.group(1)) == 0) {
                heaterOn = false;
                return null;
            }
            if (!faults.isEmpty()) return "Error " + faults.get(0);
            heaterOn = true;
            return null;
        }
        return null;
    }

    /** Delivers a text from this module's number, as the phone's radio would. */
    public void deliver(String text) {
        Intent intent = new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION);
        intent.putExtra("pdus", new Object[]{pdu(text)});
        intent.putExtra("format", "3gpp");
        ContentValues values = new ContentValues();
        values.put("address", number);
        values.put("body", text);
        values.put("date", System.currentTimeMillis());
        context.getContentResolver().insert(SmsInbox.INBOX, values);
        context.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** An SMS-DELIVER PDU: GSM 7-bit where the text is plain ASCII, else UCS-2. */
    private byte[] pdu(String text) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x00);                        // no SMSC address
        out.write(0x04);                        // SMS-DELIVER, no more messages
        String digits = number.replace("+", "");
        out.write(digits.length());
        out.write(number.startsWith("+") ? 0x91 : 0x81);
        writeSemiOctets(out, digits);
        out.write(0x00);                        // protocol identifier
        boolean ascii = GSM_AS_ASCII.matcher(text).matches();
        out.write(ascii ? 0x00 : 0x08);
        Calendar now = Calendar.getInstance();
        writeSemiOctets(out, String.format("%02d%02d%02d%02d%02d%02d00", now.get(Calendar.YEAR) % 100,
                now.get(Calendar.MONTH) + 1, now.get(Calendar.DAY_OF_MONTH), now.get(Calendar.HOUR_OF_DAY),
                now.get(Calendar.MINUTE), now.get(Calendar.SECOND)));
        if (ascii) {
            out.write(text.length());
            byte[] packed = new byte[(text.length() * 7 + 7) / 8];
            for (int i = 0; i < text.length(); i++) {
                int bit = i * 7;
                packed[bit / 8] |= (byte) (text.charAt(i) << (bit % 8));
                if (bit % 8 > 1) packed[bit / 8 + 1] |= (byte) (text.charAt(i) >> (8 - bit % 8));
            }
            out.write(packed, 0, packed.length);
        } else {
            byte[] ucs2 = text.getBytes(StandardCharsets.UTF_16BE);
            out.write(ucs2.length);
            out.write(ucs2, 0, ucs2.length);
        }
        return out.toByteArray();
    }

    private static void writeSemiOctets(ByteArrayOutputStream out, String digits) {
        if (digits.length() % 2 == 1) digits += "F";
        for (int i = 0; i < digits.length(); i += 2) {
            out.write(Character.digit(digits.charAt(i + 1), 16) << 4 | Character.digit(digits.charAt(i), 16));
        }
    }
}

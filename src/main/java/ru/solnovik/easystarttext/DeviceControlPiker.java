/*
 * Shows a two-button selector for the device type, EST (labelled "EasyStartText") or ESTp
 * (labelled "EasyStartText+"). It inflates heater_view into itself and starts with ESTp
 * highlighted. Tapping a button highlights it, stores the choice in piked and passes it to the
 * registered listener. setPiker restores a choice from code without calling the listener, and
 * getPikedType returns the current value. A listener must be registered before the first tap,
 * since both click handlers call it directly.
 */
package ru.solnovik.easystarttext;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public class DeviceControlPiker extends LinearLayout {
    private static final String LOG_TAG = "LOG_TAG";

    View heaterView;
    TextView buttonAirtronic;
    TextView buttonHydronic;
    TextView textAirtronic;
    TextView textHydronic;
    /**
     * Holds EST or ESTp; it starts as ESTp and is never set to anything else.
     */
    private String piked;

    /**
     * These strings are what the listener receives and what getPikedType returns.
     */
    public static final String EST = "EST";
    public static final String ESTp = "ESTp";


    DeviceControlPiker.DevicePikerInterface devicePikerInterface;

    /**
     * Only one listener is kept; registering again replaces the earlier one. The old and new
     * values are logged for tracing.
     */
    public void registerOnChangeDeviceStateListener(DeviceControlPiker.DevicePikerInterface devicePikerInterface){
        Log.d(LOG_TAG, " DevicePiker. devicePikerInterface=" + this.devicePikerInterface);
        Log.d(LOG_TAG, " DevicePiker. Локальный devicePikerInterface=" + devicePikerInterface);
        this.devicePikerInterface = devicePikerInterface;
    }

    public interface DevicePikerInterface {
        void onChangeDeviceStateListener(String type);
    }

    public DeviceControlPiker(Context context) {
        super(context);
        initControl(context);
    }

    public DeviceControlPiker(Context context, AttributeSet attrs) {
        super(context, attrs);
        initControl(context);
    }

    private void initControl(Context context) {
        Log.d(LOG_TAG, " DevicePiker. initControl");
        // With this view as the root, the layout is attached to it, and the ids below are looked
        // up among the attached children.
        heaterView = inflate(context, R.layout.heater_view, this);
        buttonAirtronic = (TextView) heaterView.findViewById(R.id.button_airtronic);
        buttonHydronic = (TextView) heaterView.findViewById(R.id.button_hydronic);
        textAirtronic = (TextView) heaterView.findViewById(R.id.text_airtronic);
        textHydronic = (TextView) heaterView.findViewById(R.id.text_hydronic);

        textAirtronic.setText("EasyStartText");
        textHydronic.setText("EasyStartText+");

        // The initial look matches the ESTp click branch: the selected button gets its _piked
        // drawable and white text, and the other gets its plain drawable and black text.
        buttonAirtronic.setBackgroundResource(R.drawable.icon_airtronic);
        textAirtronic.setTextColor(Color.parseColor("#000000"));
        buttonHydronic.setBackgroundResource(R.drawable.icon_hydronic_piked);
        textHydronic.setTextColor(Color.parseColor("#ffffff"));
        piked = ESTp;

        Log.d(LOG_TAG, "SetPiker piked=" + piked);

        buttonAirtronic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                buttonAirtronic.setBackgroundResource(R.drawable.icon_airtronic_piked);
                textAirtronic.setTextColor(Color.parseColor("#ffffff"));
                buttonHydronic.setBackgroundResource(R.drawable.icon_hydronic);
                textHydronic.setTextColor(Color.parseColor("#000000"));
                piked = EST;
                Log.d(LOG_TAG, " DevicePiker. devicePikerInterface=" + devicePikerInterface);
                // The listener is called after piked is updated, so a listener that calls
                // getPikedType already sees EST.
                devicePikerInterface.onChangeDeviceStateListener(EST);
                Log.d(LOG_TAG, " DevicePiker. devicePikerInterface=" + devicePikerInterface);
                Log.d(LOG_TAG, "EST нажали");


            }
        });

        buttonHydronic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                buttonAirtronic.setBackgroundResource(R.drawable.icon_airtronic);
                textAirtronic.setTextColor(Color.parseColor("#000000"));
                buttonHydronic.setBackgroundResource(R.drawable.icon_hydronic_piked);
                textHydronic.setTextColor(Color.parseColor("#ffffff"));
                piked = ESTp ;
                Log.d(LOG_TAG, " DevicePiker. devicePikerInterface=" + devicePikerInterface);
                // Same order as the EST handler: the state is updated first, then the listener is
                // notified with ESTp.
                devicePikerInterface.onChangeDeviceStateListener(ESTp);
                Log.d(LOG_TAG, " DevicePiker. devicePikerInterface=" + devicePikerInterface);
                Log.d(LOG_TAG, "ESTp нажали");


            }
        });
    }

    /**
     * First both buttons are reset to unselected, then the matching branch highlights one. For
     * example, setPiker("EST") highlights the left button and sets piked to EST. Any other string
     * leaves both unselected while piked keeps its previous value, and null throws on equals. The
     * listener is not called.
     */
    public void setPiker(String piked) {
        Log.d(LOG_TAG, "SetPiker value=" + piked);
        buttonAirtronic.setBackgroundResource(R.drawable.icon_airtronic);
        buttonHydronic.setBackgroundResource(R.drawable.icon_hydronic);
        textAirtronic.setTextColor(Color.parseColor("#000000"));
        textHydronic.setTextColor(Color.parseColor("#000000"));

        if (piked.equals(ESTp)) {
            buttonAirtronic.setBackgroundResource(R.drawable.icon_airtronic);
            textAirtronic.setTextColor(Color.parseColor("#000000"));
            buttonHydronic.setBackgroundResource(R.drawable.icon_hydronic_piked);
            textHydronic.setTextColor(Color.parseColor("#ffffff"));
            this.piked = ESTp;
            Log.d(LOG_TAG, "ESTp выбран");
        }
        if (piked.equals(EST)) {
            buttonAirtronic.setBackgroundResource(R.drawable.icon_airtronic_piked);
            textAirtronic.setTextColor(Color.parseColor("#ffffff"));
            buttonHydronic.setBackgroundResource(R.drawable.icon_hydronic);
            textHydronic.setTextColor(Color.parseColor("#000000"));
            this.piked = EST;
            Log.d(LOG_TAG, "EST выбран");
        }

    }

    /**
     * Returns EST or ESTp, whichever was last tapped or set.
     */
    public String getPikedType() {
        return piked;
    }
}

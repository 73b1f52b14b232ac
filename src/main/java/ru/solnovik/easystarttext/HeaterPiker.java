/*
 * Shows a two-button selector for the heater type, hydronic or airtronic, using the same
 * heater_view layout as the device picker. It starts with no selection, which is marked by piked
 * being "disable". Tapping a button highlights it, stores the type and notifies the single
 * registered listener. setPiker applies a type from code without notifying anyone, and
 * getHeaterType reads it back. A listener must be registered before the first tap, because the
 * handlers call it directly.
 */
package ru.solnovik.easystarttext;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public class HeaterPiker extends LinearLayout {
    private static final String LOG_TAG = "EasyStartText+";

    View heaterView;
    TextView buttonAirtronic;
    TextView buttonHydronic;
    TextView textAirtronic;
    TextView textHydronic;
    /**
     * Holds HYDRONIC, AIRTRONIC or "disable" when nothing is selected.
     */
    private String piked;

    public static final String HYDRONIC = "hydronic";
    public static final String AIRTRONIC = "airtronic";


    /**
     * One listener at a time; registering again replaces it.
     */
    HeaterPikerInterface heaterPikerInterface;

    public void registerOnChangeHeaterStateListener(HeaterPikerInterface heaterPikerInterface){
        this.heaterPikerInterface = heaterPikerInterface;
    }

    public interface HeaterPikerInterface {
        void onChangeHeaterStateListener(String type);
    }

    public HeaterPiker(Context context) {
        super(context);
        initControl(context);
    }

    public HeaterPiker(Context context, AttributeSet attrs) {
        super(context, attrs);
        initControl(context);
    }

    private void initControl(Context context) {
        heaterView = inflate(context, R.layout.heater_view, this);
        buttonAirtronic = (TextView) heaterView.findViewById(R.id.button_airtronic);
        buttonHydronic = (TextView) heaterView.findViewById(R.id.button_hydronic);
        textAirtronic = (TextView) heaterView.findViewById(R.id.text_airtronic);
        textHydronic = (TextView) heaterView.findViewById(R.id.text_hydronic);

        // Only the text colours are reset here, so the buttons keep whatever backgrounds the
        // layout gives them until a tap or setPiker.
        textAirtronic.setTextColor(Color.parseColor("#000000"));
        textHydronic.setTextColor(Color.parseColor("#000000"));

        buttonAirtronic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                buttonAirtronic.setBackgroundResource(R.drawable.icon_airtronic_piked);
                textAirtronic.setTextColor(Color.parseColor("#ffffff"));
                buttonHydronic.setBackgroundResource(R.drawable.icon_hydronic);
                textHydronic.setTextColor(Color.parseColor("#000000"));
                piked = AIRTRONIC;
                // The listener runs after piked changes, so getHeaterType inside it already
                // returns AIRTRONIC.
                heaterPikerInterface.onChangeHeaterStateListener(AIRTRONIC);
            }
        });

        buttonHydronic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                buttonAirtronic.setBackgroundResource(R.drawable.icon_airtronic);
                textAirtronic.setTextColor(Color.parseColor("#000000"));
                buttonHydronic.setBackgroundResource(R.drawable.icon_hydronic_piked);
                textHydronic.setTextColor(Color.parseColor("#ffffff"));
                piked = HYDRONIC;
                // Same ordering for hydronic: the state is updated before the callback.
                heaterPikerInterface.onChangeHeaterStateListener(HYDRONIC);
            }
        });

        // Set after the handlers are attached; no tap can happen until initControl returns, so the
        // initial value is always "disable".
        piked = "disable";

    }

    /**
     * Unlike DeviceControlPiker.setPiker, this resets piked to "disable" before matching. An
     * unknown value therefore clears the selection. For example, setPiker("") leaves both buttons
     * plain and getHeaterType returns "disable". A null argument throws on equals. The listener is
     * not called.
     */
    public void setPiker(String piked){
        buttonAirtronic.setBackgroundResource(R.drawable.icon_airtronic);
        buttonHydronic.setBackgroundResource(R.drawable.icon_hydronic);
        textAirtronic.setTextColor(Color.parseColor("#000000"));
        textHydronic.setTextColor(Color.parseColor("#000000"));

        this.piked = "disable";

        if (piked.equals(HYDRONIC)){
            buttonAirtronic.setBackgroundResource(R.drawable.icon_airtronic);
            textAirtronic.setTextColor(Color.parseColor("#000000"));
            buttonHydronic.setBackgroundResource(R.drawable.icon_hydronic_piked);
            textHydronic.setTextColor(Color.parseColor("#ffffff"));
            this.piked = HYDRONIC;
        }
        if (piked.equals(AIRTRONIC)) {
            buttonAirtronic.setBackgroundResource(R.drawable.icon_airtronic_piked);
            textAirtronic.setTextColor(Color.parseColor("#ffffff"));
            buttonHydronic.setBackgroundResource(R.drawable.icon_hydronic);
            textHydronic.setTextColor(Color.parseColor("#000000"));
            this.piked = AIRTRONIC;
        }

    }

    /**
     * Returns HYDRONIC, AIRTRONIC or "disable".
     */
    public  String getHeaterType(){
        return  piked;
    }
}

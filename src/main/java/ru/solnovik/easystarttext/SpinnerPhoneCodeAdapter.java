/*
 * Supplies spinner rows that pair a flag image with a country-code string at the same index. The
 * count comes from flags, so countryCode must be at least as long. getItem returns null and
 * getItemId returns 0, so a selection can only be read by its position.
 */
package ru.solnovik.easystarttext;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class SpinnerPhoneCodeAdapter extends BaseAdapter {

    Context context;
    int flags[];
    String[] countryCode;
    LayoutInflater inflter;

    public SpinnerPhoneCodeAdapter(Context applicationContext, int[] flags, String[] countryCode) {
        this.context = applicationContext;
        this.flags = flags;
        this.countryCode = countryCode;
        inflter = (LayoutInflater.from(applicationContext));
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public int getCount() {
        // Row count follows flags; a shorter countryCode array would throw in getView.
        return flags.length;
    }


    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // A new row is inflated on every call and any recycled view is ignored. BaseAdapter's
        // default drop-down view also comes from this method.
        view = inflter.inflate(R.layout.custom_spinner_item, null);
        ImageView icon = (ImageView) view.findViewById(R.id.image);
        TextView names = (TextView) view.findViewById(R.id.text);
        icon.setImageResource(flags[i]);
        names.setText(countryCode[i]);
        return view;
    }
}

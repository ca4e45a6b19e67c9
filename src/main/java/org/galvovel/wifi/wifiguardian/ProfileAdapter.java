/*
 * Turns a list of Profile items into list rows: for each position it takes the item and fills a
 * help_layout row with the item's name and icon resource.
 */
package org.galvovel.wifi.wifiguardian;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

/**
 * Adapter for the LIST tab. Each row shows the icon of the result and the SSID, in help_layout.
 */
public class ProfileAdapter extends ArrayAdapter<Profile> {

    private LayoutInflater inflater;

    public ProfileAdapter(Context context, int resource, List<Profile> objects) {
        // The resource id only goes to the superclass; getView below always inflates help_layout.
        super(context, resource, objects);
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Profile profile = getItem(position);

        // A recycled row is refilled; only when none is given is a new row inflated, with no
        // parent to attach to.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.help_layout, null);
        }

        ((TextView)convertView.findViewById(R.id.textName)).setText(profile.getName());
        ((ImageView)convertView.findViewById(R.id.imageThumbnail)).setImageResource(profile.getIcon());
        return convertView;
    }
}

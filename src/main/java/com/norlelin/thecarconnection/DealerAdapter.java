/*
 * Binds each DealerDataSource to a reused or newly inflated row. A null zip marks a message row:
 * only the name and possibly the preferred flag stay visible. Visibility is set both ways on every
 * bind, so a recycled row never keeps the other kind's state.
 */
package com.norlelin.thecarconnection;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Dealer list of the price quote: name, address, distance, the preferred flag and a check for the
 * dealers that get the request. A message row (only name set) shows just the message.
 */
public class DealerAdapter extends BaseAdapter {

    private ArrayList<DealerDataSource> data;
    private LayoutInflater inflater;

    public DealerAdapter(Activity a, ArrayList<DealerDataSource> d) {
        data = d;
        inflater = (LayoutInflater) a.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public int getCount() {
        return data.size();
    }

    public Object getItem(int position) {
        return data.get(position);
    }

    public long getItemId(int position) {
        // The id is simply the position; rows carry no stable identity.
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        // The list hands back an off-screen row for reuse. A null convertView means none is free,
        // so a new one is inflated without a parent.
        if (convertView == null) {
            vi = inflater.inflate(R.layout.view_dealer, null);
        }

        DealerDataSource dealer = data.get(position);
        boolean message = dealer.zip == null;

        ((TextView) vi.findViewById(R.id.name)).setText(dealer.name);

        TextView address = (TextView) vi.findViewById(R.id.address);
        TextView distance = (TextView) vi.findViewById(R.id.distance);
        CheckBox check = (CheckBox) vi.findViewById(R.id.check);
        address.setVisibility(message ? View.GONE : View.VISIBLE);
        distance.setVisibility(message ? View.GONE : View.VISIBLE);
        check.setVisibility(message ? View.GONE : View.VISIBLE);
        // Shown for any preferred row, message rows included, since it does not depend on zip.
        vi.findViewById(R.id.preferredFlag).setVisibility(dealer.preferred ? View.VISIBLE : View.GONE);

        // Message rows leave address, distance and check with whatever text a recycled row had,
        // but those views are GONE.
        if (!message) {
            address.setText(dealer.street + "\n" + dealer.city + ", " + dealer.state);
            // distance is a string that gets a unit appended, so "4.2" shows as "4.2 mi".
            distance.setText(dealer.distance + " mi");
            check.setChecked(dealer.active);
        }
        return vi;
    }
}

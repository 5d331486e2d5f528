/*
 * Spinner adapter over network JSON objects. The base ArrayAdapter inflates each row, and bind
 * then replaces the text placed in network_item_name with the object's Name field.
 */
package unnamed;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import cloud.elvilio.vpn.activities.OpenVPNClient;

import com.triade.app.R;

import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The networks spinner: items are the config's network JSON objects, each row shows the network's Name.
 */
public class NetworkAdapter extends ArrayAdapter<JSONObject> {
    public ArrayList<JSONObject> items;
    public OpenVPNClient listener;

    public NetworkAdapter(Context context, int layout, ArrayList<JSONObject> list) {
        super(context, layout, R.id.network_item_name, list);
        items = list;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The base adapter fills the text view with the item's toString, which is the whole JSON.
        // bind overwrites it, for both the closed spinner and its dropdown.
        return bind(super.getView(position, convertView, parent), position);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return bind(super.getDropDownView(position, convertView, parent), position);
    }

    private View bind(View row, int position) {
        JSONObject network = getItem(position);
        ((TextView) row.findViewById(R.id.network_item_name)).setText(network.optString("Name"));
        return row;
    }
}

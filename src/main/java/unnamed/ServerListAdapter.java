package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cloud.elvilio.vpn.activities.OpenVPNClient;

import com.triade.app.R;

import java.util.ArrayList;

/**
 * Role 1: the rows of the server popup (flag and name).
 */
public class ServerListAdapter extends BaseAdapter {
    public final Context context;
    public final OpenVPNClient client;
    public final ArrayList<ServerItem> items;
    public final int role;

    public ServerListAdapter(Context context, OpenVPNClient client, ArrayList<ServerItem> items, int role) {
        this.context = context;
        this.client = client;
        this.items = items;
        this.role = role;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = (convertView != null) ? convertView
                : LayoutInflater.from(context).inflate(R.layout.server_item, parent, false);
        ServerItem item = items.get(position);
        client.loadFlag((ImageView) row.findViewById(R.id.server_item_flag), item.flag);
        ((TextView) row.findViewById(R.id.server_item_name)).setText(item.name);
        return row;
    }
}

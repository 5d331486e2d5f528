package unnamed;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.triade.app.R;

import java.util.ArrayList;

/**
 * Role 1: the profile spinner; each row of the given layout (server_item) shows a profile name.
 */
public class ServerSpinnerAdapter extends ArrayAdapter<String> {
    public final int role;

    public ServerSpinnerAdapter(Context context, int layout, ArrayList<String> names, int role) {
        super(context, layout, R.id.server_item_name, names);
        this.role = role;
    }
}

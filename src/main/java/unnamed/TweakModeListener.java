package unnamed;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import cloud.elvilio.vpn.activities.OpenVPNClient;

public class TweakModeListener implements AdapterView.OnItemSelectedListener {
    private final ImageView generate;
    private final TextView title;
    private final View proxyLayout;

    public TweakModeListener(OpenVPNClient client, ImageView generate, TextView title, View proxyLayout) {
        this.generate = generate;
        this.title = title;
        this.proxyLayout = proxyLayout;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        boolean http = pos == 0;
        title.setText(http ? "Payload" : "SNI Host");
        generate.setVisibility(http ? View.VISIBLE : View.GONE);
        proxyLayout.setVisibility(http ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        onItemSelected(parent, null, 0, 0);
    }
}

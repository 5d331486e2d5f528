/*
 * An AlertDialog whose content comes from its DialogController: a ready-made view, set with zero
 * spacing when spacing was specified, or else a layout inflated from its resource id. setView is
 * called before super.onCreate so the alert is built with that view.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;

public class AppDialog extends AlertDialog {
    public DialogController controller = new DialogController();

    public AppDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (controller.view != null) {
            if (controller.viewSpacingSpecified)
                setView(controller.view, 0, 0, 0, 0);
            else
                setView(controller.view);
        } else if (controller.viewLayoutResId != 0) {
            setView(getLayoutInflater().inflate(controller.viewLayoutResId, null));
        }
        super.onCreate(savedInstanceState);
    }
}

/*
 * Collects dialog settings in a DialogParams through chained setters and turns them into an
 * AppDialog.
 */
package unnamed;

import android.content.Context;
import android.content.DialogInterface;

public class DialogBuilder {
    public DialogParams params;

    public DialogBuilder(Context context) {
        params = new DialogParams(context);
    }

    public DialogBuilder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
        params.positiveText = text;
        params.positiveListener = listener;
        return this;
    }

    public DialogBuilder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
        params.negativeText = text;
        params.negativeListener = listener;
        return this;
    }

    public AppDialog create() {
        // Title and message have no setters here and are read from params, which callers may fill
        // directly; each null part is left off the dialog.
        AppDialog dialog = new AppDialog(params.context);
        if (params.title != null)
            dialog.setTitle(params.title);
        if (params.message != null)
            dialog.setMessage(params.message);
        // A button is added whenever its text is set, even with a null listener.
        if (params.positiveText != null)
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, params.positiveText, params.positiveListener);
        if (params.negativeText != null)
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, params.negativeText, params.negativeListener);
        return dialog;
    }

    public AppDialog show() {
        // Each call builds a new dialog.
        AppDialog dialog = create();
        dialog.show();
        return dialog;
    }
}

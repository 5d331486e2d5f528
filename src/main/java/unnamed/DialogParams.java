/*
 * Plain data for one dialog, set by DialogBuilder and read in its create; a null text leaves that
 * part out.
 */
package unnamed;

import android.content.Context;
import android.content.DialogInterface;

public class DialogParams {
    public Context context;
    public CharSequence title;
    public CharSequence message;
    public CharSequence positiveText;
    public CharSequence negativeText;
    public DialogInterface.OnClickListener positiveListener;
    public DialogInterface.OnClickListener negativeListener;

    public DialogParams(Context context) {
        this.context = context;
    }
}

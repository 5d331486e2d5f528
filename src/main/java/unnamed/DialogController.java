/*
 * Holds a dialog's custom view, its layout id and a spacing flag.
 */
package unnamed;

import android.view.View;

public class DialogController {
    public View view;
    public int viewLayoutResId;
    public boolean viewSpacingSpecified;
}

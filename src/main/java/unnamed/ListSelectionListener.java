package unnamed;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

/**
 * Keeps a row of the server list selected: when the selection is lost, the selection task runs again.
 */
public class ListSelectionListener implements AdapterView.OnItemSelectedListener {
    public final ListView list;
    public final Runnable selectionTask;

    public ListSelectionListener(ListView list, Runnable selectionTask) {
        this.list = list;
        this.selectionTask = selectionTask;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // An out-of-range position is treated like losing the selection.
        if (position < 0 || position >= parent.getCount())
            reselect();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        reselect();
    }

    private void reselect() {
        // Removing first keeps at most one queued run of the task, however many events arrive
        // before it runs.
        list.removeCallbacks(selectionTask);
        list.post(selectionTask);
    }
}

/*
 * A directory browser dialog that builds its layout in code, lists one folder at a time and
 * returns a single chosen file path. onCreate builds the views and loads the start folder. Tapping
 * a folder row calls load for it. Tapping a file row records the path, dismisses the dialog and
 * notifies listener. properties, filter and listener must be set before the dialog is shown and a
 * file is picked, because onCreate and open use them directly.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FilePickerDialog extends Dialog {
    public interface SelectionListener {
        void onSelectedFilePaths(String[] files);
    }

    public String headerText;
    public String positiveText;
    public String negativeText;
    public Context context;
    public PickerProperties properties;
    public ExtensionFilter filter;
    /**
     * Holds at most one path after a pick, because open clears it before adding the chosen file.
     */
    public ArrayList<String> selections = new ArrayList<>();
    public SelectionListener listener;

    /**
     * Runs parallel to the adapter's rows: row i shows a label for entries.get(i), so the click
     * handler can map a position back to a File. load keeps the two in step by clearing and adding
     * to both together.
     */
    private final List<File> entries = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    private TextView pathView;

    public FilePickerDialog(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (headerText != null)
            setTitle(headerText);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        // Converts 12 density-independent pixels to pixels; on a screen with density 2.0 the
        // padding is 24 px.
        int pad = (int) (12 * context.getResources().getDisplayMetrics().density);
        layout.setPadding(pad, pad, pad, pad);
        pathView = new TextView(context);
        layout.addView(pathView);
        ListView list = new ListView(context);
        adapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1);
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) -> open(entries.get(position)));
        // Height 0 with weight 1 lets the list take whatever space is left after the path text and
        // the optional cancel button.
        layout.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        if (negativeText != null) {
            Button cancel = new Button(context);
            cancel.setText(negativeText);
            cancel.setOnClickListener(v -> cancel());
            layout.addView(cancel);
        }
        setContentView(layout);
        File root = properties.root;
        // Starts in properties.root only when it is a readable directory; otherwise the dialog
        // opens in errorDir.
        load(root != null && root.isDirectory() && root.canRead() ? root : properties.errorDir);
    }

    // ".." (unless at the root), then folders, then the files the filter accepts.
    private void load(File dir) {
        pathView.setText(dir.getPath());
        entries.clear();
        adapter.clear();
        // The parent row is left out at the filesystem top and at the picker root, so browsing
        // cannot climb above root. With no root set, the check against it never matches.
        if (dir.getParentFile() != null && !dir.equals(properties.root)) {
            entries.add(dir.getParentFile());
            adapter.add("..");
        }
        // listFiles returns null when the folder cannot be listed; the view then shows only the
        // parent row, if there is one.
        File[] files = dir.listFiles(filter);
        if (files == null)
            return;
        // Directories sort before files, and names within each group compare ignoring case, so
        // A.txt comes before b.txt.
        Arrays.sort(files, (a, b) -> a.isDirectory() != b.isDirectory()
                ? (a.isDirectory() ? -1 : 1) : a.getName().compareToIgnoreCase(b.getName()));
        for (File f : files) {
            entries.add(f);
            // The trailing slash marks folders only in the visible label; entries still holds the
            // File itself.
            adapter.add(f.isDirectory() ? f.getName() + "/" : f.getName());
        }
    }

    private void open(File file) {
        if (file.isDirectory()) {
            load(file);
            return;
        }
        String path = file.getAbsolutePath();
        selections.clear();
        selections.add(path);
        // The dialog is dismissed before the listener runs, and the listener receives a
        // one-element array.
        dismiss();
        listener.onSelectedFilePaths(new String[]{path});
    }
}

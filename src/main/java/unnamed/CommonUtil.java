/*
 * Small helpers that choose a spinner row by its text and read a whole file into memory.
 */
package unnamed;

import android.widget.SpinnerAdapter;
import android.widget.Spinner;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class CommonUtil {
    public static void selectSpinnerItem(Spinner spinner, String name) {
        SpinnerAdapter adapter = spinner.getAdapter();
        if (adapter == null)
            return;
        for (int i = 0; i < adapter.getCount(); i++) {
            // Items are compared by their String.valueOf text; the first match wins, and no match
            // leaves the selection as it was.
            if (name.equals(String.valueOf(adapter.getItem(i)))) {
                spinner.setSelection(i);
                return;
            }
        }
    }

    public static byte[] readFile(String path) throws IOException {
        File file = new File(path);
        // The buffer is sized from the length at this moment, and readFully throws EOFException if
        // the file yields fewer bytes.
        byte[] data = new byte[(int) file.length()];
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            in.readFully(data);
        }
        return data;
    }
}

/*
 * Plain settings holder; FilePickerDialog reads root and errorDir when it opens.
 */
package unnamed;

import java.io.File;

public class PickerProperties {
    public int selectionMode;
    public File root;
    public File errorDir;
    public File offset;
    public String[] extensions;
}

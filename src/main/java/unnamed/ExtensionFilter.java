/*
 * Accepts files for the picker by how their names end, compared without regard to case against the
 * configured extensions.
 */
package unnamed;

import java.io.File;
import java.io.FileFilter;
import java.util.Locale;

public class ExtensionFilter implements FileFilter {
    private final PickerProperties properties;

    public ExtensionFilter(PickerProperties properties) {
        this.properties = properties;
    }

    @Override
    public boolean accept(File file) {
        // Directories always pass, and a null extension list accepts every file.
        if (file.isDirectory() || properties.extensions == null)
            return true;
        String name = file.getName().toLowerCase(Locale.ROOT);
        for (String ext : properties.extensions) {
            String e = ext.toLowerCase(Locale.ROOT);
            // A missing dot is added, so ovpn and .ovpn both match a.OVPN.
            if (name.endsWith(e.startsWith(".") ? e : "." + e))
                return true;
        }
        return false;
    }
}

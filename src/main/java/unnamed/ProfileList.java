/*
 * List of profiles with a lookup that returns the first exact name match, or null.
 */
package unnamed;

import java.util.ArrayList;

public class ProfileList extends ArrayList<Profile> {
    public Profile findByName(String name) {
        for (Profile p : this)
            if (p.name.equals(name))
                return p;
        return null;
    }
}

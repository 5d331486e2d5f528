/*
 * Checked exception whose message explains why a config request cannot be built.
 */
package unnamed;

public class ConfigRequestException extends Exception {
    public ConfigRequestException(String message) {
        super(message);
    }
}

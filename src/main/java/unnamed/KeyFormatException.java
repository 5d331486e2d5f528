/*
 * Checked exception that carries only a message and adds no fields.
 */
package unnamed;

public class KeyFormatException extends Exception {
    public KeyFormatException(String message) {
        super(message);
    }
}

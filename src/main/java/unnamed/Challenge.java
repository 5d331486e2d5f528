/*
 * Holds one login challenge from the server: its prompt text and its response-required and echo
 * flags.
 */
package unnamed;

public class Challenge {
    public String text;
    public boolean responseRequired;
    public boolean echo;

    public Challenge(String text, boolean responseRequired, boolean echo) {
        this.text = text;
        this.responseRequired = responseRequired;
        this.echo = echo;
    }
}

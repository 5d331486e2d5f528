/*
 * Keeps a challenge together with the moment it stops being usable.
 */
package unnamed;

public class DeferredChallenge {
    public Challenge challenge;
    public long expiresAt; // SystemClock.elapsedRealtime() ms

    public DeferredChallenge(Challenge challenge, long expiresAt) {
        this.challenge = challenge;
        this.expiresAt = expiresAt;
    }
}

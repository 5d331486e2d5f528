package unnamed;

/**
 * Timeout of one try and how many more tries a request gets.
 */
public class RequestRetryPolicy {
    /**
     * Used as both the connect and the read timeout. maxRetries 0 means a single try.
     */
    public final int timeoutMs;
    public final int maxRetries;

    public RequestRetryPolicy(int timeoutMs, int maxRetries) {
        this.timeoutMs = timeoutMs;
        this.maxRetries = maxRetries;
    }
}

package unnamed;

/**
 * This is a plain holder with no checks, so readers must handle a lastPacketReceived of -1.
 */
public class ConnectionStats {
    public long lastPacketReceived = -1; // seconds since the last packet, -1 before the first
    public long duration;                // seconds since connected
    public long bytesIn;
    public long bytesOut;
}

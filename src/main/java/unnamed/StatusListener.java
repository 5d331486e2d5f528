package unnamed;

public interface StatusListener {
    void onStatusUpdate(VpnStatus s);
}

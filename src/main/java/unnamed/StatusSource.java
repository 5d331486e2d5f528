package unnamed;

public interface StatusSource {
    void onRequestVpnPermission();
}

package unnamed;

public interface UpdateCheckListener {
    void onUpdateFound(String version, String configText);

    void onNoUpdateAvailable(String version);
}

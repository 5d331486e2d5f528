package unnamed;

import android.os.Handler;
import android.os.Looper;

public class SessionTracker {
    public static ClientCallback callback;
    private static SessionTracker instance;

    public final Handler handler = new Handler(Looper.getMainLooper());
    public String serverId;

    public static synchronized SessionTracker getInstance() {
        if (instance == null) instance = new SessionTracker();
        return instance;
    }
}

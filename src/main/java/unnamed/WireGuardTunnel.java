package unnamed;

import android.content.Context;

import net.alrolin.wg.WgBackend;

public class WireGuardTunnel {
    private static WireGuardTunnel instance;

    public int state = 1;
    public int generation;
    public String tunnelName;
    public Context context;
    public ConfigClient configClient;
    public final WgBackend backend = new WgBackend();

    private WireGuardTunnel(Context app) {
        context = app;
        configClient = new ConfigClient(NetUtil.getQueue(app), this);
    }

    public static synchronized WireGuardTunnel get(Context ctx) {
        Context app = ctx.getApplicationContext();
        if (instance == null || instance.context != app) {
            instance = new WireGuardTunnel(app);
        }
        return instance;
    }

    public void setState(int state, String message) {
        this.state = state;
        StatusHub.INSTANCE.publish(2, state, message);
        ClientCallback cb = SessionTracker.callback;
        if (cb != null) {
            SessionTracker.getInstance().handler.post(() -> cb.onTunnelState(state, message));
        }
    }

    public boolean isRunning() {
        return state == 2 || state == 3;
    }

    public void fail(int generation, String message) {
        if (generation != this.generation) return;
        backend.down(tunnelName);
        setState(1, message);
    }

    public void disconnect() {
        backend.down(tunnelName);
        configClient.queue.cancelAll(configClient.tag);
        generation++;
        setState(1, null);
    }

    public void up(int generation, String wgQuickConfig) {
        if (generation != this.generation) return;
        try {
            backend.up(tunnelName, wgQuickConfig);
        } catch (WgBackend.BackendException e) {
            fail(generation, e.getMessage());
            return;
        }
        setState(3, null);
    }
}

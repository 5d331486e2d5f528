package cloud.elvilio.vpn.service;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.VpnService;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.triade.app.R;

import net.alrolin.ovpn3.CoreClient;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import unnamed.Challenge;
import unnamed.ConnectionStats;
import unnamed.DeferredChallenge;
import unnamed.PendingIntentProvider;
import unnamed.Profile;
import unnamed.ProfileList;
import unnamed.ServiceLocator;
import unnamed.StatusHub;
import unnamed.StatusListener;
import unnamed.StatusSource;
import unnamed.TaskConstants;
import unnamed.VpnStatus;

public class OpenVPNService extends VpnService {
    private static final String TAG = "OpenVPNService";

    public class LocalBinder extends Binder {
        public OpenVPNService getService() {
            return OpenVPNService.this;
        }
    }

    /** The client-certificate alias chosen per profile. */
    public static class CertStore {
        private final SharedPreferences prefs;

        CertStore(Context ctx) {
            prefs = ctx.getSharedPreferences("cert_aliases", Context.MODE_PRIVATE);
        }

        public String get(String profileName) {
            return prefs.getString(profileName, null);
        }

        public void remove(String profileName) {
            prefs.edit().remove(profileName).apply();
        }
    }

    /** One connection: the core plus the screen that asked for it. */
    private class Session extends CoreClient {
        final StatusSource source;
        final Profile profile;

        Session(StatusSource source, Profile profile) {
            this.source = source;
            this.profile = profile;
        }

        @Override
        protected void event(String name, String info) {
            deliver(this, name, info);
        }
    }

    public Profile currentProfile;
    public volatile VpnStatus lastStatus, lastInfoStatus;
    public CertStore certStore;
    private volatile ProfileList profiles = new ProfileList();
    private final Handler main = new Handler(Looper.getMainLooper());
    private final LocalBinder binder = new LocalBinder();
    private volatile Session session;
    private volatile Thread worker;

    @Override
    public void onCreate() {
        super.onCreate();
        certStore = new CertStore(this);
        reloadProfiles();
        ServiceLocator.getInstance().getController().service = this;
    }

    @Override
    public void onDestroy() {
        stopConnection();
        if (ServiceLocator.getInstance().getController().service == this)
            ServiceLocator.getInstance().getController().service = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        if ("net.alrolin.openvpn.BIND".equals(intent.getAction()))
            return binder;
        return super.onBind(intent);
    }

    /* Profiles: panel ones are *.ovpn in filesDir; imported ones live in their own folder. */

    public ProfileList getProfiles() {
        return profiles;
    }

    public void reloadProfiles() {
        ProfileList list = new ProfileList();
        read(getFilesDir(), false, list);
        read(importDir(), true, list);
        profiles = list;
    }

    private void read(File dir, boolean imported, ProfileList list) {
        File[] files = dir.listFiles();
        if (files == null)
            return;
        Arrays.sort(files);
        for (File f : files) {
            if (!f.getName().toLowerCase().endsWith(".ovpn"))
                continue;
            try {
                String text = readText(f);
                if (imported && text.startsWith("imported\n"))
                    text = text.substring(9);
                list.add(new Profile(this, profileName(f), f, text, imported));
            } catch (IOException e) {
                Log.w(TAG, "cannot read " + f, e);
            }
        }
    }

    private static String readText(File f) throws IOException {
        try (InputStream in = new FileInputStream(f)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0)
                out.write(buf, 0, n);
            return out.toString("UTF-8");
        }
    }

    private File importDir() {
        return getDir("imported", Context.MODE_PRIVATE);
    }

    private File importFile(String name) {
        if (name.toLowerCase().endsWith(".ovpn"))
            name = name.substring(0, name.length() - 5);
        try {
            return new File(importDir(), URLEncoder.encode(name, "UTF-8") + ".ovpn");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String profileName(File f) throws IOException {
        String n = f.getName();
        return URLDecoder.decode(n.substring(0, n.length() - 5), "UTF-8");
    }

    /** name: the profile name (a trailing ".ovpn" is dropped); content starts with the line "imported". */
    public void importProfile(String name, String content) {
        try (OutputStream out = new FileOutputStream(importFile(name))) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException("cannot save " + name + ": " + e.getMessage(), e);
        }
        reloadProfiles();
    }

    public boolean deleteProfile(String name) {
        Profile p = profiles.findByName(name);
        if (p == null || !p.isDeletable())
            return false;
        boolean ok = p.file.delete();
        certStore.remove(name);
        reloadProfiles();
        return ok;
    }

    public boolean renameProfile(String from, String to) {
        Profile p = profiles.findByName(from);
        File target = importFile(to);
        if (p == null || !p.isDeletable() || target.exists())
            return false;
        boolean ok = p.file.renameTo(target);
        reloadProfiles();
        return ok;
    }

    /* Connection */

    public void connectProfile(String profileName, String username, String password, String options,
                               StatusSource source, PendingIntentProvider pip) {
        stopConnection();
        Profile p = profiles.findByName(profileName);
        if (p == null) {
            Session none = new Session(source, null);
            session = none;
            deliver(none, "DISCONNECTED", "no profile " + profileName);
            return;
        }
        Log.d(TAG, "connect " + profileName + (options != null ? " options=" + options : ""));
        currentProfile = p;
        StatusHub.INSTANCE.contentIntent = pip != null ? pip.buildPendingIntent(0) : null;
        Session s = new Session(source, p);
        session = s;
        Thread t = new Thread(() -> {
            deliver(s, "CORE_THREAD_ACTIVE", "");
            s.connect(p.config, username, password);
            synchronized (this) {
                if (worker == Thread.currentThread())
                    worker = null;
            }
            deliver(s, "CORE_THREAD_INACTIVE", "");
        }, "openvpn-core");
        worker = t;
        t.start();
    }

    public boolean isActive() {
        return worker != null;
    }

    public void stopConnection() {
        Session s = session;
        if (s != null)
            s.stop();
    }

    public ConnectionStats getStats() {
        ConnectionStats st = new ConnectionStats();
        Session s = session;
        if (s != null) {
            long now = System.currentTimeMillis();
            st.bytesIn = s.bytesIn();
            st.bytesOut = s.bytesOut();
            st.lastPacketReceived = s.lastPacketTime() > 0 ? (now - s.lastPacketTime()) / 1000 : -1;
            st.duration = s.connectedTime() > 0 ? (now - s.connectedTime()) / 1000 : 0;
        }
        return st;
    }

    /** Turns a core event into a VpnStatus and hands it to the screen on the main thread. */
    private void deliver(Session s, String event, String info) {
        VpnStatus st = new VpnStatus();
        st.name = event;
        st.message = info != null ? info : "";
        st.source = s.source;
        st.displayLevel = 1;
        switch (event) {
            case "CORE_THREAD_ACTIVE":
                st.textRes = R.string.core_thread_active;
                st.displayLevel = 0;
                break;
            case "CORE_THREAD_INACTIVE":
                st.textRes = R.string.core_thread_inactive;
                st.displayLevel = 0;
                break;
            case "CONNECTING":
                st.textRes = R.string.connecting;
                break;
            case "CONNECTED":
                st.textRes = R.string.connected;
                st.iconRes = R.drawable.ic_connected;
                st.connectionInfo = s.connectionInfo();
                break;
            case "AUTH_FAILED":
                st.textRes = R.string.auth_failed;
                st.iconRes = R.drawable.disconnected;
                challenge(s.profile, st.message);
                break;
            case "DISCONNECTED":
                st.textRes = R.string.disconnected;
                st.iconRes = R.drawable.disconnected;
                break;
            default: // INFO
                st.textRes = R.string.info_msg;
                st.iconRes = R.drawable.info;
                st.displayLevel = 0;
                break;
        }
        main.post(() -> publish(s, st));
    }

    /** A dynamic challenge "CRV1:flags:state:user:text" (flags R = response required, E = echo) defers the login. */
    private void challenge(Profile p, String reason) {
        if (p == null || !reason.startsWith("CRV1:"))
            return;
        String[] f = reason.substring(5).split(":", 4);
        if (f.length == 4)
            p.deferredChallenge = new DeferredChallenge(new Challenge(f[3], f[0].contains("R"), f[0].contains("E")),
                    SystemClock.elapsedRealtime() + 60000L);
    }

    private void publish(Session s, VpnStatus st) {
        if (s != session) // a newer connection replaced this one
            return;
        StatusHub hub = StatusHub.INSTANCE;
        if (st.textRes == R.string.info_msg)
            lastInfoStatus = st;
        else if (st.displayLevel > 0)
            lastStatus = st;
        if (st.textRes == R.string.connected) {
            hub.foreground = this;
            startForeground(TaskConstants.ID, hub.build(this, hub.text(this, 1, 3, null)));
        } else if (st.textRes == R.string.disconnected || st.textRes == R.string.auth_failed) {
            if (hub.foreground == this)
                hub.foreground = null;
            stopForeground(true);
        }
        StatusListener l = hub.listener;
        if (l != null)
            l.onStatusUpdate(st);
    }
}

/*
 * A VpnService that reads .ovpn profiles from app storage, lets the screen import, rename and
 * delete them, and runs one connection at a time on an "openvpn-core" thread through a CoreClient
 * subclass. Core events are posted to the main thread, where publish turns them into VpnStatus
 * objects for StatusHub's listener and moves the service in and out of the foreground. Each
 * connectProfile creates a fresh Session and makes it current, and publish drops events from any
 * other session, so an old connection cannot overwrite the new one's status. The service registers
 * itself with the ServiceLocator controller from onCreate until onDestroy.
 */
package cloud.elvilio.vpn.service;

import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;

import com.triade.app.R;

import net.alrolin.ovpn3.CoreClient;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.HashMap;

import unnamed.Challenge;
import unnamed.ConnectionStats;
import unnamed.DeferredChallenge;
import unnamed.PendingIntentProvider;
import unnamed.Profile;
import unnamed.ProfileList;
import unnamed.SecurePrefs;
import unnamed.ServiceLocator;
import unnamed.StatusHub;
import unnamed.StatusSource;
import unnamed.TaskConstants;
import unnamed.VpnStatus;

public class OpenVPNService extends VpnService {
    public class LocalBinder extends Binder {
        public OpenVPNService getService() {
            return OpenVPNService.this;
        }
    }

    /**
     * running is true from the moment connectProfile starts the core thread until connect returns;
     * events are posted to the main handler so publish and the foreground changes run on the main
     * thread.
     */
    private class Session extends CoreClient {
        volatile boolean running;

        @Override
        protected void event(String name, String info) {
            main.post(() -> publish(this, name, info));
        }
    }

    public Profile currentProfile;
    public volatile VpnStatus lastStatus, lastInfoStatus;
    public final HashMap<String, String> certStore = new HashMap<>(); // profile name -> certificate alias
    private volatile ProfileList profiles = new ProfileList();
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Starting with an idle session means isActive and stopConnection never see null before the
     * first connect.
     */
    private volatile Session session = new Session(); // an idle one until the first connect
    private StatusSource source;

    @Override
    public void onCreate() {
        super.onCreate();
        reloadProfiles();
        ServiceLocator.getInstance().getController().service = this;
    }

    @Override
    public void onDestroy() {
        stopConnection();
        ServiceLocator.getInstance().getController().service = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Only the custom bind action gets the local binder; every other action goes to
        // VpnService's own onBind.
        return "net.alrolin.openvpn.BIND".equals(intent.getAction()) ? new LocalBinder() : super.onBind(intent);
    }

    public ProfileList getProfiles() {
        return profiles;
    }

    /** Panel profiles are *.ovpn in filesDir; imported ones have their own folder. */
    public void reloadProfiles() {
        // A new list is built and swapped in with one assignment, so readers of the volatile field
        // never see a half-filled list; panel files come first, then imported ones.
        ProfileList list = new ProfileList();
        read(getFilesDir(), false, list);
        read(getDir("imported", Context.MODE_PRIVATE), true, list);
        profiles = list;
    }

    private void read(File dir, boolean imported, ProfileList list) {
        File[] files = dir.listFiles((d, name) -> name.toLowerCase().endsWith(".ovpn"));
        // The files are sorted by path, so the profile order stays the same between reloads.
        Arrays.sort(files);
        for (File f : files) {
            try (DataInputStream in = new DataInputStream(new FileInputStream(f))) {
                byte[] data = new byte[(int) f.length()];
                in.readFully(data);
                // The name is the file name minus ".ovpn" (5 chars), URL-decoded to undo
                // importFile's encoding; for example "My+VPN.ovpn" gives "My VPN".
                String name = URLDecoder.decode(f.getName().substring(0, f.getName().length() - 5), "UTF-8");
                list.add(new Profile(this, name, f, new String(data, "UTF-8"), imported));
            } catch (IOException e) {
                // unreadable: not listed
            }
        }
    }

    private File importFile(String name) throws IOException {
        // A trailing ".ovpn" in any case is dropped before encoding, so the extension is not
        // doubled: "Work.OVPN" becomes the file "Work.ovpn".
        name = URLEncoder.encode(name.replaceFirst("(?i)\\.ovpn$", ""), "UTF-8");
        return new File(getDir("imported", Context.MODE_PRIVATE), name + ".ovpn");
    }

    /** content: the line "imported", then the profile text. */
    public void importProfile(String name, String content) {
        try (FileOutputStream out = new FileOutputStream(importFile(name))) {
            // Only a leading "imported\n" line is stripped; content without that line is written
            // unchanged.
            out.write(content.replaceFirst("^imported\n", "").getBytes("UTF-8"));
        } catch (IOException e) {
            // A failed write is rethrown as IllegalStateException with its cause kept, and the
            // profiles are not reloaded.
            throw new IllegalStateException("cannot save " + name + ": " + e.getMessage(), e);
        }
        reloadProfiles();
        VpnStatus st = new VpnStatus(); // the screen shows its help on the newly imported profile
        st.flags = 0x20;
        st.displayLevel = 0;
        // The name is given without its extension, the same way reloadProfiles derives it from the
        // saved file.
        st.profileOverride = name.replaceFirst("(?i)\\.ovpn$", "");
        if (StatusHub.INSTANCE.listener != null)
            StatusHub.INSTANCE.listener.onStatusUpdate(st);
    }

    public boolean deleteProfile(String name) {
        Profile p = profiles.findByName(name);
        // The order of the checks matters: a missing or non-deletable profile is rejected before
        // any file is touched, and a failed delete leaves the stored certificate alias in place.
        if (p == null || !p.isDeletable() || !p.file.delete())
            return false;
        certStore.remove(name);
        reloadProfiles();
        return true;
    }

    public boolean renameProfile(String from, String to) {
        Profile p = profiles.findByName(from);
        try {
            File target = importFile(to);
            // The rename fails when the target file already exists, so no profile is overwritten;
            // the target is always placed in the imported folder.
            if (p == null || !p.isDeletable() || target.exists() || !p.file.renameTo(target))
                return false;
        } catch (IOException e) {
            return false;
        }
        reloadProfiles();
        return true;
    }

    public void connectProfile(String profileName, String username, String password, String options,
                               StatusSource source, PendingIntentProvider pip) {
        // Any running connection is stopped before the new session replaces it, and publish then
        // ignores the old session's remaining events.
        stopConnection();
        Profile p = profiles.findByName(profileName);
        Session s = new Session();
        session = s;
        this.source = source;
        if (p == null) {
            // An unknown profile is reported as a DISCONNECTED event on the new session, so the
            // screen learns of it through the normal status path.
            s.event("DISCONNECTED", "no profile " + profileName);
            return;
        }
        currentProfile = p;
        // The profile name is remembered so BootHandler can reopen this profile after a reboot.
        new SecurePrefs(this).edit().putString("autostart_profile_name", p.name).apply();
        StatusHub.INSTANCE.contentIntent = pip.buildPendingIntent(0);
        s.running = true;
        new Thread(() -> {
            s.event("CORE_THREAD_ACTIVE", "");
            // connect blocks this thread for the whole connection; the INACTIVE event follows only
            // when it returns.
            s.connect(p.config, username, password);
            s.running = false;
            s.event("CORE_THREAD_INACTIVE", "");
        }, "openvpn-core").start();
    }

    public boolean isActive() {
        return session.running;
    }

    public void stopConnection() {
        session.stop();
    }

    public ConnectionStats getStats() {
        Session s = session;
        ConnectionStats st = new ConnectionStats();
        long now = System.currentTimeMillis();
        st.bytesIn = s.bytesIn;
        st.bytesOut = s.bytesOut;
        // Times are converted to seconds; a last packet 4500 ms ago gives 4, -1 means no packet
        // has arrived yet, and duration stays 0 before a connection is made.
        st.lastPacketReceived = s.lastPacketTime > 0 ? (now - s.lastPacketTime) / 1000 : -1;
        st.duration = s.connectedTime > 0 ? (now - s.connectedTime) / 1000 : 0;
        return st;
    }

    /**
     * Runs on the main thread through Session.event.
     */
    private void publish(Session s, String event, String info) {
        if (s != session) // an older connection
            return;
        StatusHub hub = StatusHub.INSTANCE;
        VpnStatus st = new VpnStatus();
        st.name = event;
        st.message = info;
        st.source = source;
        // Level 0 statuses only go to the listener; level 1 statuses are also kept as lastStatus
        // by the check at the end.
        st.displayLevel = 1;
        switch (event) {
            case "CORE_THREAD_ACTIVE":
            case "CORE_THREAD_INACTIVE":
                st.textRes = event.equals("CORE_THREAD_ACTIVE") ? R.string.core_thread_active : R.string.core_thread_inactive;
                st.displayLevel = 0;
                break;
            case "INFO":
                st.textRes = R.string.info_msg;
                st.iconRes = R.drawable.info;
                st.displayLevel = 0;
                lastInfoStatus = st;
                break;
            case "CONNECTING":
                st.textRes = R.string.connecting;
                break;
            case "CONNECTED":
                st.textRes = R.string.connected;
                st.iconRes = R.drawable.ic_connected;
                st.connectionInfo = s.info;
                // On CONNECTED the service records itself as the hub's foreground owner and enters
                // the foreground with the hub's notification; AUTH_FAILED and every other event
                // below undo this.
                hub.foreground = this;
                startForeground(TaskConstants.ID, hub.build(this, 1, 3, null));
                break;
            case "AUTH_FAILED": // "CRV1:flags:state:user:text" defers the login (flags R: response required, E: echo)
                String[] crv = info.split(":", 5);
                // The split stops at five parts, so colons inside the prompt stay in crv[4]. For
                // example, "CRV1:RE:st:u:Enter code: PIN" gives flags "RE", which means response
                // required and echo, and the text "Enter code: PIN". The challenge expires 60 s
                // later, measured by elapsedRealtime.
                if (crv.length == 5 && crv[0].equals("CRV1"))
                    currentProfile.deferredChallenge = new DeferredChallenge(new Challenge(crv[4], crv[1].contains("R"),
                            crv[1].contains("E")), SystemClock.elapsedRealtime() + 60000L);
                // fall through
            default: // DISCONNECTED
                // AUTH_FAILED falls through to here, so both a failed login and a disconnect take
                // the service out of the foreground.
                st.textRes = event.equals("AUTH_FAILED") ? R.string.auth_failed : R.string.disconnected;
                st.iconRes = R.drawable.disconnected;
                hub.foreground = null;
                stopForeground(true);
        }
        if (st.displayLevel > 0)
            lastStatus = st;
        if (hub.listener != null)
            hub.listener.onStatusUpdate(st);
    }
}

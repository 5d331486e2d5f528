package unnamed;

import android.os.SystemClock;

import java.io.File;

import cloud.elvilio.vpn.service.OpenVPNService;

public class Profile {
    public String name;
    public File file;
    public String config; // the profile text handed to the core
    public OpenVPNService owner;
    public ServerList serverList = new ServerList();
    public boolean webAuth;              // setenv WEB_AUTH 1
    public String autologinUser = "";    // first line of an inline <auth-user-pass> block
    public Challenge staticChallenge;    // static-challenge "text" echo
    public DeferredChallenge deferredChallenge;
    public boolean privateKeyPasswordRequired; // inline <key> is encrypted
    public boolean allowPasswordSave = true;   // false with auth-nocache
    public boolean requiresClientCert;         // neither a cert nor auth-user-pass in the profile
    public String clientCertAlias;
    private final boolean deletable;

    public Profile(OpenVPNService owner, String name, File file, String config, boolean deletable) {
        this.owner = owner;
        this.name = name;
        this.file = file;
        this.config = config;
        this.deletable = deletable;
        boolean cert = false, userPass = false;
        String block = null;
        for (String raw : config.split("\n")) {
            String line = raw.trim();
            if (block != null) {
                if (line.equals("</" + block + ">"))
                    block = null;
                else if (block.equals("key") && line.contains("ENCRYPTED"))
                    privateKeyPasswordRequired = true;
                else if (block.equals("auth-user-pass") && autologinUser.isEmpty())
                    autologinUser = line;
                continue;
            }
            if (line.startsWith("<") && line.endsWith(">") && !line.startsWith("</")) {
                block = line.substring(1, line.length() - 1);
                cert |= block.equals("cert") || block.equals("pkcs12");
                userPass |= block.equals("auth-user-pass");
                continue;
            }
            String[] t = line.split("\\s+");
            switch (t[0]) {
                case "remote":
                    if (t.length > 1)
                        serverList.entries.add(new ServerEntry("", t[1]));
                    break;
                case "cert":
                case "pkcs12":
                    cert = true;
                    break;
                case "auth-user-pass":
                    userPass = true;
                    break;
                case "auth-nocache":
                    allowPasswordSave = false;
                    break;
                case "setenv":
                    webAuth |= t.length > 2 && t[1].equals("WEB_AUTH") && !t[2].equals("0");
                    break;
                case "static-challenge": {
                    int q1 = line.indexOf('"'), q2 = line.lastIndexOf('"');
                    String text = q2 > q1 ? line.substring(q1 + 1, q2) : (t.length > 1 ? t[1] : "");
                    staticChallenge = new Challenge(text, true, line.endsWith("1"));
                    break;
                }
            }
        }
        if (serverList.entries.size() < 2) // a choice only when the profile names several servers
            serverList.entries.clear();
        requiresClientCert = !cert && !userPass;
        clientCertAlias = owner != null ? owner.certStore.get(name) : null;
    }

    public boolean isDeletable() {
        return deletable;
    }

    /** Drops a deferred challenge that has expired. */
    public void refreshChallenge() {
        if (deferredChallenge != null && SystemClock.elapsedRealtime() > deferredChallenge.expiresAt)
            deferredChallenge = null;
    }
}

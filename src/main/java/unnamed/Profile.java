/*
 * Scans an OpenVPN-style config once, in the constructor, and records what the client must ask
 * for. That covers alternative servers, whether a certificate or a private-key password is needed,
 * whether passwords may be saved, web authentication, a static challenge and an autologin user.
 * Lines inside an inline block such as <key> ... </key> are checked only for a few markers. Every
 * other line is split into words, and its first word is tested against the directives. owner must
 * be non-null, because its certStore supplies the certificate alias.
 */
package unnamed;

import android.os.SystemClock;

import java.io.File;

import cloud.elvilio.vpn.service.OpenVPNService;

public class Profile {
    public String name;
    public File file;
    public String config; // the text handed to the core
    public OpenVPNService owner;
    public ServerList serverList = new ServerList();
    public boolean webAuth, privateKeyPasswordRequired;
    public boolean allowPasswordSave = true, requiresClientCert = true;
    public String autologinUser = "";
    public Challenge staticChallenge;
    public DeferredChallenge deferredChallenge;
    public String clientCertAlias;
    private final boolean deletable;

    public Profile(OpenVPNService owner, String name, File file, String config, boolean deletable) {
        this.owner = owner;
        this.name = name;
        this.file = file;
        this.config = config;
        this.deletable = deletable;
        String block = null; // the inline <block> being read
        for (String line : config.split("\n")) {
            line = line.trim();
            // Inside a block, the closing tag ends it. In a key block, a line containing ENCRYPTED
            // marks a password-protected key. In an auth-user-pass block, the first line becomes
            // autologinUser.
            if (block != null) {
                if (line.equals("</" + block + ">"))
                    block = null;
                else if (block.equals("key") && line.contains("ENCRYPTED"))
                    privateKeyPasswordRequired = true;
                else if (block.equals("auth-user-pass") && autologinUser.isEmpty())
                    autologinUser = line;
                continue;
            }
            String[] t = line.split("\\s+");
            // An opening tag such as <cert> sets block to cert and puts cert in t[0], so the tests
            // below treat it like a cert line. The [^/] excludes closing tags.
            if (line.matches("<[^/].*>"))
                t[0] = block = line.substring(1, line.length() - 1); // an inline block counts as its directive
            if (t[0].equals("remote") && t.length > 1)
                serverList.entries.add(new ServerEntry("", t[1]));
            // Starts true and turns false for good once any cert, pkcs12 or auth-user-pass
            // directive or block appears.
            requiresClientCert &= !t[0].matches("cert|pkcs12|auth-user-pass");
            allowPasswordSave &= !t[0].equals("auth-nocache");
            // setenv WEB_AUTH 1 makes webAuth true. setenv WEB_AUTH 0, or a line with too few
            // words, leaves it unchanged.
            webAuth |= t[0].equals("setenv") && t.length > 2 && t[1].equals("WEB_AUTH") && !t[2].equals("0");
            if (t[0].equals("static-challenge")) { // static-challenge "text" echo
                int q1 = line.indexOf('"'), q2 = line.lastIndexOf('"');
                // For static-challenge "Enter PIN" 1, the text is Enter PIN. Without a quoted pair
                // the second word is used, or an empty string if there is none.
                String text = q2 > q1 ? line.substring(q1 + 1, q2) : (t.length > 1 ? t[1] : "");
                staticChallenge = new Challenge(text, true, line.endsWith("1"));
            }
        }
        if (serverList.entries.size() < 2) // a choice only when the profile names several servers
            serverList.entries.clear();
        // Looked up by profile name, so a different name finds a different alias.
        clientCertAlias = owner.certStore.get(name);
    }

    public boolean isDeletable() {
        return deletable;
    }

    /** Drops an expired deferred challenge. */
    public void refreshChallenge() {
        // expiresAt must be on the elapsedRealtime clock, which counts from boot and is not
        // affected by wall-clock changes.
        if (deferredChallenge != null && SystemClock.elapsedRealtime() > deferredChallenge.expiresAt)
            deferredChallenge = null;
    }
}

package cloud.elvilio.vpn.activities;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StrictMode;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.security.KeyChain;
import android.text.method.PasswordTransformationMethod;
import android.text.method.SingleLineTransformationMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import cloud.elvilio.vpn.service.InjectorService;
import cloud.elvilio.vpn.service.OpenVPNService;

import com.airbnb.lottie.LottieAnimationView;
import com.triade.app.R;
import com.yinglan.scrolllayout.ScrollLayout;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import net.alrolin.ovpn3.ClientAPI_ConnectionInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AppDialog;
import unnamed.AppUpdateListener;
import unnamed.AuthUtil;
import unnamed.BackgroundSync;
import unnamed.BaseVpnActivity;
import unnamed.Challenge;
import unnamed.ClickHandler;
import unnamed.ClientCallback;
import unnamed.ClientListener;
import unnamed.ClientRunnable;
import unnamed.ClientTask;
import unnamed.CommonUtil;
import unnamed.ConfigClient;
import unnamed.ConfigErrorListener;
import unnamed.ConfigParser;
import unnamed.ConfigRequestException;
import unnamed.ConnectionController;
import unnamed.ConnectionStats;
import unnamed.CrashHandler;
import unnamed.CurveKey;
import unnamed.DataHolder;
import unnamed.DeferredChallenge;
import unnamed.DeviceKeys;
import unnamed.DialogAction;
import unnamed.DialogBuilder;
import unnamed.DialogClickHandler;
import unnamed.DialogController;
import unnamed.DialogInputHandler;
import unnamed.DialogParams;
import unnamed.DownloadConfig;
import unnamed.DownloadRequest;
import unnamed.ErrorHandler;
import unnamed.ExtensionFilter;
import unnamed.FilePickerDialog;
import unnamed.FocusHandler;
import unnamed.HttpQueue;
import unnamed.ItemClickHandler;
import unnamed.KeyFormatException;
import unnamed.ListSelectionListener;
import unnamed.NetUtil;
import unnamed.NetworkAdapter;
import unnamed.NetworkComparator;
import unnamed.PanelApi;
import unnamed.PasswordStore;
import unnamed.PendingIntentProvider;
import unnamed.PickerProperties;
import unnamed.PopupClickHandler;
import unnamed.PrefsHelper;
import unnamed.Profile;
import unnamed.ProfileList;
import unnamed.ProgressListener;
import unnamed.ProtocolPrefs;
import unnamed.ProxyEntry;
import unnamed.ProxyList;
import unnamed.ProxySwitchListener;
import unnamed.RemoteEntry;
import unnamed.RemoteFetchTask;
import unnamed.RequestRetryPolicy;
import unnamed.SecurePrefs;
import unnamed.SecurePrefsEditor;
import unnamed.ServerEntry;
import unnamed.ServerItem;
import unnamed.ServerListAdapter;
import unnamed.ServerSpinnerAdapter;
import unnamed.ServerUtil;
import unnamed.ServiceLocator;
import unnamed.SessionTracker;
import unnamed.SimpleListener;
import unnamed.StatusHub;
import unnamed.StatusListener;
import unnamed.StatusSource;
import unnamed.TaggedValue;
import unnamed.TaskRunnable;
import unnamed.TextRequest;
import unnamed.TextUtil;
import unnamed.TunnelCallback;
import unnamed.TweakModeListener;
import unnamed.TweakSaveListener;
import unnamed.UpdateCheckListener;
import unnamed.UpdateCheckTask;
import unnamed.VpnConfig;
import unnamed.VpnStatus;
import unnamed.WireGuardTunnel;

/**
 * The activity is its own listener for update checks, pending intents, clicks, touches, spinner
 * selections, editor actions and status updates, so most widget callbacks in onCreate are wired to
 * this instance and branch on the view id inside the callback.
 */
public class OpenVPNClient
        extends BaseVpnActivity
        implements
        UpdateCheckListener,
        PendingIntentProvider,
        View.OnClickListener,
        View.OnTouchListener,
        AdapterView.OnItemSelectedListener,
        TextView.OnEditorActionListener,
        StatusListener {
    /**
     * Starting value of bindFlags, before either bind bit has been set.
     */
    public static final int NO_FLAGS = 0;

    /**
     * autoStartProfile acts only when both this bit (set in onServiceBound) and BIND_ONRESUME (set
     * in onStart) are present in bindFlags, so auto start waits until the service is bound and the
     * activity has started, in whichever order the two happen.
     */
    private static final int BIND_SERVICE = 1; // bit set
    private static final int BIND_ONRESUME = 2;// bit set

    /**
     * Preference key that onCreate writes as true when the store does not yet contain it.
     */
    private static final String ALLOW_MD5_CERTS = "cert_profile_insecure";

    public View connDetailsGroup;
    public FrameLayout popupClose;
    public ImageView connectButton;
    public Spinner networksSpinner;
    public View crGroup;
    /**
     * Encrypted preference store for account data, protocol choice and spinner selections;
     * onCreate creates it before any other method reads it.
     */
    public SecurePrefs prefs;
    public TextView detailsMoreLess;
    /**
     * A single editor created from prefs in onCreate and reused by onClick and onItemSelected,
     * each of which applies right after putting values.
     */
    public SharedPreferences.Editor prefsEditor;
    public ImageView disconnectButton;
    /**
     * Backing list of networkAdapter and the networks spinner, filled and sorted by loadNetworks;
     * onResume and onItemSelected check indexes against its size.
     */
    public ArrayList<JSONObject> networkList;
    public TextView durationText;
    public NetworkAdapter networkAdapter;
    public View infoGroup;
    public TextView lastPacketText;
    /**
     * Shared WireGuard tunnel taken from WireGuardTunnel.get in onCreate; its isRunning and state
     * decide whether OpenVPN status is ignored and how the buttons look.
     */
    public WireGuardTunnel tunnelManager;
    public ScrollView mainScrollView;
    /**
     * WireGuard server JSON waiting for VPN consent; onClick sets it, and connectPendingProfile
     * reads it and clears it before doing anything else, so each selection is used at most once.
     */
    public JSONObject pendingProfile;
    public EditText passwordEdit;
    public View passwordGroup;
    public CheckBox passwordSaveCheck;
    public EditText pkPasswordEdit;
    public View pkPasswordGroup;
    public CheckBox pkPasswordSaveCheck;
    public View postImportHelp;
    /**
     * Wrapper over a second SecurePrefs instance that holds app settings and per-profile values
     * such as the saved server, username and save flags.
     */
    public PrefsHelper settings;
    public ImageButton profileEditButton;
    public View profileGroup;
    public Spinner profileSpinner;
    public ImageButton proxyEditButton;
    public View proxyGroup;
    public Spinner proxySpinner;
    /**
     * Saved private-key and auth passwords, stored under the keys "pk" and "auth" together with
     * the profile name.
     */
    public PasswordStore credentialStore;
    public EditText responseEdit;
    public View serverGroup;
    public Spinner serverSpinner;
    public View statsExpansionGroup;
    public ImageView statusIcon;
    public TextView statusText;
    public EditText usernameEdit;
    public View usernameGroup;
    public DataHolder authStore;
    public EditText customTweakEdit;
    /**
     * True only after the user picks the update menu item; onNoUpdateAvailable shows its dialog
     * and toast only in that case, so automatic checks stay silent.
     */
    public boolean updateRequested;
    public ConnectionController connectionController;
    public ServerSpinnerAdapter serverAdapter;
    /**
     * Names shown in profileSpinner through serverAdapter; loadServers always puts "Auto Select
     * Server" first, and the "Auto" substring test elsewhere relies on that entry.
     */
    public ArrayList<String> profileNames;
    public ImageView serverFlag;
    public LinearLayout serverLayout;
    public LinearLayout payloadLayout;
    /**
     * Rows of the server popup built by showServerList, with the auto entry first.
     */
    public ArrayList<ServerItem> serverList;
    public View buttonGroup;
    public ImageView switchIcon;
    public ImageView connectedSwitchIcon;
    public TextView bytesInText;
    public LottieAnimationView animationView;
    public TextView bytesOutText;
    public FrameLayout connectedFrame;
    public TextView challengeText;
    public ScrollLayout scrollLayout;

    /**
     * Remote configuration address requested by fetchAppConfig from both onCreate and onResume.
     */
    public final String configUrl = "https://panel.example/updater/b8936a70d038b6f292abbd18e9a9ef";
    /**
     * Set to 4 when a warning dialog is shown; in applyStatus a value of 4 makes finish-on-connect
     * store flowState here instead of scheduling the finish task.
     */
    public int resumeState = 1;
    /**
     * Connection flow marker: onClick resets it to 1, onStart turns 2 into 3, and onActivityResult
     * reads 2 and 3 to decide between finishing and asking for consent again after a refusal.
     */
    public int flowState = 1;
    /**
     * Connected state last applied by applyVpnState; the widget rebuild there runs only when the
     * new state differs from this value or the 0x10000 bit forces it.
     */
    public boolean vpnRunning = false;
    /**
     * Holds BIND_SERVICE and BIND_ONRESUME; bits are only ever added in the shown code.
     */
    public int bindFlags = NO_FLAGS;
    /**
     * Main-thread handler that runs refreshTask; every post of refreshTask is preceded by
     * removeCallbacks, so at most one copy is queued.
     */
    public final Handler uiHandler = new Handler();
    /**
     * Task queued one second after a connected state is applied or onStart sees an active OpenVPN
     * session, and removed on disconnect, onStop and onDestroy.
     */
    public final ClientTask refreshTask = new ClientTask(this, 0);
    public final Handler delayHandler = new Handler();
    /**
     * Task scheduled for the expiry of a deferred challenge; clicks, spinner selections, VPN
     * permission requests and each applyVpnState call remove it first.
     */
    public final ClientTask retryTask = new ClientTask(this, 2);
    /**
     * Index into getServers chosen at random in onClick for the OpenVPN auto mode; applyVpnState
     * and getSelectedProfileName read the same index so they name the same server.
     */
    public int autoServerIndex = 0;
    /**
     * Set to true in onCreate and onResume; while true, onUpdateFound restarts the app after
     * saving the new config instead of asking the user.
     */
    public boolean restartPending = false;
    /**
     * 1 selects the OpenVPN path and 2 the WireGuard path; onResume reloads it from ProtocolPrefs
     * and onItemSelected changes it only while no VPN is active.
     */
    public int protocolMode = 2; // 2 = WireGuard
    /**
     * Registered as SessionTracker.callback in onCreate; onDestroy clears that static field only
     * if it still holds this object.
     */
    public final ClientCallback bindCallback = new ClientCallback(this, 2);
    /**
     * Scroll listener that onCreate attaches to the bottom sheet.
     */
    public final ClientCallback scrollCallback = new ClientCallback(this, 4);

    /**
     * Rebuilds the connection form for the given state bits, an optional profile name and whether
     * a connection is up. It cancels retryTask, then, if forced by 0x10000 or the connected value
     * changed, chooses a profile (the service's current one when connected, else the named
     * override, the auto-selected server, the spinner choice, or the first profile) and shows or
     * hides the proxy, server, credential, challenge, button and details groups for it. With no
     * profiles every group is hidden. In all cases vpnRunning ends equal to connected.
     */
    public final void applyVpnState(int state, String profile_override, boolean connected) {
        // Removing retryTask first means a timer from an earlier deferred challenge cannot fire
        // after the form has been rebuilt for a different profile or state.
        delayHandler.removeCallbacks(retryTask);
        // Bit 0x10000 forces the rebuild even when the connected state is unchanged and also drops
        // the profile's deferred challenge further down.
        boolean clear_error = (state & 0x10000) != 0; // deferred_clear_error
        // Without the forcing bit and without a change of connected state nothing below runs; only
        // vpnRunning is written at the end.
        if (clear_error || connected != vpnRunning) {
            // Input fields are emptied before the new profile is shown so that typed credentials
            // or responses never carry over to another profile.
            usernameEdit.setText("");
            pkPasswordEdit.setText("");
            passwordEdit.setText("");
            responseEdit.setText("");
            // A null list, when the service is not bound, takes the same path as an empty list:
            // everything is hidden and a status text is chosen by protocol.
            ProfileList profiles = (vpnService != null) ? vpnService.getProfiles() : null;
            Profile profile = null;
            if (profiles != null && profiles.size() > 0) {
                String[] pnames = new String[profiles.size()];
                for (int i = 0; i < profiles.size(); i++)
                    pnames[i] = profiles.get(i).name;
                // Records how the profile was found: 1 by default, 2 when connected, 3 for a name
                // override, 6 for the first-profile fallback.
                int show_profile = 1;
                if (connected) {
                    OpenVPNService service = vpnService;
                    if (service != null) {
                        // While connected, the service's current profile is used, or its first
                        // profile when it has no current one.
                        profile = service.currentProfile;
                        if (profile == null) {
                            ProfileList profs = service.getProfiles();
                            if (profs.size() >= 1)
                                profile = profs.get(0);
                        }
                    }
                    show_profile = 2;
                }
                // A name override is tried only when no profile has been found yet; an unknown
                // name leaves profile null and is logged.
                if (profile == null && profile_override != null) {
                    // override profile by name
                    profile = profiles.findByName(profile_override);
                    show_profile = 3;
                    if (profile == null)
                        Log.d("OpenVPNClient", "CLI: profile override not found");
                }
                if (connected && profile != null) {
                    // the service's connected profile stays, whatever the picker shows
                } else if (((String) profileSpinner.getSelectedItem()).contains("Auto")) {
                    // Auto Select
                    try {
                        // Example: with autoServerIndex 2 the Name of the third server in
                        // getServers is looked up as a profile name; a JSONException leaves
                        // profile null, which the fallback below replaces with the first profile.
                        profile = profiles.findByName(getServers().getJSONObject(autoServerIndex).getString("Name"));
                    } catch (JSONException e) {
                    }
                } else {
                    // Manual Select
                    profile = profiles.findByName((String) profileSpinner.getSelectedItem());
                }
                // Fallback to the first profile whenever none of the lookups matched, so profile
                // is non-null for the rest of this branch.
                if (profile == null) // fallback using profile[0]
                {
                    profile = profiles.get(0);
                    show_profile = 6;
                }
                // The chosen name is saved as "profile" unless the state carries 0x20000, which
                // applyStatus sets when the status comes from a former source.
                if (show_profile != 4 && (state & 0x20000) == 0) {
                    // Save the profile name
                    settings.putString("profile", profile.name);
                    savePreferences(true);
                }

                profileGroup.setVisibility(View.VISIBLE);
                // The edit button, which opens the profile context menu, is hidden while
                // connected.
                profileEditButton.setVisibility(connected ? View.GONE : View.VISIBLE);
            } else {
                profileGroup.setVisibility(View.GONE);
            }
            // Profile is null here only when there were no profiles.
            if (profile != null) {
                // On a forced rebuild the pending deferred challenge is discarded, so the
                // challenge section below can be driven by the static challenge alone.
                if (clear_error)
                    profile.deferredChallenge = null;

                // Bit 0x20 shows the help text for a newly imported profile while disconnected;
                // connecting hides it again.
                if (!connected && (state & 0x20) != 0) // display help screen on newly imported profile
                    postImportHelp.setVisibility(View.VISIBLE);
                else if (connected)
                    postImportHelp.setVisibility(View.GONE);

                ProxyList pm = getProxyList();

                // PROXY SPINNER
                if (!connected && pm.proxies.size() > 0) {
                    // The name array has one slot more than the proxy map, so toArray fills the
                    // first pcount slots and the extra last slot gets the "none" entry; example:
                    // two proxies give the array proxy1, proxy2, none.
                    int pcount = pm.proxies.size();
                    String[] names = new String[1 + pcount];
                    String[] proxies = pm.proxies.keySet().toArray(names);
                    proxies[pcount] = pm.noneName;
                    proxySpinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, proxies));
                    // The saved current proxy is selected again after the adapter is replaced,
                    // because setAdapter resets the spinner selection.
                    String pname = pm.getCurrentName(true);
                    if (pname != null)
                        CommonUtil.selectSpinnerItem(proxySpinner, pname);

                    proxyGroup.setVisibility(View.VISIBLE);
                } else {
                    proxyGroup.setVisibility(View.GONE);
                }

                String profileName = profile.name;

                // SERVER SPINNER
                if (!connected && profile.serverList.entries.size() > 0) {
                    ArrayList<ServerEntry> servers = profile.serverList.entries;
                    String[] names = new String[servers.size()];
                    for (int i = 0; i < names.length; i++) {
                        ServerEntry server = servers.get(i);
                        // A server without a friendly name is shown by its host.
                        names[i] = (server.friendlyName.length() > 0) ? server.friendlyName : server.host;
                    }
                    serverSpinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, names));

                    // The server chosen earlier is stored per profile under "server";
                    // onItemSelected writes it when the server spinner changes.
                    String sname = settings.getProfileString(profileName, "server");
                    if (sname != null)
                        CommonUtil.selectSpinnerItem(serverSpinner, sname);

                    serverGroup.setVisibility(View.VISIBLE);
                } else {
                    serverGroup.setVisibility(View.GONE);
                }

                // USERNAME
                // PASSWORD
                // PK PASSWORD
                boolean autologin_sso = profile.webAuth; // WEB AUTH
                // While connected no credential input is shown.
                if (connected) {
                    usernameGroup.setVisibility(View.GONE);
                    pkPasswordGroup.setVisibility(View.GONE);
                    passwordGroup.setVisibility(View.GONE);
                } else {
                    String autologin_user = profile.autologinUser;
                    // An autologin user is a non-empty autologinUser string; it is shown but
                    // locked against editing and focus.
                    boolean use_autologin = (autologin_user.length() > 0);
                    // refreshChallenge is called before each read of deferredChallenge in this
                    // method.
                    profile.refreshChallenge();
                    boolean auth_pending = profile.deferredChallenge != null;
                    // focusField records the first input that still lacks a value: username, then
                    // private-key password, then password.
                    EditText focusField;
                    // The username group is hidden for web auth without an autologin user, and
                    // whenever a deferred challenge is pending.
                    if ((autologin_sso && !use_autologin) || auth_pending) {
                        usernameGroup.setVisibility(View.GONE);
                        focusField = null;
                    } else {
                        if (use_autologin) {
                            usernameEdit.setText(autologin_user);
                            usernameEdit.setEnabled(false);
                            usernameEdit.setFocusable(false);
                            usernameEdit.setFocusableInTouchMode(false);
                            focusField = null;
                        } else {
                            // Editing and focus are turned back on because an earlier rebuild for
                            // an autologin profile may have disabled them.
                            usernameEdit.setEnabled(true);
                            usernameEdit.setFocusable(true);
                            usernameEdit.setFocusableInTouchMode(true);
                            // A username saved for this profile fills the field; without one the
                            // field becomes the focus candidate.
                            String profile_user = settings.getProfileString(profileName, "username");
                            if (profile_user == null) {
                                focusField = usernameEdit;
                            } else {
                                usernameEdit.setText(profile_user);
                                focusField = null;
                            }
                        }
                        usernameGroup.setVisibility(View.VISIBLE);
                    }
                    // PRIVATE KEY
                    if (profile.privateKeyPasswordRequired) {
                        // The private-key password is loaded from the store only when the
                        // per-profile save flag is on; otherwise the field stays empty from the
                        // clearing at the top.
                        boolean pk_password_save = settings.getProfileBoolean(profileName, "pk_password_save");
                        pkPasswordGroup.setVisibility(View.VISIBLE);
                        pkPasswordSaveCheck.setChecked(pk_password_save);
                        String private_key_password = null;
                        if (pk_password_save) {
                            private_key_password = credentialStore.get("pk", profileName);
                        }
                        if (private_key_password != null) {
                            pkPasswordEdit.setText(private_key_password);
                        } else if (focusField == null) {
                            focusField = pkPasswordEdit;
                        }
                    } else {
                        pkPasswordGroup.setVisibility(View.GONE);
                    }
                    // PASSWORD
                    if (!autologin_sso && !auth_pending) {
                        // The save box is enabled only when the profile allows saved passwords,
                        // and it is checked only when that is allowed and the per-profile flag is
                        // set, so a profile that forbids saving never loads a stored password.
                        boolean can_auth_password = profile.allowPasswordSave;
                        boolean password_save = can_auth_password && settings.getProfileBoolean(profileName, "auth_password_save");
                        passwordGroup.setVisibility(View.VISIBLE);
                        passwordSaveCheck.setEnabled(can_auth_password);
                        passwordSaveCheck.setChecked(password_save);
                        String auth_password = null;
                        if (password_save)
                            auth_password = credentialStore.get("auth", profileName);
                        if (auth_password != null) {
                            passwordEdit.setText(auth_password);
                        } else if (focusField == null) {
                            focusField = passwordEdit;
                        }
                    } else {
                        passwordGroup.setVisibility(View.GONE);
                    }
                }
                // DYNAMIC CHALLENGE
                if (!connected && !autologin_sso) {
                    profile.refreshChallenge();
                    Challenge auth_credentials = profile.staticChallenge;
                    // A deferred challenge takes priority over the static one: its text and
                    // response rules replace the static challenge's below.
                    if (auth_credentials != null || profile.deferredChallenge != null) {
                        crGroup.setVisibility(View.VISIBLE); // challengeText + responseGroup
                        profile.refreshChallenge();
                        DeferredChallenge dc = profile.deferredChallenge;
                        if (dc != null) {
                            auth_credentials = dc.challenge;
                        }
                        challengeText.setText(auth_credentials.text);
                        challengeText.setVisibility(View.VISIBLE);
                        // A response is asked for only when the challenge requires one; echo
                        // decides between plain single-line text and masked input.
                        if (auth_credentials.responseRequired) {
                            if (auth_credentials.echo)
                                responseEdit.setTransformationMethod(SingleLineTransformationMethod.getInstance());
                            else
                                responseEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
                            responseEdit.setVisibility(View.VISIBLE);
                        } else {
                            responseEdit.setVisibility(View.GONE);
                        }
                        profile.refreshChallenge();
                        if (profile.deferredChallenge != null) {
                            profile.refreshChallenge();
                            DeferredChallenge ddc = profile.deferredChallenge;
                            // The delay is the challenge's expiry minus the current
                            // elapsedRealtime; example: expiresAt 5000 ms ahead gives a 5000 ms
                            // delay before retryTask runs. An expiry already passed gives a delay
                            // of zero or less, and the task is queued to run at once.
                            long since_deferred = (ddc != null) ? (ddc.expiresAt - SystemClock.elapsedRealtime()) : 0L;
                            delayHandler.removeCallbacks(retryTask);
                            delayHandler.postDelayed(retryTask, since_deferred);
                        }
                    } else {
                        crGroup.setVisibility(View.GONE);
                    }
                } else {
                    crGroup.setVisibility(View.GONE);
                }
                buttonGroup.setVisibility(View.VISIBLE);
                // Connection Details
                if (connected) {
                    connDetailsGroup.setVisibility(View.VISIBLE);
                } else {
                    connDetailsGroup.setVisibility(View.GONE);
                }
            } else {
                // No profiles: every group is hidden and the info icon is shown.
                postImportHelp.setVisibility(View.GONE);
                proxyGroup.setVisibility(View.GONE);
                serverGroup.setVisibility(View.GONE);
                usernameGroup.setVisibility(View.GONE);
                pkPasswordGroup.setVisibility(View.GONE);
                passwordGroup.setVisibility(View.GONE);
                crGroup.setVisibility(View.GONE);
                connDetailsGroup.setVisibility(View.GONE);
                buttonGroup.setVisibility(View.GONE);
                statusIcon.setImageResource(R.drawable.info);
                // In WireGuard mode a running tunnel repaints its own state, so an empty OpenVPN
                // profile list does not overwrite the WireGuard status.
                if (protocolMode == 2) {
                    // If WireGuard is already active, restore its status
                    // instead of overwriting it with "No profiles loaded".
                    if (tunnelManager != null && tunnelManager.isRunning()) {
                        setConnectionState(tunnelManager.state, null);
                    } else {
                        setStatusText(R.string.disconnected);
                    }
                } else {
                    setStatusText(R.string.no_profiles_loaded);
                }
            }
            // While connected refreshTask is re-queued one second ahead; when disconnected it is
            // only removed.
            if (connected) {
                uiHandler.removeCallbacks(refreshTask);
                uiHandler.postDelayed(refreshTask, 1000L);
            } else {
                uiHandler.removeCallbacks(refreshTask);
            }
        }
        // Stored even when the rebuild was skipped, so the next call compares against the latest
        // state.
        vpnRunning = connected;
    }

    /**
     * Regenerates the OpenVPN profile files from server JSON, refills profileNames and asks the
     * bound service to reload profiles. Each server's category chooses a raw config template,
     * whose first remote is pointed at the server's host and TCP port before the result is written
     * as an .ovpn file named after the server.
     */
    public final void loadServers() {
        try {
            // Every existing .ovpn file in the app's files directory is deleted first, so servers
            // missing from the new list leave no profile behind.
            File directory = getFilesDir();
            for (File tempfile : directory.listFiles()) {
                if (tempfile.getAbsolutePath().toLowerCase().endsWith(".ovpn")) {
                    tempfile.delete();
                }
            }
            // The list is rebuilt from scratch, and the auto entry always comes first, so position
            // i+1 in profileNames belongs to server i of the array below.
            if (profileNames.size() > 0)
                profileNames.clear();
            profileNames.add("Auto Select Server");

            JSONArray temparray;
            try {
                // Servers from the panel config are filtered to protocol 1; any exception there,
                // such as a missing config or key, falls back to getServers as returned.
                JSONArray allServers = getPanelConfig().getJSONArray("Servers");
                temparray = new JSONArray();
                for (JSONObject server : ServerUtil.filterByProtocol(allServers, 1)) {
                    temparray.put(server);
                }
            } catch (Exception e) {
                temparray = getServers();
            }

            // Each server must carry Name, ServerIPHost, OpenVPNTCPPort and Category; a missing
            // key throws, the outer catch shows a toast and returns, and files already written for
            // earlier servers stay.
            for (int i = 0; i < temparray.length(); i++) {
                JSONObject tempobject = temparray.getJSONObject(i);
                String servername = tempobject.getString("Name");
                String serverhost = tempobject.getString("ServerIPHost");
                String ovpntcpport = tempobject.getString("OpenVPNTCPPort");
                String servercategory = tempobject.getString("Category");

                ConfigParser parser = new ConfigParser(1);
                // The template is chosen by the first substring test that matches the lower-cased
                // category, in the order written, and anything matching none uses config_main;
                // example: category "OVPN-Main" becomes "ovpn-main", which contains no "f" but
                // contains "ovpn", so it uses R.raw.config.
                if (servercategory.toLowerCase().contains("f")) {
                    parser.parse(new InputStreamReader(getResources().openRawResource(R.raw.f)));
                } else if (servercategory.toLowerCase().contains("ovpn")) {
                    parser.parse(new InputStreamReader(getResources().openRawResource(R.raw.config)));
                } else if (servercategory.toLowerCase().contains("server")) {
                    parser.parse(new InputStreamReader(getResources().openRawResource(R.raw.myserver)));
                } else if (servercategory.toLowerCase().contains("s")) {
                    parser.parse(new InputStreamReader(getResources().openRawResource(R.raw.s)));
                } else if (servercategory.toLowerCase().contains("sharfshark")) {
                    parser.parse(new InputStreamReader(getResources().openRawResource(R.raw.sharfshark)));
                } else if (servercategory.toLowerCase().contains("g")) {
                    parser.parse(new InputStreamReader(getResources().openRawResource(R.raw.g)));
                } else if (servercategory.toLowerCase().contains("p")) {
                    parser.parse(new InputStreamReader(getResources().openRawResource(R.raw.p)));
                } else if (servercategory.toLowerCase().contains("server2")) {
                    parser.parse(new InputStreamReader(getResources().openRawResource(R.raw.config_main)));
                } else {
                    parser.parse(new InputStreamReader(getResources().openRawResource(R.raw.config_main)));
                }

                VpnConfig vpnConfig = parser.build();
                // Only the first remote of the template is changed: host and port come from the
                // server entry and its proxy flag is switched on.
                RemoteEntry remote = vpnConfig.remotes[0];
                remote.host = serverhost;
                remote.port = ovpntcpport;
                remote.proxyEnabled = true;
                // The server name is URL-encoded to form the file name; example: "US East" becomes
                // "US+East.ovpn".
                String fileName = URLEncoder.encode(servername, "UTF-8") + ".ovpn";
                String config = vpnConfig.export(this, true);

                File tempfile = new File(getFilesDir(), fileName);
                OutputStream fos = new FileOutputStream(tempfile);
                fos.write(config.getBytes());
                fos.flush();
                fos.close();

                // The name is added only after its file was written, so profileNames never lists a
                // server whose file failed.
                profileNames.add(temparray.getJSONObject(i).getString("Name"));
                // The adapter is notified after each added name so profileSpinner shows the
                // growing list.
                serverAdapter.notifyDataSetChanged();
            }
        } catch (Exception e) {
            showToast("Server Error: " + e.getMessage());
            return;
        }
        try {
            // Profiles are reloaded only when the service is bound and no VPN path is active, so a
            // running connection keeps the profile list it started with; errors from the reload
            // are ignored.
            if (this.vpnService != null && !isVpnActive()) {
                vpnService.reloadProfiles();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Builds the intent that reopens this activity with its current intent. From Android 12 (API
     * 31) a PendingIntent must declare its mutability, so FLAG_MUTABLE is added there;
     * FLAG_CANCEL_CURRENT replaces any earlier one with the same request code.
     */
    @Override
    public final PendingIntent buildPendingIntent(int requestCode) {
        int flags;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            flags = PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_MUTABLE;
        } else {
            flags = PendingIntent.FLAG_CANCEL_CURRENT;
        }
        return PendingIntent.getActivity(this, requestCode, getIntent(), flags);
    }

    /**
     * Starts a background version check whose result comes back to onUpdateFound or
     * onNoUpdateAvailable through this activity as listener. The current version is read from the
     * config's "Version"; if that key is missing the task runs without it, and any exception from
     * execute is ignored.
     */
    public final void checkForUpdates() {
        UpdateCheckTask task = new UpdateCheckTask(this);
        task.url = "https://panel.example/updater/1a8b602e8ea6fb0c5f8d4fa3fd4c87";
        task.listener = this;
        try {
            task.currentVersion = getConfig().getString("Version");
        } catch (JSONException ignored) {
        }
        try {
            task.execute(new String[]{task.url});
        } catch (Exception ignored) {
        }
    }

    /**
     * Handles the account status result: for "ACCOUNT_EXPIRED" it reads the stored account JSON,
     * and if its plan allows purchase it saves the current token as "v6_renew_token" before the
     * forced logout. Any other error logs out directly with the given message. A missing,
     * undecodable or unparsable account record is treated as an empty object, so no token is
     * stored.
     */
    public static void onAccountStatus(OpenVPNClient client, String error, String errorMessage) {
        if ("ACCOUNT_EXPIRED".equals(error)) {
            JSONObject root;
            try {
                SharedPreferences p_prefs = PreferenceManager.getDefaultSharedPreferences(client.getApplicationContext());
                // The preference key itself is stored in encoded form, so it is encoded before the
                // lookup and the value is decoded after it.
                String acctJson = p_prefs.getString(SecurePrefs.encode("v6_account_json"), null);
                String decrypted = SecurePrefs.decode(acctJson);
                String trustedJson = (acctJson != null && decrypted != null) ? decrypted : "{}";
                root = new JSONObject(trustedJson);
            } catch (Exception e) {
                root = new JSONObject();
            }
            JSONObject plan = root.optJSONObject("plan");
            if (plan != null && plan.optBoolean("can_purchase", false)) {
                SecurePrefsEditor editor = client.prefs.edit();
                String token = AuthUtil.getToken(client);
                editor.putString("v6_renew_token", token);
                editor.apply();
            }
        }
        client.logoutWithMessage(errorMessage);
    }

    /**
     * Ends the session and returns to the login screen: all VPN paths are stopped and the controls
     * reset before the session is cleared, then LoginActivity starts with the message as
     * "login_message" and this activity finishes.
     */
    public final void logoutWithMessage(String message) {
        disconnectAll();
        if (tunnelManager != null && tunnelManager.isRunning()) {
            tunnelManager.disconnect();
        }
        setControlsEnabled(true);
        showToast(message);
        AuthUtil.clearSession(this);
        startActivity(new Intent(this, LoginActivity.class).putExtra("login_message", message));
        finish();
    }

    /**
     * Asks for the account status at most once per 30 seconds, measured against
     * ServerUtil.lastAccountCheck; example: a last check at 10,000 ms and now 35,000 ms gives
     * 25,000 ms, so the call returns without a request. With a token the panel's account_status
     * endpoint is asked; with no token a local check runs instead, and both report to a
     * ClientListener for this activity.
     */
    public final void refreshAccountStatus() {
        ClientListener cb = new ClientListener(this);
        Context ctx = getApplicationContext();
        long now = System.currentTimeMillis();
        if (now - ServerUtil.lastAccountCheck < 30000L)
            return;
        String token = AuthUtil.getToken(ctx);
        if (token == null || token.isEmpty())
            ServerUtil.checkAccountLocally(ctx, cb);
        else
            PanelApi.get("account_status.php", AuthUtil.getToken(ctx), new DataHolder(2, ctx, cb));
    }

    /**
     * Status pushed by the service is applied as a live update: not a resume, not hiding popups,
     * with the current OpenVPN activity as the connected value.
     */
    @Override
    public final void onStatusUpdate(VpnStatus status) {
        applyStatus(status, false, isOpenVpnActive(), false);
    }

    /**
     * Applies one status to the UI. It publishes a coarse state to StatusHub, updates the form
     * through applyVpnState, runs the action for the status text (auth failure, connected,
     * disconnected, URL opening, dialogs, warnings), then changes icon, animation, buttons and
     * text, refreshes statistics and may finish the activity after an auto-start connect.
     * at_resume marks a replayed cached status, clean_start is the connected value to use, and
     * hide_popup suppresses dialogs and toasts.
     */
    public final void applyStatus(VpnStatus status, boolean at_resume, boolean clean_start, boolean hide_popup) {
        // While only WireGuard is running, OpenVPN status is ignored so it cannot repaint the
        // WireGuard screen.
        if (tunnelManager != null && tunnelManager.isRunning() && !isOpenVpnActive() && !InjectorService.running) {
            return;
        }

        // StatusHub gets 3 for connected, 2 for connecting and 1 for disconnected or
        // authentication failure; other statuses publish nothing.
        if (status.textRes == R.string.connected) StatusHub.INSTANCE.publish(1, 3, null);
        else if (status.textRes == R.string.connecting) StatusHub.INSTANCE.publish(1, 2, null);
        else if (status.textRes == R.string.disconnected || status.textRes == R.string.auth_failed)
            StatusHub.INSTANCE.publish(1, 1, null);

        int apply_state = status.flags;
        StatusSource state_former = status.source;
        // A status from a former source is marked with 0x20000 when it carries 0x10 or came from
        // another object than this activity; applyVpnState then does not save the profile name.
        if (state_former != null && ((apply_state & 0x10) != 0 || state_former != this))
            apply_state |= 0x20000; // FORMER_ACTIVE
        // A live status without bit 8 and without a profile override changes the form only for the
        // core thread active and inactive messages; resumed statuses, bit 8 or an override force a
        // full rebuild with clean_start as the connected value.
        if (!at_resume && (apply_state & 8) == 0 && status.profileOverride == null) {
            // activation, uses prev state
            int consider = status.textRes;
            if (consider == R.string.core_thread_active) {
                applyVpnState(apply_state, null, true);
                // Controls stay disabled while InjectorService reports it is running.
                setControlsEnabled(!InjectorService.running);
            } else if (consider == R.string.core_thread_inactive) {
                applyVpnState(apply_state, null, false);
                setControlsEnabled(!InjectorService.running);
            }
        } else {
            applyVpnState(apply_state | 0x10000, status.profileOverride, clean_start);
            setControlsEnabled(!InjectorService.running);
        }

        switch (status.textRes) {
            // An authentication failure stops all paths and shows the error state; unless popups
            // are hidden, it also resets the account-check time to 0 so refreshAccountStatus is
            // not throttled and checks the account at once.
            case R.string.auth_failed:
                disconnectAll();
                setControlsEnabled(true);
                setErrorState(true);
                if (!hide_popup) {
                    showToast(getResString(R.string.auth_failed));
                    ServerUtil.lastAccountCheck = 0L;
                    refreshAccountStatus();
                }
                break;
            case R.string.connected:
                // On connect the view scrolls to the top, the connecting animation stops and
                // hides, and controls switch to the disconnect button.
                mainScrollView.fullScroll(ScrollView.FOCUS_UP);
                connectedSwitchIcon.setVisibility(View.VISIBLE);
                if (animationView.isAnimating()) {
                    animationView.cancelAnimation();
                }
                if (animationView.isShown()) {
                    animationView.setVisibility(View.GONE);
                }
                setControlsEnabled(false);
                focusConnectButton();
                break;
            case R.string.disconnected:
                disconnectAll();
                break;
            case R.string.info_msg:
                // The URL starts after the 9-character "OPEN_URL:" prefix; example: "OPEN_URL:abc"
                // yields "abc". resolveActivity guards against having no app able to view it,
                // which would otherwise make startActivity throw.
                if (status.message.startsWith("OPEN_URL:")) {
                    String url = status.message.substring(9);
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    intent.putExtra("com.android.browser.application_id", getPackageName());
                    if (intent.resolveActivity(getPackageManager()) != null)
                        startActivity(intent);
                }
                break;
            case R.string.tap_not_supported:
                if (!hide_popup)
                    showMessageDialog(getResString(R.string.tap_unsupported_title), getResString(R.string.tap_unsupported_error), null);
                break;
            case R.string.tun_iface_create:
                if (!hide_popup) showMessageDialog(getResString(R.string.tun_ko_title), getResString(R.string.tun_ko_error), null);
                break;
            case R.string.warn_msg:
                // resumeState 4 marks an open warning dialog, so the finish-on-connect logic below
                // waits instead of closing the activity under it.
                resumeState = 4;
                showMessageDialog(getResString(R.string.warning_title), status.message, new ClientRunnable(this, this, 10, false));
                break;
            default:
                break;
        }

        // Icons and text change only for statuses with a display level of at least 1; a negative
        // icon resource leaves the icon as it is.
        if (status.displayLevel >= 1) {
            if (status.iconRes >= 0) statusIcon.setImageResource(status.iconRes);

            if (status.textRes == R.string.connected) {
                connectedFrame.setBackgroundResource(R.drawable.connected_bg);
                connectedSwitchIcon.setVisibility(View.VISIBLE);
                if (animationView.isAnimating()) {
                    animationView.cancelAnimation();
                }
                if (animationView.isShown()) {
                    animationView.setVisibility(View.GONE);
                }
                disconnectButton.setBackgroundResource(R.drawable.ic_connected);
            } else {
                connectedFrame.setBackgroundResource(R.drawable.ddtrans);
            }

            if (status.textRes == R.string.connecting) {
                if (!animationView.isAnimating()) {
                    animationView.playAnimation();
                }
                if (switchIcon.isShown()) {
                    switchIcon.setVisibility(View.GONE);
                }
                if (!animationView.isShown()) {
                    animationView.setVisibility(View.VISIBLE);
                }
                disconnectButton.setBackgroundResource(R.drawable.ic_connect);
            }

            if (status.textRes == R.string.disconnected) {
                disconnectButton.setBackgroundResource(R.drawable.ic_connect);
                animationView.cancelAnimation();
                connectedSwitchIcon.setVisibility(View.GONE);
                switchIcon.setVisibility(View.VISIBLE);
                if (animationView.isShown()) {
                    animationView.setVisibility(View.GONE);
                }
            }

            // A connected status also triggers the account check, the app update check and a
            // background sync, and shows the connection details when the status carries them.
            if (status.textRes == R.string.connected) {
                refreshAccountStatus();
                checkAppUpdate();
                BackgroundSync.run(this, new ClientCallback(this, 3));

                setStatusText(status.textRes);
                ClientAPI_ConnectionInfo ci = status.connectionInfo;
                if (ci != null) showConnectionInfo(ci);
            } else {
                // A status with a message shows the status text and the message joined by " : ",
                // for example "Connecting : message".
                if (status.message.length() > 0) setStatusMessage(getResString(status.textRes) + " : " + status.message);
                else {
                    setStatusText(status.textRes);
                    if (status.textRes == R.string.disconnected) {
                        setStatusText(R.string.disconnected);
                    }
                }
            }
        }

        // Statistics are refreshed for every status; updateStats itself does nothing unless
        // OpenVPN is active.
        updateStats();

        // Finish-on-connect applies only outside the normal flow (flowState not 1). With the
        // setting on, an open warning dialog defers it by copying flowState into resumeState;
        // otherwise ClientTask 1 is posted one second later. With the setting off, flowState
        // returns to 1.
        if (status.textRes == R.string.connected && flowState != 1) {
            boolean finish_on_connect = settings.getBoolean("autostart_finish_on_connect");
            if (finish_on_connect) {
                if (resumeState == 4) {
                    resumeState = flowState;
                } else {
                    new Handler().postDelayed(new ClientTask(this, 1), 1000L);
                }
            } else {
                flowState = 1;
            }
        }
    }

    /**
     * Starts the OpenVPN connection for the selected profile through a ClientListener. A profile
     * that needs a client certificate but has no certificate alias is started with
     * "DISABLE_CLIENT_CERT"; every other case, including no bound service or no matching profile,
     * starts with null.
     */
    public final void startVpnProfile() {
        ProfileList profiles = (vpnService != null) ? vpnService.getProfiles() : null;
        Profile profile = null;
        if (profiles != null) {
            String profile_name = getSelectedProfileName();
            profile = profiles.findByName(profile_name);
        }
        ClientListener listener = new ClientListener(this);
        boolean pkcs12_require = ((profile != null) && profile.requiresClientCert && (profile.clientCertAlias == null));
        if (pkcs12_require)
            listener.startConnection("DISABLE_CLIENT_CERT");
        else
            listener.startConnection(null);
    }

    /**
     * Fills the server popup list: an "Auto Select" row with index 0, then each server that
     * supports the current protocol. A server keeps index i+1 of its place in getServers even when
     * others are skipped; example: if only servers 0 and 2 qualify, their rows carry indexes 1 and
     * 3. A JSONException shows a toast but the rows added so far are still bound to the list.
     */
    public final void showServerList() {
        serverList = new ArrayList<>();
        try {
            JSONArray tempserverarray = getServers();
            ServerItem auto = new ServerItem();
            auto.name = "Auto Select";
            auto.flag = "dflag";
            auto.index = 0;
            serverList.add(auto);
            if (tempserverarray != null) {
                for (int i = 0; i < tempserverarray.length(); i++) {
                    JSONObject tempserverobject = tempserverarray.getJSONObject(i);
                    if (!ServerUtil.supportsProtocol(protocolMode, tempserverobject))
                        continue;
                    String serverName = tempserverobject.getString("Name");
                    String flag = tempserverobject.getString("flag");
                    ServerItem flagItem = new ServerItem();
                    flagItem.name = serverName;
                    flagItem.flag = flag;
                    flagItem.host = tempserverobject.optString("ServerIPHost", "").trim();
                    flagItem.index = i + 1;
                    serverList.add(flagItem);
                }
            }

        } catch (JSONException e) {
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
        }

        TextView popupTitle = findViewById(R.id.popup_title);
        popupTitle.setText("Server Locations");
        ListView listView = findViewById(R.id.list_view);
        ServerListAdapter flagAdapter = new ServerListAdapter(this, this, serverList, 1);
        listView.setAdapter(flagAdapter);
        ClientRunnable selectionTask = new ClientRunnable(this, listView, 11, false);
        listView.setOnItemSelectedListener(new ListSelectionListener(listView, selectionTask));
        // The same selection task is posted twice, at 450 ms and 900 ms, on the list view.
        listView.postDelayed(selectionTask, 450L);
        listView.postDelayed(selectionTask, 900L);
        listView.setOnFocusChangeListener(new FocusHandler(2, this));

        // Click
        listView.setOnItemClickListener(new ItemClickHandler(2, this));
    }

    public final void setStatusText(int resId) {
        this.statusText.setVisibility(View.VISIBLE);
        if (resId == R.string.connected) statusText.setTextColor(Color.GREEN);
        else statusText.setTextColor(Color.WHITE);
        if (!this.getString(resId).contains("127.0.0.1")) {
            this.statusText.setText(resId);
        } else {
            if (this.getString(resId).contains(this.getString(R.string.cert_verify_fail))) {
                this.statusText.setText(this.getString(R.string.cert_verify_fail));
            }
        }
    }

    /**
     * Same filtering as setStatusText for free text, without changing the colour.
     */
    public final void setStatusMessage(String msg) {
        this.statusText.setVisibility(View.VISIBLE);
        if (!msg.contains("127.0.0.1")) {
            this.statusText.setText(msg);
        } else {
            if (msg.contains(this.getString(R.string.cert_verify_fail))) {
                this.statusText.setText(this.getString(R.string.cert_verify_fail));
            }
        }
    }

    /**
     * Runs once the OpenVPN service is bound. It sets BIND_SERVICE, tries auto start, then replays
     * the service's cached status if it has not expired; without one it builds a DISCONNECTED
     * status when profiles exist, or forces an empty-form rebuild when there are none. The cached
     * info status is replayed last, so its text lands over the main status.
     */
    @Override
    public final void onServiceBound() {
        Log.d("OpenVPNClient", "CLI: post bind");
        bindFlags |= BIND_SERVICE;
        autoStartProfile(isOpenVpnActive());
        boolean clean_start = isOpenVpnActive();
        // Use the service's cached status only while it has not expired.
        VpnStatus ovpn_status = null;
        if (vpnService != null) {
            VpnStatus st = vpnService.lastStatus;
            // A cached status is used when its expiresAt is 0, meaning no expiry, or not yet
            // passed; example: expiresAt 12,000 and elapsedRealtime 11,500 uses it, 12,500 does
            // not.
            if (st != null && (st.expiresAt == 0L || SystemClock.elapsedRealtime() <= st.expiresAt))
                ovpn_status = vpnService.lastStatus;
        }
        if (ovpn_status != null)
            applyStatus(ovpn_status, true, clean_start, true);
        else {
            int profile_count = 0;
            if (vpnService != null) {
                ProfileList ps = vpnService.getProfiles();
                profile_count = (ps != null) ? ps.size() : 0;
            }
            if (profile_count > 0) {
                // Initialize idle state and status text before a connection exists
                VpnStatus null_status = new VpnStatus();
                // A synthetic idle status with flags 2 lets applyStatus paint the disconnected
                // icon and text before any connection exists.
                null_status.flags = 2;
                null_status.textRes = R.string.disconnected;
                null_status.iconRes = R.drawable.disconnected;
                null_status.name = "DISCONNECTED";
                null_status.message = "";
                applyStatus(null_status, true, clean_start, true);
            } else {
                // Empty state in case of no profiles
                statusText.setVisibility(View.GONE);
                applyVpnState(0x10000, null, clean_start); // deferred_clear_error
            }
        }
        VpnStatus info_status = null;
        if (vpnService != null) {
            VpnStatus st = vpnService.lastInfoStatus;
            if (st != null && (st.expiresAt == 0L || SystemClock.elapsedRealtime() <= st.expiresAt))
                info_status = vpnService.lastInfoStatus;
        }
        if (info_status != null)
            applyStatus(info_status, true, clean_start, true);
    }

    /**
     * Drops the saved WireGuard server when it no longer appears among the protocol 2 servers, so
     * the next connect falls back to a random server. Nothing happens when no server is saved; the
     * toast is shown only when notify is true.
     */
    public final void checkWireGuardServer(boolean notify) {
        TaggedValue sel = ProtocolPrefs.getSelectedServer(prefs);
        if (sel == null) return;
        if (ServerUtil.findSelected(ServerUtil.filterByProtocol(getServers(), 2), sel) != null) return;
        ProtocolPrefs.setSelectedServer(prefs, null);
        if (notify) {
            showToast("The selected WireGuard server is no longer available. Auto Select is now used.");
        }
    }

    /**
     * Paints the WireGuard state on the shared widgets. TextUtil.stateOrdinal maps the state to 1
     * for connecting, 2 for connected and anything else for the idle layout, which also toasts a
     * non-empty error message. Nothing happens before statusText and animationView have been found
     * in onCreate.
     */
    public final void setConnectionState(int state, String error_message) {
        if (statusText != null && animationView != null) {
            switch (TextUtil.stateOrdinal(state)) {
                case 1:
                    setControlsEnabled(false);
                    connectedFrame.setBackgroundResource(R.drawable.ddtrans);
                    if (!animationView.isAnimating()) {
                        animationView.playAnimation();
                    }
                    if (switchIcon.isShown()) {
                        switchIcon.setVisibility(View.GONE);
                    }
                    if (!animationView.isShown()) {
                        animationView.setVisibility(View.VISIBLE);
                    }
                    disconnectButton.setBackgroundResource(R.drawable.ic_connect);
                    setStatusText(R.string.connecting);
                    break;
                case 2:
                    mainScrollView.fullScroll(ScrollView.FOCUS_UP);
                    setControlsEnabled(false);
                    focusConnectButton();
                    connectedFrame.setBackgroundResource(R.drawable.connected_bg);
                    connectedSwitchIcon.setVisibility(View.VISIBLE);
                    if (animationView.isAnimating()) {
                        animationView.cancelAnimation();
                    }
                    if (animationView.isShown()) {
                        animationView.setVisibility(View.GONE);
                    }
                    disconnectButton.setBackgroundResource(R.drawable.ic_connected);
                    setStatusText(R.string.connected);
                    // Connected also triggers the account check and the app update check, as the
                    // OpenVPN connected status does in applyStatus.
                    refreshAccountStatus();
                    checkAppUpdate();
                    break;
                default:
                    if (error_message != null && !error_message.isEmpty()) {
                        showToast(error_message);
                    }
                    setControlsEnabled(true);
                    connectedFrame.setBackgroundResource(R.drawable.ddtrans);
                    disconnectButton.setBackgroundResource(R.drawable.ic_connect);
                    animationView.cancelAnimation();
                    connectedSwitchIcon.setVisibility(View.GONE);
                    switchIcon.setVisibility(View.VISIBLE);
                    if (animationView.isShown()) {
                        animationView.setVisibility(View.GONE);
                    }
                    setStatusText(R.string.disconnected);
                    break;
            }
        }
    }

    /**
     * Starts the splash screen as the root of a new task with makeRestartActivityTask and then
     * ends the process with System.exit, so the app starts again from the splash screen.
     */
    public final void restartApp() {
        Intent intent = new Intent(this, SplashActivity.class);
        ComponentName componentName = intent.getComponent();
        startActivity(Intent.makeRestartActivityTask(componentName));
        System.exit(0);
    }

    /**
     * Queues a text request for the given URL on the shared queue; the response goes to
     * ClientCallback 0 and errors to PrefsHelper 18.
     */
    public final void fetchAppConfig(String url) {
        HttpQueue queue = NetUtil.getQueue(this);
        TextRequest stringRequest = new TextRequest(url, new ClientCallback(this, 0), new PrefsHelper(18, queue));
        queue.add(stringRequest);
    }

    /**
     * Stores the received config text as "MyConfig" first, then either restarts the app when
     * restartPending is set or asks the user with an update dialog. The url argument is shown in
     * the dialog as the new version.
     */
    @Override
    public final void onUpdateFound(String url, String message) {
        SecurePrefsEditor editor = (SecurePrefsEditor) DataHolder.getInstance(this).value;
        editor.putString("MyConfig", message);
        editor.apply();
        if (restartPending) {
            restartApp();
            return;
        }
        DialogBuilder builder = new DialogBuilder(this);
        DialogParams dialogParams = builder.params;
        dialogParams.title = "Update Available";
        dialogParams.message = TextUtil.concat("New Server Update Available Version: ", url, " do you want to update this?");
        builder.setPositiveButton("Update", new DialogAction(this, 1));
        builder.setNegativeButton("Cancel", new DialogAction(this, 2));
        builder.show();
    }

    /**
     * The "no update" dialog and toast appear only for a user-requested check; the app update
     * check runs in every case.
     */
    @Override
    public final void onNoUpdateAvailable(String serverVersion) {
        DialogBuilder aBuilder = new DialogBuilder(this);
        DialogParams params = aBuilder.params;
        params.title = "No Update";
        params.message = "Sorry there's no Update Available. Your current Server Version is " + serverVersion;
        aBuilder.setPositiveButton("Ok", null);
        if (updateRequested) {
            aBuilder.show();
            Toast.makeText(this, "Already Updated!", Toast.LENGTH_LONG).show();
        }
        checkAppUpdate();
    }

    public static boolean isNewerVersion(OpenVPNClient client, String version) {
        String[] str1Parts = version.split("\\.");
        String[] str2Parts = "17.0.5".split("\\.");
        int minLength = Math.min(str1Parts.length, str2Parts.length);
        int i = 0;

        while (i < minLength && str1Parts[i].equals(str2Parts[i])) {
            i++;
        }

        if (i < str1Parts.length && i < str2Parts.length) {
            int diff = Integer.valueOf(str1Parts[i]).compareTo(Integer.valueOf(str2Parts[i]));
            return diff > 0;
        } else {
            return str1Parts.length > str2Parts.length;
        }
    }

    /**
     * Downloads an update into the "Download" folder under the app's files directory, naming the
     * file after the text behind the last slash of the link; example: a link ending in "/app.apk"
     * is saved as "app.apk". A horizontal progress dialog from 0 to 100 follows the progress
     * listener, and the finished download is handed to a TaggedValue with the file name and
     * dialog.
     */
    public static void downloadUpdate(OpenVPNClient client, String update_link) {
        String filename = update_link.substring(update_link.lastIndexOf('/') + 1);
        File file = new File(client.getFilesDir(), "Download");
        String filePath = file.getPath();
        ProgressDialog progressDialog = new ProgressDialog(client, R.style.myDialogTheme);
        progressDialog.setMax(100);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setIndeterminate(false);
        progressDialog.setTitle("Downloading new program...");
        progressDialog.show();
        DownloadRequest pRequest = new DownloadRequest();
        pRequest.url = update_link;
        pRequest.dirPath = filePath;
        pRequest.fileName = filename;
        DownloadConfig downloadConfig = DownloadConfig.INSTANCE;
        // The shared read timeout is set to 20,000 ms once: the check is repeated inside the lock
        // so two threads that both saw 0 do not both write it.
        if (downloadConfig.readTimeout == 0) {
            synchronized (DownloadConfig.class) {
                if (downloadConfig.readTimeout == 0) {
                    downloadConfig.readTimeout = 20000;
                }
            }
        }
        pRequest.readTimeout = downloadConfig.readTimeout;
        pRequest.connectTimeout = DownloadRequest.defaultConnectTimeout();
        pRequest.headers = null;
        SimpleListener downloadHook = new SimpleListener(13);
        pRequest.startListener = downloadHook;
        ConnectionController downloadInfo = new ConnectionController(13);
        pRequest.cancelListener = downloadInfo;
        pRequest.progressListener = new ProgressListener(progressDialog, 1);
        pRequest.start(new TaggedValue(client, filename, progressDialog, 16));
    }

    /**
     * Handles results by request code: 1 is VPN consent for OpenVPN, 2 a picked profile file, 3 a
     * picked PKCS#12 file, 5 VPN consent for WireGuard; other codes go to the superclass.
     */
    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("OpenVPNClient",
                String.format("CLI: onActivityResult request=%d result=%d", requestCode, resultCode));
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                startVpnProfile();
            } else if (resultCode == RESULT_CANCELED) {
                // After a refused consent, flowState 2 finishes the activity, and 3 (set by
                // onStart after a restart) sets 2 and asks once more, so a second refusal
                // finishes.
                if (flowState == 2) {
                    finish();
                } else if (flowState == 3) {
                    flowState = 2;
                    requestVpnPermission();
                } else {
                    disconnectAll(); // consent refused: stop the injector this connect started
                }
            }
        } else if (requestCode == 2) {
            if (resultCode == RESULT_OK) {
                String path = data.getStringExtra("RESULT_PATH");
                Log.d("OpenVPNClient", "CLI: IMPORT_PROFILE: " + path);
                try {
                    File file = new File(path);
                    // Only files ending in ".ovpn" are imported; any other picked file is ignored
                    // without a message.
                    if (file.getPath().endsWith(".ovpn")) {
                        ConfigParser parser = new ConfigParser(1);
                        parser.parse(new InputStreamReader(new FileInputStream(path)));
                        VpnConfig config = parser.build();
                        // The profile is named after the file, extension included.
                        String name = config.name = file.getName();
                        RemoteEntry remote = config.remotes[0];
                        // A remote that uses a proxy is sent through the local injector port with
                        // one proxy retry.
                        if (remote.proxyEnabled) {
                            remote.proxyOptions = "http-proxy-retry 1\nhttp-proxy 127.0.0.1 " + InjectorService.PROXY_PORT;
                        }
                        // The exported text is prefixed with "imported" and a newline before it is
                        // given to the service.
                        String content = "imported\n" + config.export(this, false);
                        OpenVPNService service = this.vpnService;
                        if (service != null) {
                            service.importProfile(name, content);
                        }
                        showToast("Import Success!");
                    }
                } catch (Exception e) {
                    showToast("Import Profile Error: " + e.getMessage());
                }
            }
        } else if (requestCode == 3) {
            if (resultCode == RESULT_OK) {
                String path = data.getStringExtra("RESULT_PATH");
                Log.d("OpenVPNClient", "CLI: IMPORT_PKCS12: " + path);
                try {
                    Intent installIntent = KeyChain.createInstallIntent();
                    // The PKCS#12 file's bytes go to the system KeyChain install screen; a read
                    // error shows the path with a file-read error message.
                    installIntent.putExtra("PKCS12", CommonUtil.readFile(path));
                    startActivity(installIntent);
                } catch (IOException e) {
                    showMessageDialog(null, String.format("[ %s ] %s", path,
                            getText(R.string.file_read_error)), null);
                }
            }
        } else if (requestCode == 5) {
            if (resultCode == RESULT_OK) {
                connectPendingProfile();
            } else {
                // Without WireGuard consent the pending server is dropped, so a later grant cannot
                // connect to it.
                pendingProfile = null;
                showToast("VPN permission was not granted.");
                setConnectionState(1, null);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Context menu items use string resource ids as item ids (see addMenuItem), and the profile or
     * proxy name comes back from the item's intent through getMenuKey. Items without a name stop
     * early; unknown ids return false so the superclass can handle them.
     */
    @Override
    public final boolean onContextItemSelected(MenuItem item) {
        Log.d("OpenVPNClient", "CLI: onContextItemSelected");
        switch (item.getItemId()) {
            case R.string.profile_context_menu_change_profile:
                profileSpinner.performClick();
                break;
            case R.string.profile_context_menu_create_shortcut: {
                String name = getMenuKey(item);
                if (name == null)
                    break;
                /* A pinned shortcut that opens this screen and starts the profile */
                View v = getLayoutInflater().inflate(R.layout.create_shortcut_dialog, null);
                EditText et = v.findViewById(R.id.shortcut_name);
                et.setText(name);
                et.selectAll();
                // One DialogInputHandler class serves shortcut creation (mode 0) and renaming
                // (mode 1), receiving the original name and the edited field.
                DialogInputHandler listener = new DialogInputHandler(this, name, et, 0);
                new AlertDialog.Builder(this)
                        .setTitle(R.string.create_shortcut_title)
                        .setView(v)
                        .setPositiveButton(R.string.create_shortcut_yes, listener)
                        .setNegativeButton(R.string.create_shortcut_cancel, listener)
                        .show();
                break;
            }
            case R.string.profile_context_menu_rename: {
                String name = getMenuKey(item);
                if (name == null)
                    break;
                View v = getLayoutInflater().inflate(R.layout.rename_profile_dialog, null);
                EditText et = v.findViewById(R.id.rename_profile_name);
                et.setText(name);
                et.selectAll();
                DialogInputHandler listener = new DialogInputHandler(this, name, et, 1);
                new AlertDialog.Builder(this)
                        .setTitle(R.string.rename_profile_title)
                        .setView(v)
                        .setPositiveButton(R.string.rename_profile_yes, listener)
                        .setNegativeButton(R.string.rename_profile_cancel, listener)
                        .show();
                break;
            }
            case R.string.profile_context_menu_delete: {
                String name = getMenuKey(item);
                if (name == null)
                    break;
                DialogClickHandler listener = new DialogClickHandler(6, this, name);
                DialogBuilder builder = new DialogBuilder(this);
                DialogParams dialogParams = builder.params;
                dialogParams.title = dialogParams.context.getText(R.string.delete_profile_confirm_title);
                dialogParams.message = name;
                dialogParams.positiveText = dialogParams.context.getText(R.string.delete_profile_confirm_yes);
                dialogParams.positiveListener = listener;
                dialogParams.negativeText = dialogParams.context.getText(R.string.delete_profile_confirm_cancel);
                dialogParams.negativeListener = listener;
                builder.show();
                break;
            }
            case R.string.profile_context_forget_creds: {
                // Forgetting credentials removes both stored passwords and any client certificate
                // alias for the profile, then forces a rebuild so the emptied fields are shown.
                ProfileList profiles = (vpnService != null) ? vpnService.getProfiles() : null;
                if (profiles == null)
                    break;
                Profile profile = profiles.findByName(getMenuKey(item));
                if (profile == null)
                    break;
                String name = profile.name;
                credentialStore.remove("pk", name);
                credentialStore.remove("auth", name);
                if (profile.clientCertAlias != null) {
                    profile.clientCertAlias = null;
                    profile.owner.certStore.remove(name);
                }
                applyVpnState(0x10000, null, isOpenVpnActive());
                break;
            }
            case R.string.profile_context_cancel:
                break;
            case R.string.proxy_context_change_proxy:
                proxySpinner.performClick();
                break;
            case R.string.proxy_context_forget_creds: {
                String name = getMenuKey(item);
                ProxyList pm = getProxyList();
                if (pm == null)
                    break;
                // The proxy's username and password are emptied and the list is marked modified;
                // save runs even when no proxy of that name exists.
                ProxyEntry p = pm.get(name);
                if (p != null) {
                    p.password = "";
                    p.username = "";
                    pm.modified = true;
                }
                pm.save();
                break;
            }
            case R.string.proxy_context_delete: {
                String name = getMenuKey(item);
                ProxyList pm = getProxyList();
                DialogInputHandler listener = new DialogInputHandler(this, pm, name);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.proxy_delete_confirm_title)
                        .setMessage(name)
                        .setPositiveButton(R.string.proxy_delete_confirm_yes, listener)
                        .setNegativeButton(R.string.proxy_delete_confirm_cancel, listener)
                        .show();
                break;
            }
            case R.string.proxy_context_cancel:
                break;
            default:
                return false;
        }
        return true;
    }

    /**
     * The id serves both as item id and as title string resource; a non-null name travels in an
     * intent extra that getMenuKey reads back.
     */
    public static void addMenuItem(ContextMenu menu, int id, boolean enabled, String name) {
        MenuItem mitem = menu.add(0, id, 0, id);
        mitem.setEnabled(enabled);
        if (name != null)
            mitem.setIntent(new Intent().putExtra("net.alrolin.openvpn.MENU_KEY", name));
    }

    public static String getMenuKey(MenuItem menuItem) {
        if (menuItem != null) {
            Intent intent = menuItem.getIntent();
            if (intent != null)
                return intent.getStringExtra("net.alrolin.openvpn.MENU_KEY");
        }
        return null;
    }

    /**
     * Formats a byte count with decimal thresholds but binary divisors. Examples: 999 gives "999",
     * 1500 is at least 1000 so it is divided by 1024 and gives "1.46 KB". String.format uses the
     * default locale, so the decimal separator can differ by device.
     */
    public static String formatBytes(long bytes) {
        float f = bytes;
        String unit;
        float divisor;
        if (f >= 1E12F) {
            unit = "TB";
            divisor = 1.0995116E12F;
        } else if (f >= 1E09F) {
            unit = "GB";
            divisor = 1.0737418E09F;
        } else if (f >= 1E06F) {
            unit = "MB";
            divisor = 1.048576E06F;
        } else if (f >= 1000.0F) {
            unit = "KB";
            divisor = 1024.0F;
        } else {
            return String.format("%.0f", f);
        }
        return String.format("%.2f %s", f / divisor, unit);
    }

    /**
     * Clicks connect for a profile named in the intent's auto-start extra, but only when both bind
     * bits are set and no OpenVPN session is active. It then sends the user to the home screen and
     * removes the extra.
     */
    public final void autoStartProfile(boolean clean_start) {
        boolean can_start = (bindFlags & (BIND_SERVICE | BIND_ONRESUME)) == (BIND_SERVICE | BIND_ONRESUME);
        if (can_start && getIntent().getStringExtra("net.alrolin.openvpn.AUTOSTART_PROFILE_NAME") != null
                && !clean_start) {
            connectButton.callOnClick();
            goHome();
            getIntent().removeExtra("net.alrolin.openvpn.AUTOSTART_PROFILE_NAME"); // once: not again on each return
        }
    }

    /**
     * Moves focus only outside touch mode, that is when navigating by keys, to whichever of the
     * disconnect and connect buttons is visible.
     */
    public final void focusConnectButton() {
        if (mainScrollView != null && !mainScrollView.isInTouchMode()) {
            View focus_view = disconnectButton.getVisibility() == View.VISIBLE
                    ? disconnectButton : connectButton;
            if (focus_view != null)
                focus_view.requestFocus();
        }
    }

    /**
     * Shows the home screen without finishing this activity.
     */
    public final void goHome() {
        Intent startMain = new Intent(Intent.ACTION_MAIN);
        startMain.addCategory(Intent.CATEGORY_HOME);
        startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(startMain);
    }

    /**
     * Starts WireGuard for the pending server after consent. It takes and clears pendingProfile,
     * refuses when the tunnel is already running or OpenVPN or the injector is active, and stores
     * the server name as the auto-start profile. With a server_id and a login token it asks the
     * panel for access with this device's public key; otherwise it requests a config from the
     * server host.
     */
    public final void connectPendingProfile() {
        JSONObject profile = pendingProfile;
        pendingProfile = null;
        if (profile == null || tunnelManager.isRunning()) {
            return;
        }
        if (isOpenVpnActive() || InjectorService.running) {
            showToast("Please disconnect OpenVPN first.");
            return;
        }
        SharedPreferences ap = PreferenceManager.getDefaultSharedPreferences(this);
        String name = profile.optString("Name", "WireGuard");
        SharedPreferences.Editor ape = ap.edit();
        // Both the key and the value are stored encoded, as the other SecurePrefs entries are.
        ape.putString(SecurePrefs.encode("autostart_profile_name"), SecurePrefs.encode(name));
        Log.d("PrefUtil", "set_string: autostart_profile_name='" + name + "'");
        ape.apply();
        WireGuardTunnel tm = tunnelManager;
        String clientVer = NetUtil.getClientVersion(this, prefs);
        if (!tm.isRunning()) {
            String host = profile.optString("ServerIPHost", "").trim();
            // Each attempt increments the tunnel's generation and passes the new number to its
            // callbacks and to fail.
            int generation = ++tm.generation;
            tm.tunnelName = profile.optString("Name", host);
            tm.setState(2, null);
            String serverId = profile.optString("server_id", "").trim();
            String token = AuthUtil.getToken(tm.context);
            // Panel mode needs both a non-empty server_id and a non-empty token; either missing
            // selects the host request path.
            boolean rt_mode = !serverId.isEmpty() && token != null && !token.isEmpty();
            if (rt_mode) {
                Context keyContext = tm.context;
                DataHolder kp;
                // Load the stored device key pair or create a new one
                synchronized (DeviceKeys.class) {
                    SharedPreferences keyPrefs = keyContext.getApplicationContext()
                            .getSharedPreferences("wg_device_keys", Context.MODE_PRIVATE);
                    String stored = keyPrefs.getString("private_key", null);
                    DataHolder loaded = null;
                    if (stored != null) {
                        try {
                            // A stored key that CurveKey cannot parse is treated as absent and
                            // replaced by a new one.
                            loaded = new DataHolder(CurveKey.fromBase64(stored));
                        } catch (KeyFormatException ignored) {
                        }
                    }
                    if (loaded == null) {
                        SecureRandom random = new SecureRandom();
                        byte[] keyBytes = new byte[32];
                        random.nextBytes(keyBytes);
                        // Standard Curve25519 clamping of the 32 random bytes: the low three bits
                        // of the first byte are cleared, and in the last byte the top bit is
                        // cleared and the next bit set.
                        keyBytes[0] &= 0xf8;
                        keyBytes[31] = (byte) ((keyBytes[31] & 0x7f) | 0x40);
                        CurveKey key = new CurveKey(keyBytes);
                        loaded = new DataHolder(key);
                        // The new private key is saved in Base64 so later attempts reuse the same
                        // key pair.
                        keyPrefs.edit().putString("private_key", key.toBase64()).apply();
                    }
                    kp = loaded;
                }
                JSONObject req = new JSONObject();
                try {
                    req.put("server_id", serverId);
                    // Only the public key is sent to the panel, together with the server id.
                    req.put("public_key", ((CurveKey) kp.value).toBase64());
                } catch (JSONException e) {
                    tm.fail(generation, "WireGuard connection failed.");
                    return;
                }
                Log.i("WireGuardTunnel", "Requesting WireGuard access from the panel");
                PanelApi.post("wireguard.php", req, token,
                        new TunnelCallback(tm, generation, kp));
            } else {
                Log.i("WireGuardTunnel", "Requesting WireGuard config from " + host);
                ConfigClient client = tm.configClient;
                TunnelCallback callback = new TunnelCallback(tm, generation, host);
                String url;
                try {
                    // A URL that cannot be built fails this attempt with the exception's message
                    // and sends no request.
                    url = ConfigClient.buildUrl(host, clientVer);
                } catch (ConfigRequestException e) {
                    String message = e.getMessage();
                    Log.w("WireGuardTunnel", "WireGuard config request failed for " + callback.host);
                    callback.tunnel.fail(callback.generation, message);
                    return;
                }
                TextRequest request = new TextRequest(url, new ServiceLocator(25, callback),
                        new ConfigErrorListener(callback));
                // The request is not cached, uses a RequestRetryPolicy of 15000 and 1, and carries
                // the config client's tag before joining its queue.
                request.shouldCache = false;
                request.retryPolicy = new RequestRetryPolicy(15000, 1);
                request.tag = client.tag;
                client.queue.add(request);
            }
        }
    }

    /**
     * true shows the idle layout with connect visible, false the active layout with disconnect
     * visible. The networks and profile spinners are disabled whatever the argument, while the
     * server flag, server, payload and custom settings layouts follow it. If either button had
     * focus, focus moves to the one now shown so key navigation does not lose it.
     */
    public final void setControlsEnabled(boolean enable) {
        networksSpinner.setEnabled(false);
        profileSpinner.setEnabled(false);
        serverFlag.setClickable(enable);
        serverLayout.setClickable(enable);
        payloadLayout.setClickable(enable);
        LinearLayout customPayload = findViewById(R.id.customsettingslay);
        customPayload.setClickable(enable);
        boolean focused = connectButton.hasFocus() || disconnectButton.hasFocus();
        if (enable) {
            disconnectButton.setVisibility(View.GONE);
            connectButton.setVisibility(View.VISIBLE);
            if (focused)
                connectButton.requestFocus();
        } else {
            disconnectButton.setVisibility(View.VISIBLE);
            connectButton.setVisibility(View.GONE);
            if (focused)
                disconnectButton.requestFocus();
        }
    }

    /**
     * True when any path is up: the WireGuard tunnel, the OpenVPN session or the injector service.
     */
    public final boolean isVpnActive() {
        return (tunnelManager != null && tunnelManager.isRunning()) || isOpenVpnActive() || InjectorService.running;
    }

    /**
     * Stops whatever is running. A running WireGuard tunnel is stopped first and its pending
     * server dropped; if nothing else is active the method returns there. Otherwise the bound
     * injector is marked stopped, given state 0 and told to stop, a stopService call covers the
     * case where it is not bound, and the controls, error state and status text are reset.
     */
    public final void disconnectAll() {
        boolean wasWg = (tunnelManager != null && tunnelManager.isRunning());
        if (wasWg) {
            pendingProfile = null;
            if (tunnelManager != null) {
                tunnelManager.disconnect();
            }
        }
        if (wasWg && !isOpenVpnActive() && !InjectorService.running) {
            return;
        }
        InjectorService service = this.injectorService;
        if (service != null) {
            // The static running flag is cleared before the service stops, so isVpnActive and the
            // control checks see the stop at once.
            InjectorService.running = false;
            service.log("<b>InjectorService Stopped</b>");
            service.state = 0;
            // TaskRunnable 11 for the service runs on a new thread, off the main thread.
            new Thread(new TaskRunnable(11, service)).start();
            service.stopForeground(true);
            service.stopSelf();
        }
        stopService(new Intent(this, InjectorService.class));
        setControlsEnabled(true);
        setErrorState(false);
        setStatusMessage("Disconnected");
    }

    @Override
    public final void onRequestVpnPermission() {
        requestVpnPermission();
    }

    @Override
    public final void onNothingSelected(AdapterView<?> adapterView) {
    }

    /**
     * Returns the profile name to connect with. Auto mode uses the Name of the server at
     * autoServerIndex, and a JSON error there falls through. With exactly one profile its name is
     * used whatever the spinner shows; with several, the spinner text. "UNDEFINED_PROFILE" is
     * returned when nothing applies.
     */
    public final String getSelectedProfileName() {
        ProfileList profiles = (vpnService != null) ? vpnService.getProfiles() : null;
        String profile_name = null;
        if (((String) profileSpinner.getSelectedItem()).contains("Auto")) {
            // Auto Select
            try {
                return getServers().getJSONObject(autoServerIndex).getString("Name");
            } catch (JSONException e) {
            }
        }
        if (profiles != null && profiles.size() > 0)
            profile_name = (profiles.size() == 1) ? profiles.get(0).name : (String) profileSpinner.getSelectedItem();
        if (profile_name == null)
            profile_name = "UNDEFINED_PROFILE";
        return profile_name;
    }

    /**
     * Sets BIND_ONRESUME, marks a restart during a consent flow by turning flowState 2 into 3,
     * starts refreshing when OpenVPN is active, and tries auto start, which also needs
     * BIND_SERVICE from onServiceBound.
     */
    @Override
    public final void onStart() {
        super.onStart();
        Log.d("OpenVPNClient", "CLI: onStart");
        bindFlags |= BIND_ONRESUME;

        if (flowState == 2)
            flowState = 3; // activity restart

        boolean clean_start = isOpenVpnActive();
        if (clean_start) {
            uiHandler.removeCallbacks(refreshTask);
            uiHandler.postDelayed(refreshTask, 1000L);
        }
        autoStartProfile(clean_start);
    }

    @Override
    public final void onNewIntent(Intent newIntent) {
        Log.d("OpenVPNClient", "CLI: onNewIntent intent=" + newIntent.toString());
        // The new intent replaces the old one so autoStartProfile reads the extras that came with
        // it.
        setIntent(newIntent);
    }

    @Override
    public final void onStop() {
        Log.d("OpenVPNClient", "CLI: onStop");
        // Periodic refreshing stops while the activity is not visible; onStart queues it again
        // when OpenVPN is active.
        uiHandler.removeCallbacks(refreshTask);
        super.onStop();
    }

    /**
     * VpnService.prepare returns null when the app already holds VPN consent, so the profile
     * starts at once; otherwise the consent screen opens with request code 1 and onActivityResult
     * continues. A device without that screen gets an explanatory dialog.
     */
    public final void requestVpnPermission() {
        delayHandler.removeCallbacks(retryTask);
        Intent intent = VpnService.prepare(this);
        if (intent != null) {
            try {
                Log.d("OpenVPNClient", "CLI: requesting VPN actor rights");
                startActivityForResult(intent, 1);
            } catch (ActivityNotFoundException e) {
                Log.e("OpenVPNClient", "CLI: requesting VPN actor rights failed", e);

                showMessageDialog(getResString(R.string.vpn_permission_dialog_missing_title),
                        getResString(R.string.vpn_permission_dialog_missing_text), null);
            }
        } else {
            Log.d("OpenVPNClient", "CLI: app is already authorized as VPN actor");
            startVpnProfile();
        }
    }

    /**
     * Every editor action is consumed and nothing else happens, so IME actions on the credential
     * fields trigger no default behaviour.
     */
    @Override
    public final boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        return true;
    }

    /**
     * A press (ACTION_DOWN) on the boxed details area flips the "expand_stats" setting and
     * consumes the event; all other touches and views return false.
     */
    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        int id = v.getId();
        if (id == R.id.conn_details_boxed) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                boolean newExpandStats = !settings.getBoolean("expand_stats");
                settings.putBoolean("expand_stats", newExpandStats);
                updateStatsVisibility();
                return true;
            }
        }
        return false;
    }

    public final void updateStatsVisibility() {
        boolean expandStats = settings.getBoolean("expand_stats");
        statsExpansionGroup.setVisibility(expandStats ? View.VISIBLE : View.GONE);
        detailsMoreLess.setText(expandStats ? R.string.touch_less : R.string.touch_more);
    }

    /**
     * The rows are combined with the non-short-circuit |, so every row is updated even after one
     * is found visible; the info group shows when at least one value is non-empty.
     */
    public final void showConnectionInfo(ClientAPI_ConnectionInfo ci) {
        boolean anyShown = showInfoRow(R.id.ipv4_addr, R.id.ipv4_addr_row, ci.getVpnIp4())
                | showInfoRow(R.id.ipv6_addr, R.id.ipv6_addr_row, ci.getVpnIp6())
                | showInfoRow(R.id.user, R.id.user_row, ci.getUser())
                | showInfoRow(R.id.client_ip, R.id.client_ip_row, ci.getClientIp())
                | showInfoRow(R.id.server_host, R.id.server_host_row, ci.getServerHost())
                | showInfoRow(R.id.server_ip, R.id.server_ip_row, ci.getServerIp())
                | showInfoRow(R.id.server_port, R.id.server_port_row, ci.getServerPort())
                | showInfoRow(R.id.server_proto, R.id.server_proto_row, ci.getServerProto());
        infoGroup.setVisibility(anyShown ? View.VISIBLE : View.GONE);
        updateStatsVisibility();
    }

    /**
     * Sets the text even when empty, and hides the row when the value has length 0.
     */
    public final boolean showInfoRow(int contentId, int rowId, String value) {
        boolean visible = value.length() > 0;
        TextView tv = findViewById(contentId);
        View row = findViewById(rowId);
        tv.setText(value);
        row.setVisibility(visible ? View.VISIBLE : View.GONE);
        return visible;
    }

    /**
     * Fills the statistics only while OpenVPN is active. Seconds since the last packet pick a
     * text: 3600 or more "over an hour", from 120 the number of minutes (300 gives 5), from 2 the
     * seconds, then 1 and 0 have their own texts; negative values give "". Duration prints as
     * hours:minutes:seconds, e.g. 3725 gives "1:02:05".
     */
    public final void updateStats() {
        if (isOpenVpnActive()) {
            ConnectionStats stats = (vpnService != null) ? vpnService.getStats() : null;
            lastPacketText.setText(stats.lastPacketReceived >= 60 * 60 ? getResString(R.string.lpr_gt_1_hour_ago) :
                    stats.lastPacketReceived >= 60 * 2 ? String.format(getResString(R.string.lpr_gt_n_min_ago), stats.lastPacketReceived / 60) :
                            stats.lastPacketReceived >= 2 ? String.format(getResString(R.string.lpr_n_sec_ago), stats.lastPacketReceived) :
                                    stats.lastPacketReceived == 1 ? getResString(R.string.lpr_1_sec_ago)
                                            : stats.lastPacketReceived == 0 ? getResString(R.string.lpr_lt_1_sec_ago) : "");
            durationText.setText(String.format("%d:%02d:%02d", stats.duration / 3600, (stats.duration / 60) % 60, stats.duration % 60));
            bytesInText.setText(formatBytes(stats.bytesIn));
            bytesOutText.setText(formatBytes(stats.bytesOut));
        }
    }

    /**
     * Handles the connect, disconnect and edit buttons. Each click cancels retryTask and resets
     * flowState to 1. Connect checks the stored account credentials and then either selects a
     * WireGuard server and asks for consent, or writes the chosen OpenVPN server and network
     * settings for the injector and starts InjectorService.
     */
    @Override
    public void onClick(View view) {
        delayHandler.removeCallbacks(retryTask);
        flowState = 1;
        int id = view.getId();
        if (id == R.id.connect) {
            // Determine protocol mode
            boolean asWireGuard = (protocolMode == 2);

            if (asWireGuard) {
                // In WireGuard mode a running tunnel makes connect do nothing.
                if (tunnelManager.isRunning()) {
                    return;
                }
            } else {
                if (tunnelManager.isRunning()) {
                    showToast("Please disconnect WireGuard first.");
                    return;
                }
                JSONArray servers = getServers();
                if (servers == null || servers.length() == 0) {
                    showToast("No servers available right now");
                    return;
                }
                // Random indexes are drawn until one names a protocol 1 server; when no protocol 1
                // server exists the loop stops after the first draw. Example: with four servers of
                // which only index 2 supports protocol 1, drawing repeats until 2 comes up.
                do autoServerIndex = new Random().nextInt(servers.length());
                while (!ServerUtil.supportsProtocol(1, servers.optJSONObject(autoServerIndex)) && !ServerUtil.filterByProtocol(servers, 1).isEmpty());
            }
            String Username = prefs.getString("VPN_USERNAME", "");
            String Password = prefs.getString("VPN_PASSWORD", "");
            // Both stored values must be non-empty; they are written back through prefsEditor
            // before connecting.
            if (Username.isEmpty() || Password.isEmpty()) {
                showToast("Username or Password empty!");
                return;
            }
            prefsEditor.putString("VPN_USERNAME", Username);
            prefsEditor.putString("VPN_PASSWORD", Password);
            prefsEditor.apply();
            refreshAccountStatus();
            if (asWireGuard) {
                if (!tunnelManager.isRunning()) {
                    if (!isOpenVpnActive() && !InjectorService.running) {
                        List<JSONObject> serverArray = ServerUtil.filterByProtocol(getServers(), 2);
                        JSONObject profile = null;
                        if (serverArray.isEmpty()) {
                            showToast("No WireGuard servers available right now");
                        } else {
                            // A saved WireGuard server is used if it is still listed; if not, the
                            // saved choice is cleared, the country label is reset and no
                            // connection is started. Without a saved choice a random WireGuard
                            // server is taken.
                            TaggedValue sel = ProtocolPrefs.getSelectedServer(prefs);
                            if (sel != null) {
                                profile = ServerUtil.findSelected(serverArray, sel);
                                if (profile == null) {
                                    ProtocolPrefs.setSelectedServer(prefs, null);
                                    updateSelectedCountry();
                                    showToast("The selected WireGuard server is no longer available. Please choose a server and try again.");
                                }
                            } else {
                                Random random = new Random();
                                if (!serverArray.isEmpty()) {
                                    profile = serverArray.get(random.nextInt(serverArray.size()));
                                }
                            }
                        }
                        if (profile == null) {
                            setConnectionState(1, null);
                        } else {
                            pendingProfile = profile;
                            SessionTracker tracker = SessionTracker.getInstance();
                            String serverId = profile.optString("server_id", "");
                            // The server id is handed to the session tracker on its handler before
                            // the VPN consent step.
                            tracker.handler.post(new ClientRunnable(tracker, serverId, 12, false));
                            // With consent already given prepare returns null and the tunnel
                            // starts at once; otherwise request code 5 brings the result back to
                            // onActivityResult.
                            Intent prepare = VpnService.prepare(this);
                            if (prepare != null) {
                                try {
                                    startActivityForResult(prepare, 5);
                                } catch (ActivityNotFoundException e) {
                                    pendingProfile = null;
                                    showMessageDialog(getResString(R.string.vpn_permission_dialog_missing_title),
                                            getResString(R.string.vpn_permission_dialog_missing_text), null);
                                }
                            } else {
                                connectPendingProfile();
                            }
                        }
                    } else {
                        showToast("Please disconnect OpenVPN first.");
                    }
                }
                return;
            }
            try {
                DataHolder holder = DataHolder.getInstance(this);

                JSONObject tempobject = null;
                // A manual choice is matched by Name; if no server matches, tempobject stays null
                // and the next getString throws, which the catch turns into a toast.
                if (!((String) profileSpinner.getSelectedItem()).contains("Auto")) {
                    JSONArray tempserverarray = getServers();
                    for (int i = 0; i < tempserverarray.length(); i++) {
                        JSONObject candidate = tempserverarray.getJSONObject(i);
                        if (candidate.getString("Name").equals(profileSpinner.getSelectedItem())) {
                            tempobject = candidate;
                            break;
                        }
                    }
                } else {
                    // Auto Select
                    tempobject = getServers().getJSONObject(autoServerIndex);
                }
                String serverName = tempobject.getString("Name");
                String tempsh = tempobject.getString("ServerIPHost");
                SessionTracker tracker = SessionTracker.getInstance();
                String serverId = tempobject.optString("server_id", "");
                tracker.handler.post(new ClientRunnable(tracker, serverId, 12, false));

                // The injector settings are written through the shared DataHolder's editor: server
                // name, host, TCP port as "SSH_PORT" and SSL port.
                SecurePrefsEditor editor = (SecurePrefsEditor) holder.value;
                editor.putString("SERVER_SELECTED_NAME", serverName);
                editor.apply();
                editor.putString("SSH_HOST", tempsh);
                editor.apply();

                String temposp = tempobject.getString("OpenVPNTCPPort");
                editor.putString("SSH_PORT", temposp);
                editor.apply();
                String temposslp = tempobject.getString("OpenVPNSSLPort");
                editor.putString("SSL_PORT", temposslp);
                editor.apply();
                String sshUser = prefs.getString("VPN_USERNAME", "");
                String sshPass = prefs.getString("VPN_PASSWORD", "");

                // The UDP flag and port are written only when the server has "isUDP"; otherwise
                // earlier values stay.
                if (tempobject.has("isUDP")) {
                    boolean isUDPProto = tempobject.getBoolean("isUDP");
                    editor.putBoolean("isUDPProto", isUDPProto);
                    editor.apply();
                    String udpPort = tempobject.getString("OpenVPNUDPPort");
                    editor.putString("udpport1", udpPort);
                    editor.apply();
                }

                // A "User" or "Pass" value containing "default" in any case, or a missing key,
                // means the stored account username or password is used.
                if (tempobject.has("User")) {
                    if (tempobject.getString("User").toLowerCase().contains("default")) {
                        editor.putString("USERNAME", sshUser);
                        editor.apply();
                    } else {
                        String userTemp = tempobject.getString("User");
                        editor.putString("USERNAME", userTemp);
                        editor.apply();
                    }
                } else {
                    editor.putString("USERNAME", sshUser);
                    editor.apply();
                }

                if (tempobject.has("Pass")) {
                    if (tempobject.getString("Pass").toLowerCase().contains("default")) {
                        editor.putString("PASSWORD", sshPass);
                        editor.apply();
                    } else {
                        String passTemp = tempobject.getString("Pass");
                        editor.putString("PASSWORD", passTemp);
                        editor.apply();
                    }
                } else {
                    editor.putString("PASSWORD", sshPass);
                    editor.apply();
                }
                JSONObject network = (JSONObject) networksSpinner.getSelectedItem();
                if (network.getInt("TunnelType") == 2 && network.has("Payload")) {
                    network.getString("Payload");
                }
                // TUNNEL_TYPE is written as 0 for every network.
                editor.putInt("TUNNEL_TYPE", 0);
                editor.apply();
                String netname = network.getString("Name");
                editor.putString("NETWORK_SELECTED_NAME", netname);
                editor.apply();
                // Queries: both empty disables them; when FrontQuery is set it is used and
                // BackQuery cleared, even if BackQuery is also set; otherwise BackQuery is used
                // and FrontQuery cleared; a network without both keys disables them.
                if (network.has("FrontQuery") && network.has("BackQuery")) {
                    String FrontQuery = network.getString("FrontQuery");
                    String BackQuery = network.getString("BackQuery");
                    if (FrontQuery.isEmpty() && BackQuery.isEmpty()) {
                        holder.setQueryEnabled(false);
                    } else if (!FrontQuery.isEmpty()) {
                        holder.setQueryEnabled(true);
                        editor.putString("FrontQuery", FrontQuery);
                        editor.apply();
                        editor.putString("BackQuery", "");
                        editor.apply();
                    } else if (!BackQuery.isEmpty()) {
                        holder.setQueryEnabled(true);
                        editor.putString("BackQuery", BackQuery);
                        editor.apply();
                        editor.putString("FrontQuery", "");
                        editor.apply();
                    }
                } else {
                    holder.setQueryEnabled(false);
                }
                editor.putBoolean("CustomSSLPortEnable", false);
                editor.apply();
                // With the custom switch on, the user's saved inject and SSL values replace the
                // network's payload and SNI.
                if (prefs.getBoolean("isCustomSwitchOn", false)) {
                    String customInject = prefs.getString("custom_inject", "");
                    String customSSL = prefs.getString("custom_ssl", "");
                    editor.putString("SNI", customSSL);
                    editor.apply();
                    editor.putString("HTTP_PAYLOAD", customInject);
                    editor.apply();
                } else {
                    // a network without SNIHost or Payload stores "", so an earlier network's values don't stay
                    String snihost = network.optString("SNIHost");
                    editor.putString("SNI", snihost);
                    editor.apply();
                    String payload = network.optString("Payload");
                    editor.putString("HTTP_PAYLOAD", payload);
                    editor.apply();
                }

                // The injector is started with the "START" action once all its settings are
                // stored.
                startService(new Intent(this, InjectorService.class).setAction("START"));
            } catch (Exception e) {
                showToast(e.getMessage());
            }

        } else if (id == R.id.disconnect) {
            // The connection controller is cancelled before all paths are stopped.
            connectionController.cancel();
            disconnectAll();
        } else if (id == R.id.profile_edit || id == R.id.proxy_edit) {
            openContextMenu(view);
        }
    }

    /**
     * Builds the profile or proxy context menu, only while OpenVPN is inactive. "Change" is
     * enabled only when the spinner has more than one entry, delete and rename only for deletable
     * profiles, and proxy edit and delete not for the "none" entry. Every menu ends with a cancel
     * item.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
        Log.d("OpenVPNClient", "CLI: onCreateContextMenu");
        super.onCreateContextMenu(menu, view, info);
        int vid = view.getId();
        boolean clean_start = isOpenVpnActive();
        if ((!clean_start && (vid == R.id.profile || vid == R.id.profile_edit))) {
            ProfileList profiles = (vpnService != null) ? vpnService.getProfiles() : null;
            Profile profile = null;
            if (profiles != null) {
                String profile_name = getSelectedProfileName();
                profile = profiles.findByName(profile_name);
            }
            if (profile != null) {
                String profname = profile.name;
                menu.setHeaderTitle(profname);
                ArrayAdapter adapter = (ArrayAdapter) profileSpinner.getAdapter();
                int pcount = (adapter == null) ? 0 : adapter.getCount();
                addMenuItem(menu, R.string.profile_context_menu_change_profile, pcount > 1, null);
                addMenuItem(menu, R.string.profile_context_menu_create_shortcut, true, profname);
                addMenuItem(menu, R.string.profile_context_menu_delete, profile.isDeletable(), profname);
                addMenuItem(menu, R.string.profile_context_menu_rename, profile.isDeletable(), profname);
                addMenuItem(menu, R.string.profile_context_forget_creds, true, profname);
            } else {
                menu.setHeaderTitle(R.string.profile_context_none_selected);
            }
            addMenuItem(menu, R.string.profile_context_cancel, true, null);
        } else if ((!isOpenVpnActive() && (vid == R.id.proxy || vid == R.id.proxy_edit))) {
            ProxyList pm = getProxyList();
            if (pm != null) {
                String pname = pm.getCurrentName(true);
                boolean is_none = pm.isNone(pname);
                menu.setHeaderTitle(pname);
                ArrayAdapter adapter = (ArrayAdapter) proxySpinner.getAdapter();
                int pcount = (adapter == null) ? 0 : adapter.getCount();
                addMenuItem(menu, R.string.proxy_context_change_proxy, pcount > 1, null);
                addMenuItem(menu, R.string.proxy_context_edit, !is_none, pname);
                addMenuItem(menu, R.string.proxy_context_delete, !is_none, pname);
                ProxyEntry proxy = pm.get(pname);
                // Forgetting proxy credentials is offered only when a password is stored.
                boolean has_creds = (proxy != null && proxy.password.length() > 0);
                addMenuItem(menu, R.string.proxy_context_forget_creds, has_creds, pname);
            } else {
                menu.setHeaderTitle(R.string.proxy_context_none_selected);
            }
            addMenuItem(menu, R.string.proxy_context_cancel, true, null);
        }
    }

    /**
     * Each return to the screen first checks for a pending sign-out message: it is removed before
     * the logout so it is shown once, and super.onResume is still called before returning.
     * Otherwise it refreshes remote config, session, app config, news, updates, account and
     * servers, reloads the protocol choice, restores the spinners and repaints a running WireGuard
     * tunnel.
     */
    @Override
    public final void onResume() {
        String msg = prefs.getString("v6_sign_out_message", "");
        if (!msg.isEmpty()) {
            SecurePrefsEditor editor = prefs.edit();
            editor.remove("v6_sign_out_message");
            editor.apply();
            super.onResume();
            logoutWithMessage(msg);
            return;
        }
        fetchAppConfig(configUrl);
        NetUtil.checkSession(this, new ClientListener(this));
        PanelApi.get("app_config.php", null, new ServiceLocator(24, this));
        // The main thread's StrictMode policy is set to permit all operations.
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());

        TextRequest request = new TextRequest("https://panel.example/rss/show_news",
                new ClientCallback(this, 5), new ErrorHandler(14));
        NetUtil.getQueue(this).add(request);
        // updateRequested goes back to false so automatic checks stay silent, and restartPending
        // true makes a found config update restart the app.
        updateRequested = false;
        restartPending = true;
        checkForUpdates();
        refreshAccountStatus();
        loadServers();
        BackgroundSync.run(this, new ClientCallback(this, 3));
        protocolMode = ProtocolPrefs.getProtocol(prefs);
        int savedNetwork = prefs.getInt("payload_int", 0);

        if (protocolMode == 2) {
            checkWireGuardServer(false);
            updateSelectedCountry();
        } else {
            updateCountryFlag();
        }
        // The saved profile name is looked up in profileNames; an unknown name gives -1, which
        // Math.max turns into the auto entry at 0.
        profileSpinner.setSelection(Math.max(0, profileNames.indexOf(prefs.getString("prof_name", ""))));

        int targetNetworkPos;
        boolean isWireGuard = (protocolMode == 2);

        // WireGuard always uses network position 1. OpenVPN uses the saved position unless it is 1
        // or outside the list, then 0; example: saved 3 with five networks stays 3, saved 1
        // becomes 0.
        if (isWireGuard) {
            targetNetworkPos = 1;
        } else {
            targetNetworkPos = (savedNetwork >= 0 && savedNetwork != 1 && savedNetwork < networkList.size()) ? savedNetwork : 0;
        }
        if (targetNetworkPos < networkList.size())
            networksSpinner.setSelection(targetNetworkPos);

        updateProtocolName();
        if (tunnelManager.isRunning())
            setConnectionState(tunnelManager.state, null);

        // With "auto_connect" set, connect is clicked on every resume.
        if (settings.getBoolean("auto_connect"))
            connectButton.callOnClick();
        if (statusText.getText().equals("Connected")) {
            animationView.setVisibility(View.GONE);
        }
        // super.onResume is called at the end on this path.
        super.onResume();
    }

    /**
     * Queues the app update check; the response goes to a ClientListener for this activity and
     * errors to SimpleListener 12.
     */
    public final void checkAppUpdate() {
        TextRequest request = new TextRequest("https://panel.example/updater/1928fff50dedf6f02194a4fd34acfe",
                new ClientListener(this),
                new SimpleListener(12));
        NetUtil.getQueue(this).add(request);
    }

    /**
     * Shows the saved WireGuard server's label and flag code, or "Auto Select" with the default
     * flag when none is saved.
     */
    public final void updateSelectedCountry() {
        TaggedValue sel = ProtocolPrefs.getSelectedServer(prefs);
        TextView tv = findViewById(R.id.country_name);
        if (sel == null) {
            tv.setText("Auto Select");
            loadFlag(serverFlag, "dflag");
        } else {
            tv.setText((String) sel.label);
            loadFlag(serverFlag, (String) sel.extra);
        }
    }

    /**
     * Shows the saved OpenVPN server name and its flag. prof_int 0 means auto and the default
     * flag; other values are one-based, e.g. 3 uses the flag of servers[2]. An index past the end
     * uses the first server's flag, and any error leaves the image as it was.
     */
    public final void updateCountryFlag() {
        int ser_int = prefs.getInt("prof_int", 0);
        String profname = prefs.getString("prof_name", "Auto Select");
        TextView tv = findViewById(R.id.country_name);
        tv.setText(profname);

        try {
            JSONArray temparray = getServers();
            if (ser_int == 0) {
                loadFlag(serverFlag, "dflag");
                return;
            } else {
                ser_int--;
            }
            if (ser_int >= temparray.length()) {
                JSONObject tempobject = temparray.getJSONObject(0);
                String flag = tempobject.getString("flag");
                loadFlag(serverFlag, flag);
            } else {
                JSONObject tempobject = temparray.getJSONObject(ser_int);
                String flag = tempobject.getString("flag");
                loadFlag(serverFlag, flag);
            }

        } catch (Exception e) {
        }
    }

    /**
     * WireGuard mode always shows "WireGuard"; OpenVPN mode sets "OpenVPN" only for position 0 and
     * leaves other positions' text unchanged.
     */
    public final void updateProtocolName() {
        TextView tv = findViewById(R.id.protocol_name);
        if (tv == null) return;
        int pos = networksSpinner.getSelectedItemPosition();
        if (protocolMode == 2) {
            tv.setText("WireGuard");
        } else if (pos == 0) {
            tv.setText("OpenVPN");
        }
    }

    /**
     * Back closes the server sheet when its close button is showing; otherwise it shows the home
     * screen instead of finishing the activity.
     */
    @Override
    public final void onBackPressed() {
        if (popupClose != null) {
            if (popupClose.isShown()) {
                scrollLayout.scrollToExit();
                connectButton.requestFocus();
            } else {
                goHome();
            }
        } else {
            goHome();
        }
    }

    /**
     * Handles the four spinners by view id. Profile changes save the name and force a form
     * rebuild; proxy and server changes save the new choice. For the networks spinner, position 1
     * means WireGuard and any other position OpenVPN; a protocol change is refused while a VPN is
     * active, and the chosen network name, header and position are saved.
     */
    @Override
    public final void onItemSelected(AdapterView<?> adapterView, View v, int pos, long id) {
        delayHandler.removeCallbacks(retryTask);
        if (adapterView.getId() == R.id.profile) {
            try {
                String profileName = profileNames.get(pos);
                prefsEditor.putString("SELECTED_PROFILE", profileName).apply();
            } catch (Exception ignored) {
            }
            // 0x50000 includes the 0x10000 bit, so the form is rebuilt for the new profile even
            // though the connected state is unchanged.
            applyVpnState(0x50000, null, isOpenVpnActive()); // deferred clear/reset
        } else if (adapterView.getId() == R.id.proxy) {
            ProxyList pm = getProxyList();
            if (pm != null) {
                ArrayAdapter al = (ArrayAdapter) proxySpinner.getAdapter();
                pm.setCurrent((al != null) ? ((String) al.getItem(pos)) : null);
                pm.save();
                savePreferences(true);
            }
        } else if (adapterView.getId() == R.id.server) {
            ArrayAdapter al = (ArrayAdapter) serverSpinner.getAdapter();
            String sname = (al != null) ? ((String) al.getItem(pos)) : null;
            // The server choice is stored under the profile currently shown in the profile
            // spinner.
            settings.putProfileString((String) profileSpinner.getSelectedItem(), "server", sname);
            savePreferences(true);
        } else if (adapterView.getId() == R.id.networks) {
            int selectedMode = (pos == 1) ? 2 : 1;
            if (selectedMode != protocolMode) {
                // Protocol change requires a full disconnect
                if (isVpnActive()) {
                    // The spinner is put back on the position matching the current protocol,
                    // worked out as onResume does; example: OpenVPN active with payload_int 3 and
                    // the user picks 1, the spinner returns to 3. That reselection maps to the
                    // current mode, so it does not reach this branch again.
                    int prevPayloadIdx = prefs.getInt("payload_int", 0);
                    int safeIdx = (protocolMode == 2) ? 1
                            : (prevPayloadIdx >= 0 && prevPayloadIdx != 1 && prevPayloadIdx < networkList.size()) ? prevPayloadIdx : 0;
                    networksSpinner.setSelection(safeIdx);
                    showToast("Disconnect before changing the protocol.");
                    return;
                }
                protocolMode = selectedMode;
                ProtocolPrefs.setProtocol(prefs, selectedMode);
                if (selectedMode == 2) {
                    checkWireGuardServer(true);
                    updateSelectedCountry();
                    if (ServerUtil.filterByProtocol(getServers(), 2).isEmpty()) {
                        showToast("No WireGuard servers available right now");
                    }
                } else {
                    updateCountryFlag();
                }
                updateProtocolName();
            }
            try {
                JSONObject selectedNetwork = (JSONObject) adapterView.getSelectedItem();
                prefsEditor.putString("SELECTED_NETWORK", selectedNetwork.getString("Name")).apply();
                TextView header = findViewById(R.id.protocol_name);
                // Positions 0 and 1 get fixed header names; others show the network's own name.
                if (networksSpinner.getSelectedItemPosition() == 0) {
                    header.setText("OpenVPN");
                } else if (networksSpinner.getSelectedItemPosition() == 1) {
                    header.setText("Wireguard");
                } else {
                    header.setText(selectedNetwork.getString("Name"));
                }
                SecurePrefsEditor editor = prefs.edit();
                // The position is stored as "payload_int", which onResume and the protocol guard
                // above read back.
                int payload_int = networksSpinner.getSelectedItemPosition();
                editor.putInt("payload_int", payload_int);
                editor.apply();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Handles the menu: the custom tweak dialog, a confirmation before clearing app data, and a
     * user-requested update check. Other items go to the superclass.
     */
    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.menu_custom_tweak) {
            View dLay = getLayoutInflater().inflate(R.layout.custom_tweak_dialog, null);
            EditText customName = dLay.findViewById(R.id.custom_tweak_name);
            Spinner customMode = dLay.findViewById(R.id.custom_tweak_mode);
            TextView customTitle = dLay.findViewById(R.id.tweak_mode_title);
            customTweakEdit = dLay.findViewById(R.id.custom_tweak_edit);
            EditText customProxy = dLay.findViewById(R.id.custom_tweak_proxy);
            EditText customProxyPort = dLay.findViewById(R.id.custom_tweak_proxy_port);
            Switch customDefaultProxy = dLay.findViewById(R.id.custom_tweak_default_proxy);
            View customProxyLay = dLay.findViewById(R.id.custom_tweak_proxy_layout);
            ImageView customTweaksGen = dLay.findViewById(R.id.custom_tweak_generate);
            // The default-proxy switch starts checked, so the dialog opens with "[Default]" in a
            // disabled proxy field and port 8080; later toggles are handled by
            // ProxySwitchListener.
            customDefaultProxy.setChecked(true);
            if (customDefaultProxy.isChecked()) {
                customProxy.setText("[Default]");
                customProxy.setEnabled(false);
                customProxyPort.setText("8080");
            } else {
                customProxy.setEnabled(true);
                customProxy.setText("");
                customProxyPort.setText("");
            }
            String[] modes = {"HTTP", "SSL"};
            customMode.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line, modes));
            customMode.setSelection(0, false);
            customMode.setOnItemSelectedListener(new TweakModeListener(this, customTweaksGen, customTitle, customProxyLay));
            customDefaultProxy.setOnCheckedChangeListener(new ProxySwitchListener(this, customProxy, customProxyPort));
            Button saveTweakBtn = dLay.findViewById(R.id.custok_tweak_save);
            DialogBuilder builder = new DialogBuilder(this);
            AppDialog dialog = builder.create();
            dialog.setTitle("Add Tweak");
            // The inflated layout is set as the dialog controller's custom view with no layout
            // resource and no view spacing.
            DialogController dialogController = dialog.controller;
            dialogController.view = dLay;
            dialogController.viewLayoutResId = 0;
            dialogController.viewSpacingSpecified = false;
            customTweaksGen.setOnClickListener(new ClickHandler(this, 0));
            saveTweakBtn.setOnClickListener(new TweakSaveListener(this, customName, customMode, customProxy, customProxyPort, dialog));
            dialog.show();
            return true;
        } else if (id == R.id.menu_clear_data) {
            DialogBuilder alertDialogBuilder = new DialogBuilder(this);
            DialogParams params = alertDialogBuilder.params;
            params.title = "Clear Data";
            params.message = "Are you sure you want to Clear App Data?";
            alertDialogBuilder.setPositiveButton("Ok", new DialogAction(this, 3));
            alertDialogBuilder.setNegativeButton("Cancel", null);
            alertDialogBuilder.show();
            return true;
        } else if (id == R.id.menu_update) {
            // Setting updateRequested makes onNoUpdateAvailable show its dialog for this check.
            updateRequested = true;
            showToast("Checking Updates");
            checkForUpdates();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }

    /**
     * Reacts to permission answers. For codes 2 and 3 a granted READ_EXTERNAL_STORAGE opens the
     * profile or PKCS#12 picker. For code 4 each denied result shows a toast and each granted
     * result opens a picker for ".rj" files; the later property assignments replace the earlier
     * ones, so the picker uses mode 1 rooted at external storage.
     */
    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (grantResults.length != 0) {
            if (requestCode == 2 || requestCode == 3) {
                for (int index = 0; index < grantResults.length; index++) {
                    if (permissions[index].equals("android.permission.READ_EXTERNAL_STORAGE")) {
                        if (grantResults[index] == PackageManager.PERMISSION_GRANTED) {
                            switch (requestCode) {
                                case 2:
                                    pickFile(2, R.string.select_profile);
                                    // continue moves on to the next permission; case 3 ends by
                                    // leaving the switch.
                                    continue;
                                case 3:
                                    pickFile(3, R.string.select_pkcs12);
                            }
                        }
                    }
                }
            } else if (requestCode == 4) {
                if (grantResults.length > 0) {
                    for (int grantResult : grantResults) {
                        if (grantResult != PackageManager.PERMISSION_GRANTED) {
                            showToast("You need to Grant the permission to use Offline update");
                        } else {
                            PickerProperties properties = new PickerProperties();
                            properties.selectionMode = 0;
                            properties.root = new File("/mnt");
                            properties.errorDir = new File("/mnt");
                            properties.offset = new File("/mnt");
                            properties.extensions = null;
                            properties.selectionMode = 1;
                            properties.root = Environment.getExternalStorageDirectory();
                            properties.extensions = new String[]{".rj"};
                            FilePickerDialog dialog = new FilePickerDialog(this);
                            dialog.headerText = null;
                            dialog.positiveText = null;
                            dialog.negativeText = null;
                            dialog.context = this;
                            dialog.properties = properties;
                            dialog.filter = new ExtensionFilter(properties);
                            dialog.selections = new ArrayList<>();
                            dialog.setTitle("Select .rj file");
                            dialog.listener = new ClientCallback(this, 1);
                            dialog.positiveText = "Import";
                            dialog.negativeText = "Cancel";
                            dialog.show();
                        }
                    }
                }
            }
        }
    }

    /**
     * Rebuilds networkList from the config's "Networks" and then "SSLNetworks" arrays; a missing
     * array counts as empty. The list is sorted with NetworkComparator 5, and since onItemSelected
     * and onResume treat position 1 as WireGuard, the sort decides which entry takes that
     * position.
     */
    public final void loadNetworks() {
        try {
            if (networkList.size() > 0)
                networkList.clear();
            JSONArray sslNetworks = new JSONArray();
            JSONArray networks = new JSONArray();
            try {
                networks = getConfig().getJSONArray("Networks");
            } catch (Exception ignored) {
            }
            for (int j = 0; j < networks.length(); j++) {
                networkList.add(networks.getJSONObject(j));
            }

            try {
                sslNetworks = getConfig().getJSONArray("SSLNetworks");
            } catch (Exception ignored) {
            }
            for (int j = 0; j < sslNetworks.length(); j++) {
                networkList.add(sslNetworks.getJSONObject(j));
            }
            Collections.sort(networkList, new NetworkComparator(5));
            networkAdapter.notifyDataSetChanged();

        } catch (Exception e) {
            showToast(e.getMessage());
        }
    }

    /**
     * Sets a flag image for a country code. It first tries the asset "flag/" plus the trimmed
     * upper-cased code plus ".png", skipped for empty codes and "DFLAG". If that gives no
     * drawable, it sets the default flag and then tests the lower-cased code for substrings, where
     * a later match replaces an earlier one; example: "Canada" contains "ca" and gets the ca
     * drawable.
     */
    public final void loadFlag(ImageView imageView, String countryCode) {
        String code = (countryCode != null) ? countryCode.trim().toUpperCase() : "";
        if (!code.isEmpty() && !code.equals("DFLAG")) {
            InputStream ims = null;
            try {
                ims = getAssets().open("flag/" + code + ".png");
                Drawable d = Drawable.createFromStream(ims, null);
                if (d != null) {
                    imageView.setImageDrawable(d);
                    return;
                }
            } catch (Exception ignored) {
            } finally {
                // The asset stream is closed in finally whether or not decoding worked, and close
                // errors are ignored.
                if (ims != null) {
                    try {
                        ims.close();
                    } catch (Exception ignored) {
                    }
                }
            }
        }
        if (countryCode == null) countryCode = "";
        imageView.setImageResource(R.drawable.dflag);
        String cca2low = countryCode.toLowerCase();
        if (cca2low.contains("us")) imageView.setImageResource(R.drawable.us);
        if (cca2low.contains("uk")) imageView.setImageResource(R.drawable.uk);
        if (cca2low.contains("sg")) imageView.setImageResource(R.drawable.sg);
        if (cca2low.contains("jp")) imageView.setImageResource(R.drawable.jp);
        if (cca2low.contains("fr")) imageView.setImageResource(R.drawable.fr);
        if (cca2low.contains("ca")) imageView.setImageResource(R.drawable.ca);
        if (cca2low.contains("ge")) imageView.setImageResource(R.drawable.ge);
        if (cca2low.contains("br")) imageView.setImageResource(R.drawable.br);
        if (cca2low.contains("uae")) imageView.setImageResource(R.drawable.uae);
        if (cca2low.contains("singapore")) imageView.setImageResource(R.drawable.sg);
        if (cca2low.contains("netherland")) imageView.setImageResource(R.drawable.netherland);
        if (cca2low.contains("japan")) imageView.setImageResource(R.drawable.jp);
        if (cca2low.contains("maldives")) imageView.setImageResource(R.drawable.maldives);
    }

    /**
     * Sets up the screen: installs the crash handler once, creates preference stores and writes
     * missing defaults, may switch the default protocol to WireGuard once, finds the views and
     * wires listeners, loads servers and networks, restores spinner positions, sizes the bottom
     * sheet, binds both services and queues the app update request. Most other methods rely on the
     * fields set here.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Global crash handler
        if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler)) {
            Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));
        }
        Log.d("OpenVPNClient", "CLI: onCreate intent=" + getIntent().toString());
        setContentView(R.layout.form);
        prefs = new SecurePrefs(this);
        prefsEditor = prefs.edit();
        settings = new PrefsHelper(21, new SecurePrefs(this));
        credentialStore = new PasswordStore(new SecurePrefs(this));
        PrefsHelper helper = settings;
        // Each default is written only when the key is missing, so user changes survive restarts.
        if (!((SecurePrefs) helper.prefs).contains("vpn_proto")) helper.putString("vpn_proto", "adaptive");
        SecurePrefs store = (SecurePrefs) helper.prefs;
        if (!store.contains("ipv6")) helper.putString("ipv6", "default");
        if (!store.contains("conn_timeout")) helper.putString("conn_timeout", "60");
        if (!store.contains("compression_mode")) helper.putString("compression_mode", "yes");
        if (!store.contains("tls_version_min_override")) helper
                .putString("tls_version_min_override", "default");
        if (!store.contains("auto_keyboard")) helper.putBoolean("auto_keyboard", true);
        if (!store.contains("google_dns_fallback")) helper.putBoolean("google_dns_fallback", true);
        if (!store.contains("autostart_finish_on_connect"))
            helper.putBoolean("autostart_finish_on_connect", true);
        if (!store.contains(ALLOW_MD5_CERTS)) helper.putBoolean(ALLOW_MD5_CERTS, true);
        if (!store.contains("ui_dark_theme")) helper.putBoolean("ui_dark_theme", false);
        // One-time default: prefer WireGuard when the panel provides a WireGuard server.
        // Skipped when a VPN is already active.
        try {
            // The WireGuard default is applied only when no network has the VPN transport and the
            // panel lists at least one protocol 2 server. The done flag is written only when the
            // switch happens, so the check repeats on later launches until it applies; any
            // Throwable is ignored.
            if (!prefs.getBoolean("wg_default_applied_1704", false)) {
                boolean realVpnActive = false;
                ConnectivityManager vpnCm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                if (vpnCm != null) {
                    Network[] vpnNets = vpnCm.getAllNetworks();
                    for (Network vn : vpnNets) {
                        NetworkCapabilities caps = vpnCm.getNetworkCapabilities(vn);
                        if (caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                            realVpnActive = true;
                            break;
                        }
                    }
                }
                if (!realVpnActive) {
                    JSONArray panelServers;
                    try {
                        panelServers = getPanelConfig().getJSONArray("Servers");
                    } catch (Exception ignoredCfg) {
                        panelServers = null;
                    }
                    if (panelServers != null && panelServers.length() != 0
                            && !ServerUtil.filterByProtocol(panelServers, 2).isEmpty()) {
                        ProtocolPrefs.setProtocol(prefs, 2);
                        SecurePrefsEditor editor = prefs.edit();
                        editor.putBoolean("wg_default_applied_1704", true);
                        editor.apply();
                    }
                }
            }
        } catch (Throwable ignoredWg) {
        }
        protocolMode = ProtocolPrefs.getProtocol(prefs);
        tunnelManager = WireGuardTunnel.get(this);
        // The status hub reports to this instance; onDestroy clears the registration only while it
        // still points here.
        StatusHub.INSTANCE.listener = this;
        SessionTracker.callback = bindCallback;
        mainScrollView = findViewById(R.id.main_scroll_view);
        postImportHelp = findViewById(R.id.post_import_help_blurb);
        profileGroup = findViewById(R.id.profile_group);
        proxyGroup = findViewById(R.id.proxy_group);
        serverGroup = findViewById(R.id.server_group);
        usernameGroup = findViewById(R.id.username_group);
        passwordGroup = findViewById(R.id.password_group);
        pkPasswordGroup = findViewById(R.id.pk_password_group);
        crGroup = findViewById(R.id.cr_group);
        connDetailsGroup = findViewById(R.id.conn_details_group);
        statsExpansionGroup = findViewById(R.id.stats_expansion_group);
        infoGroup = findViewById(R.id.info_group);
        buttonGroup = findViewById(R.id.button_group);
        profileSpinner = findViewById(R.id.profile);
        profileSpinner.setEnabled(false);
        serverLayout = findViewById(R.id.server_lay);
        profileEditButton = findViewById(R.id.profile_edit);
        proxySpinner = findViewById(R.id.proxy);
        proxyEditButton = findViewById(R.id.proxy_edit);
        serverSpinner = findViewById(R.id.server);
        challengeText = findViewById(R.id.challenge);
        usernameEdit = findViewById(R.id.username);
        passwordEdit = findViewById(R.id.password);
        pkPasswordEdit = findViewById(R.id.pk_password);
        responseEdit = findViewById(R.id.response);
        passwordSaveCheck = findViewById(R.id.password_save);
        pkPasswordSaveCheck = findViewById(R.id.pk_password_save);
        statusText = findViewById(R.id.status);
        statusIcon = findViewById(R.id.status_icon);
        connectButton = findViewById(R.id.connect);
        disconnectButton = findViewById(R.id.disconnect);
        detailsMoreLess = findViewById(R.id.details_more_less);
        lastPacketText = findViewById(R.id.last_pkt_recv);
        durationText = findViewById(R.id.duration);
        bytesInText = findViewById(R.id.bytes_in);
        bytesOutText = findViewById(R.id.bytes_out);
        connectButton.setOnClickListener(this);
        disconnectButton.setOnClickListener(this);
        profileSpinner.setOnItemSelectedListener(this);
        proxySpinner.setOnItemSelectedListener(this);
        serverSpinner.setOnItemSelectedListener(this);
        registerForContextMenu(profileSpinner);
        registerForContextMenu(proxySpinner);
        findViewById(R.id.conn_details_boxed).setOnTouchListener(this);
        profileEditButton.setOnClickListener(this);
        registerForContextMenu(profileEditButton);
        proxyEditButton.setOnClickListener(this);
        registerForContextMenu(proxyEditButton);
        usernameEdit.setOnEditorActionListener(this);
        passwordEdit.setOnEditorActionListener(this);
        pkPasswordEdit.setOnEditorActionListener(this);
        responseEdit.setOnEditorActionListener(this);
        RemoteFetchTask task = new RemoteFetchTask();
        task.activity = this;
        task.callback = new ErrorHandler(18);
        try {
            task.execute(new String[]{RemoteFetchTask.URL});
        } catch (Exception ignored) {
        }
        updateRequested = false;
        restartPending = true;
        authStore = DataHolder.getInstance(this);
        connectionController = ServiceLocator.getInstance().getController();
        networksSpinner = findViewById(R.id.networks);
        fetchAppConfig(configUrl);
        switchIcon = findViewById(R.id.ic_switch);
        connectedSwitchIcon = findViewById(R.id.ic_switch_connected);
        animationView = findViewById(R.id.animation_view2);
        connectedFrame = findViewById(R.id.connected_frame);
        ImageView showNotifs = findViewById(R.id.show_notifs);
        showNotifs.setOnClickListener(new ClickHandler(this, 1));
        ImageView menuButton = findViewById(R.id.menu_button);
        menuButton.setOnClickListener(new ClickHandler(this, 2));
        LinearLayout privacyProtect = findViewById(R.id.privacyprotect);
        privacyProtect.setOnClickListener(new ClickHandler(this, 3));
        View versionInfo = findViewById(R.id.versionInfo);
        versionInfo.setClickable(false);
        versionInfo.setFocusable(false);
        serverFlag = findViewById(R.id.server_flag);
        serverFlag.setOnClickListener(new ClickHandler(this, 4));
        // profileNames and its adapter must exist before loadServers fills them.
        profileNames = new ArrayList<>();
        serverAdapter = new ServerSpinnerAdapter(this, R.layout.server_item, profileNames, 1);
        profileSpinner.setAdapter(serverAdapter);
        loadServers();
        // networkList must exist before loadNetworks and before the position restore below reads
        // it.
        networkList = new ArrayList<>();
        networkAdapter = new NetworkAdapter(this, R.layout.network_item, networkList);
        networkAdapter.items = networkList;
        networkAdapter.listener = this;
        networksSpinner.setAdapter(networkAdapter);

        payloadLayout = findViewById(R.id.payload_lay);
        payloadLayout.setOnClickListener(new ClickHandler(this, 5));
        loadNetworks();
        loadServers();
        int networkPosition = 0;
        try {
            // The saved network is found by Name; no match or an error leaves position 0.
            for (int j = 0; j < networkList.size(); j++) {
                String name = prefs.getString("SELECTED_NETWORK", "");
                JSONObject jsonObject = networkList.get(j);
                if (name.equals(jsonObject.getString("Name"))) {
                    networkPosition = j;
                    break;
                }
            }
        } catch (Exception ignored) {
            networkPosition = 0;
        }
        // The selection is set before the networks listener is attached a few steps later.
        networksSpinner.setSelection(networkPosition);

        int serverPosition = 0;
        try {
            // The saved profile name is matched against profileNames; no match leaves the auto
            // entry at 0.
            for (int j = 0; j < profileNames.size(); j++) {
                String name = prefs.getString("SELECTED_PROFILE", "");
                if (name.equals(profileNames.get(j))) {
                    serverPosition = j;
                    break;
                }
            }
        } catch (Exception ignored) {
            serverPosition = 0;
        }
        profileSpinner.setSelection(serverPosition);

        networksSpinner.setOnItemSelectedListener(this);
        checkForUpdates();
        loadServers();
        scrollLayout = findViewById(R.id.scroll_down_layout);

        popupClose = findViewById(R.id.popup_close);
        // These handlers replace the earlier click listener on serverFlag, so the flag opens the
        // server popup.
        serverLayout.setOnClickListener(new PopupClickHandler(this, popupClose, 0));
        serverFlag.setOnClickListener(new PopupClickHandler(this, popupClose, 1));
        popupClose.setOnClickListener(new PopupClickHandler(this, popupClose, 2));
        // PopUp
        showServerList();

        scrollLayout.setMinOffset(0);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int deviceHeight = displayMetrics.heightPixels; // Device height in pixels

        // Status bar height, so the sheet is positioned below it
        int statusBarHeight = 0;
        int resourceId = this.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            statusBarHeight = this.getResources().getDimensionPixelSize(resourceId);
        }

        // Max offset: 80% of the usable height
        int maxoffset = (int) ((deviceHeight - statusBarHeight) * 0.8);
        scrollLayout.setMaxOffset(maxoffset);
        scrollLayout.setExitOffset(-200);
        scrollLayout.setIsSupportExit(true);
        scrollLayout.setOnScrollChangedListener(scrollCallback);
        // The sheet starts in its exit position with a transparent background and the close button
        // hidden, matching the check in onBackPressed.
        scrollLayout.scrollToExit();
        scrollLayout.getBackground().setAlpha(0);
        popupClose.setVisibility(View.GONE);
        // OpenVPNService is bound with BIND_IMPORTANT as well as auto-create; onServiceBound runs
        // once that binding is made.
        bindService(
                new Intent(this, OpenVPNService.class).setAction("net.alrolin.openvpn.BIND"),
                vpnConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        bindService(
                new Intent(this, InjectorService.class), injectorConnection, Context.BIND_AUTO_CREATE);

        View bannerLay = findViewById(R.id.bannerLay);
        if (bannerLay != null) {
            bannerLay.setVisibility(View.GONE);
        }

        // The app update response goes to an AppUpdateListener and errors to ErrorHandler 13.
        TextRequest updateRequest = new TextRequest("https://panel.example/api/app-update",
                new AppUpdateListener(this),
                new ErrorHandler(13));
        NetUtil.getQueue(this).add(updateRequest);
    }

    /**
     * Clears the static status hub listener and SessionTracker callback only if they still point
     * to this instance, so a newer activity's registration is kept. It also stops the refresh
     * task, unbinds the OpenVPN service and the injector service bound in onCreate, and drops the
     * injector reference.
     */
    @Override
    public final void onDestroy() {
        StatusHub hub = StatusHub.INSTANCE;
        if (hub.listener == this)
            hub.listener = null;
        if (SessionTracker.callback == bindCallback)
            SessionTracker.callback = null;
        uiHandler.removeCallbacks(refreshTask);
        unbindVpnService();
        unbindService(injectorConnection); // bound in onCreate, even when no answer came yet
        injectorService = null;
        Log.d("OpenVPNClient", "CLI: onDestroy called");
        super.onDestroy();
    }

}

/*
 * Gives each Robolectric test a fresh PanelServer, with its base URL in the panel.url system
 * property, and tears it down after the test together with any connection left open. Subclasses
 * drive the app as a user would. signIn builds LoginActivity and returns the Intent it starts.
 * openClient binds both services through AppHost and launches OpenVPNClient with that Intent.
 * connectOverPayload then picks a network and profile, delivers the injector start and grants VPN
 * consent. The vpn, injector and screen fields are shared by these helpers and stopAll, and
 * waiting always polls through AppHost.waitFor, which runs the main looper.
 */
package cloud.elvilio.vpn;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import cloud.elvilio.vpn.activities.LoginActivity;
import cloud.elvilio.vpn.activities.OpenVPNClient;
import cloud.elvilio.vpn.service.InjectorService;
import cloud.elvilio.vpn.service.OpenVPNService;

import java.nio.file.Paths;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import host.AppHost;
import panel.PanelServer;
import unnamed.ServerUtil;
import unnamed.TaskRunnable;

/** Starts the panel stand-in and plays Android's part: creating and binding the app's services. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * Recreated for every test; a test that starts its own panel must store it here so stopAll
     * stops that one.
     */
    protected PanelServer panel;
    protected Application app;
    /**
     * Null until hostServices runs; stopAll checks both, so tests that never host services still
     * tear down.
     */
    protected OpenVPNService vpn;
    protected InjectorService injector;
    /**
     * Controller of the last OpenVPNClient built by openClient, kept so tests can replay lifecycle
     * steps on it.
     */
    protected ActivityController<OpenVPNClient> screen;

    @Before
    public void startPanel() {
        // UpdateTest passes a file instead of null here and then expects an app update offer.
        panel = PanelServer.start(0, Paths.get("stubs/panel/panel-data.json"), null);
        // The app takes its panel address from this property (see RulesTest), so it must be set
        // before any screen or service is built.
        System.setProperty("panel.url", panel.baseUrl());
        app = RuntimeEnvironment.getApplication();
        // Static state outlives a single test in the same JVM, so the last account check time is
        // reset to 0 here.
        ServerUtil.lastAccountCheck = 0L;
    }

    @After
    public void stopAll() {
        // Connections are stopped before the panel they talk to goes away.
        if (vpn != null)
            vpn.stopConnection();
        if (injector != null)
            new TaskRunnable(11, injector).run();
        panel.stop();
        System.clearProperty("panel.url");
    }

    /**
     * Waits up to 10 seconds; a timeout becomes an AssertionError so the test fails as an
     * assertion.
     */
    protected static <T> T await(Supplier<T> value) {
        T v = AppHost.waitFor(value, 10000);
        if (v == null)
            throw new AssertionError("timed out");
        return v;
    }

    /** Lets answers in flight arrive. */
    protected static void settle(long millis) {
        // Each await(() -> true) idles the main looper once for 20 ms and returns at once, because
        // true counts as present; looping until the wall-clock deadline keeps posted work and
        // background answers flowing for the whole span.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end)
            await(() -> true);
    }

    protected void hostServices() {
        // The services are only created, never started, and are then bound by AppHost.
        vpn = Robolectric.buildService(OpenVPNService.class).create().get();
        injector = Robolectric.buildService(InjectorService.class).create().get();
        AppHost.hostServices(vpn, injector);
    }

    /** Runs the InjectorService start the app asked for. */
    protected void runStartedServices() {
        Intent intent;
        // Drains every service start the app asked for; only InjectorService intents are
        // delivered, and the rest are dropped.
        while ((intent = shadowOf(app).getNextStartedService()) != null)
            if (InjectorService.class.getName().equals(intent.getComponent().getClassName()))
                injector.onStartCommand(intent, 0, 1);
    }

    /** The user connects a profile row over the HTTP Payload network (OpenVPN through the injector). */
    protected void connectOverPayload(OpenVPNClient client, int profileRow) {
        // Row 0 of the profile spinner is Auto Select Server, so a profileRow of 1 is the first
        // named server.
        client.networksSpinner.setSelection(2);
        client.profileSpinner.setSelection(profileRow);
        client.connectButton.performClick();
        // The injector start is delivered before the consent answer, the same order every test
        // here keeps.
        runStartedServices();
        grantVpn(client);
        await(() -> client.statusText.getText().toString().equals("Connected"));
    }

    /** The user accepts the system's VPN consent screen. */
    protected static void grantVpn(Activity activity) {
        answerVpnConsent(activity, Activity.RESULT_OK);
    }

    protected static void answerVpnConsent(Activity activity, int result) {
        ShadowActivity.IntentForResult request;
        // Entries with a negative request code are not the consent request, so they are skipped;
        // if none comes, await throws after 10 seconds.
        do request = await(() -> shadowOf(activity).getNextStartedActivityForResult());
        while (request.requestCode < 0);
        // Passes the answer back with the request's own intent, so the activity receives it as the
        // result of that request.
        shadowOf(activity).receiveResult(request.intent, result, null);
    }

    /** Picks a file by name in the app's file picker dialog. */
    protected static void pickFile(String name) {
        // Only the latest dialog is searched, so the file picker must be the last dialog shown.
        ListView list = findList(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        // Every row equal to name is clicked; with no match nothing is clicked and no error is
        // raised here.
        for (int i = 0; i < list.getCount(); i++)
            if (name.equals(list.getItemAtPosition(i)))
                list.performItemClick(null, i, i);
    }

    /**
     * Depth-first search that returns the first ListView met, or null if the tree has none.
     */
    private static ListView findList(View view) {
        if (view instanceof ListView)
            return (ListView) view;
        // For a leaf view the instanceof check in the condition ends the loop at once.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView list = findList(((ViewGroup) view).getChildAt(i));
            if (list != null)
                return list;
        }
        return null;
    }

    protected Intent signIn(String user) {
        // setupActivity takes the login screen through create, start and resume before the fields
        // are filled.
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        login.usernameEdit.setText(user);
        login.passwordEdit.setText("secret");
        login.loginButton.performClick();
        // The first activity the login screen starts; its Intent is what openClient later hands to
        // OpenVPNClient.
        return await(() -> shadowOf(login).getNextStartedActivity());
    }

    protected OpenVPNClient openClient(Intent intent) {
        // Binders are registered before the activity is built, so the screen's bind calls find
        // them.
        hostServices();
        screen = Robolectric.buildActivity(OpenVPNClient.class, intent).setup();
        OpenVPNClient client = screen.get();
        // Ready means bound to the service, with at least one network and with more profiles than
        // the Auto Select Server row alone.
        await(() -> client.vpnService != null && client.networkList.size() > 0 && client.profileNames.size() > 1);
        return client;
    }

    /** A signed-in main screen; a paid account is marked so through the panel's own test call. */
    protected OpenVPNClient signedInClient(boolean paid) {
        // Marked before sign-in, so the account is paid for everything the sign-in and the screen
        // load.
        if (paid)
            panel.markPaid("alice");
        return openClient(signIn("alice"));
    }
}

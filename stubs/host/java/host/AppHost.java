// Stand-in for the Android device that hosts the app: starts the panel stand-in, launches the app's launcher
// activity under Robolectric, creates and binds the app's services when the app asks, and prints the screens.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import cloud.elvilio.vpn.activities.LoginActivity;
import cloud.elvilio.vpn.activities.OpenVPNClient;
import cloud.elvilio.vpn.activities.SplashActivity;
import cloud.elvilio.vpn.service.InjectorService;
import cloud.elvilio.vpn.service.OpenVPNService;

import com.triade.app.R;

import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.Supplier;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import panel.PanelServer;

@RunWith(RobolectricTestRunner.class)
public class AppHost {
    @Test
    public void run() throws Exception {
        PanelServer panel = PanelServer.start(Integer.getInteger("panel.port", 0), Paths.get("stubs/panel/panel-data.json"), null);
        System.setProperty("panel.url", panel.baseUrl());
        System.out.println("Panel stand-in at " + panel.baseUrl());
        Activity splash = Robolectric.setupActivity(SplashActivity.class);
        Intent next = shadowOf(splash).getNextStartedActivity();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        System.out.println("== " + next.getComponent().getShortClassName() + ": signing in as " + System.getProperty("app.user", "demo"));
        login.usernameEdit.setText(System.getProperty("app.user", "demo"));
        login.passwordEdit.setText(System.getProperty("app.password", "demo"));
        login.loginButton.performClick();
        next = waitFor(() -> shadowOf(login).getNextStartedActivity());

        hostServices(Robolectric.buildService(OpenVPNService.class).create().get(),
                Robolectric.buildService(InjectorService.class).create().get());

        OpenVPNClient client = Robolectric.buildActivity(OpenVPNClient.class, next).setup().get();
        waitFor(() -> client.vpnService != null && client.profileNames.size() > 1 && client.networkList.size() > 0);
        System.out.println("== Main screen (" + next.getComponent().getShortClassName() + ")");
        System.out.println("Status: " + client.statusText.getText());
        System.out.println("Server: " + ((TextView) client.findViewById(R.id.country_name)).getText()
                + " | Protocol: " + ((TextView) client.findViewById(R.id.protocol_name)).getText());
        System.out.println("Profiles: " + client.profileNames);
        StringBuilder networks = new StringBuilder();
        for (JSONObject n : client.networkList)
            networks.append(n.getString("Name")).append("; ");
        System.out.println("Networks: " + networks);
        System.out.println("Last toast: " + ShadowToast.getTextOfLatestToast());
        Intent after = waitFor(() -> shadowOf(client).getNextStartedActivity(), 3000);
        if (after != null)
            System.out.println("== The app opened " + after.getComponent().getShortClassName() + ": "
                    + after.getStringExtra("login_message"));
        panel.stop();
    }

    /** What Android does when the app binds its services: hands it their binders. */
    public static void hostServices(OpenVPNService vpn, InjectorService injector) {
        Application app = RuntimeEnvironment.getApplication();
        Intent bindVpn = new Intent(app, OpenVPNService.class).setAction("net.alrolin.openvpn.BIND");
        Intent bindInjector = new Intent(app, InjectorService.class);
        // Here onBind runs at once and only once for each service, before the app asks to bind; on
        // Android it runs when a client first binds.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bindVpn, bindVpn.getComponent(), vpn.onBind(bindVpn));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bindInjector, bindInjector.getComponent(),
                injector.onBind(bindInjector));
    }

    static <T> T waitFor(Supplier<T> value) {
        T v = waitFor(value, 15000);
        if (v == null)
            throw new IllegalStateException("the app did not answer");
        return v;
    }

    /** Runs the main looper (with its clock) until the value is there: answers come from background threads. */
    public static <T> T waitFor(Supplier<T> value, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            T v = value.get();
            if (v != null && !Boolean.FALSE.equals(v))
                return v;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return null;
            }
        }
        return null;
    }
}

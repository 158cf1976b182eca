/*
 * STAND-IN host: runs the app the way a phone would start it from the launcher, with Robolectric
 * as the device, and prints what the launch screen shows. It starts the cloud API stand-in on the
 * endpoint the app is configured for (or a free port, pointed to by the endpoint setting), the
 * device key store stand-in, and then MainActivity, whose page load, bridges and first calls are
 * reported. Run it with:  mvn -q test -Dtest=AppHost
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import java.io.InputStream;
import java.net.BindException;
import java.nio.charset.StandardCharsets;

import net.torvabex.bydauto.companion.ApiSecurity;
import net.torvabex.bydauto.companion.MainActivity;
import net.torvabex.bydauto.companion.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class AppHost {
    @Test
    public void launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String key = app.getString(R.string.api_shared_key);
        CloudApiStandIn cloud;
        try {
            int port = android.net.Uri.parse(app.getResources().getStringArray(R.array.api_endpoints)[0]).getPort();
            cloud = new CloudApiStandIn(port, key);
        } catch (BindException busy) {
            cloud = new CloudApiStandIn(0, key);
            ApiSecurity.endpoints = new String[]{cloud.url()};
        }
        cloud.withDemoFleet().start();
        KeyStoreStandIn.install();
        try {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            ShadowWebView page = shadowOf(activity.webView);
            page.getWebViewClient().onPageFinished(activity.webView, page.getLastLoadedUrl());
            ShadowLooper.idleMainLooper();

            System.out.println("== " + app.getString(R.string.app_name) + " · " + activity.getClass().getSimpleName()
                    + " (resumed: " + MainActivity.isResumed + ")");
            System.out.println("page:          " + page.getLastLoadedUrl() + " (loaded: " + activity.pageLoaded + ")");
            try (InputStream in = activity.getAssets().open("www/index.html")) {
                String html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                System.out.println("page holds:    " + (html.contains("<div id=\"app\">") ? "<div id=\"app\">" : "no app element")
                        + ", " + (html.split("<script ").length - 1) + " scripts, "
                        + (html.split("rel=\"stylesheet\"").length - 1) + " stylesheets");
            }
            System.out.println("bridges:       AndroidBridge=" + page.getJavascriptInterface("AndroidBridge").getClass().getSimpleName()
                    + ", SpbtBle=" + page.getJavascriptInterface("SpbtBle").getClass().getSimpleName());
            System.out.println("SpbtBle:       requestSession -> " + activity.bleBridge.requestSession());
            System.out.println("cloud API:     " + cloud.url() + " health -> " + ApiSecurity.pingHealth()
                    + " (answered by " + ApiSecurity.workingEndpoint + ")");
        } finally {
            cloud.stop();
        }
    }
}

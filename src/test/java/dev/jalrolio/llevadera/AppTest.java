/*
 * Launches the app as the launcher would and checks the bridge end to end. Each of the five
 * plugins the page calls must be registered. A request for the root of the URL the WebView loaded
 * must then be answered by the bridge's WebViewClient with the app's page, recognised by its
 * title.
 */
package dev.jalrolio.llevadera;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import com.getcapacitor.Bridge;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    @Test
    public void launchLoadsIndexWithAllPlugins() throws Exception {
        Bridge bridge = Phone.launch().getBridge();
        for (String plugin : new String[] { "PrivacyScreen", "DoseRepeat", "AlarmDiagnostics", "AudioRecorder", "LocalNotifications" }) {
            assertNotNull(plugin, bridge.getPlugin(plugin));
        }
        // The WebView asks for the loaded URL's root path.
        Uri url = Uri.parse(shadowOf(bridge.getWebView()).getLastLoadedUrl()).buildUpon().path("/").build();
        // The anonymous request gives only what a plain top-level GET with no headers needs. A
        // null response here fails at the read below.
        WebResourceResponse page = bridge.getWebViewClient().shouldInterceptRequest(bridge.getWebView(), new WebResourceRequest() {
            public Uri getUrl() { return url; }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        });
        // readAllBytes drains the response stream, read as UTF-8. The whole page is the failure
        // message, so a wrong page shows up in the test output.
        String html = new String(page.getData().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(html, html.contains("<title>Llevadera</title>"));
    }
}

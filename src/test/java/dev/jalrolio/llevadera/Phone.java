/*
 * What the phone gives the app under Robolectric: an installed system WebView, as Capacitor
 * requires, MainActivity launched from the launcher as Android starts it, and the web layer's
 * side of the bridge: a call posted as the JavaScript bridge posts it, and the answer the bridge
 * sends back to the page.
 */
package dev.jalrolio.llevadera;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.HandlerThread;
import android.os.Looper;

import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import static org.robolectric.Shadows.shadowOf;

final class Phone {

    private static int callbacks = 0;

    private Phone() {}

    static MainActivity launch() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "130.0.6723.58";
        ShadowWebView.setCurrentWebViewPackage(webView);
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        return Robolectric.buildActivity(MainActivity.class, launch).setup().get();
    }

    /** Posts plugin.method(options) as the page does and returns the bridge's answer to it, if any yet. */
    static JSONObject call(Bridge bridge, String plugin, String method, String options) throws JSONException {
        MessageHandler handler = ReflectionHelpers.getField(bridge, "msgHandler");
        String id = String.valueOf(++callbacks);
        handler.postMessage(
            new JSONObject()
                .put("type", "message")
                .put("callbackId", id)
                .put("pluginId", plugin)
                .put("methodName", method)
                .put("options", new JSONObject(options))
                .toString()
        );
        JSONObject answer = answer(bridge);
        return answer != null && id.equals(answer.optString("callbackId")) ? answer : null;
    }

    /** A time as the page's Date.toISOString() writes it. */
    static String iso(long millis) {
        return DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC).format(Instant.ofEpochMilli(millis));
    }

    /** Runs what is queued and returns the last message the bridge sent to the page, if any. */
    static JSONObject answer(Bridge bridge) throws JSONException {
        HandlerThread plugins = ReflectionHelpers.getField(bridge, "handlerThread");
        shadowOf(plugins.getLooper()).idle();
        shadowOf(Looper.getMainLooper()).idle();
        String js = shadowOf(bridge.getWebView()).getLastEvaluatedJavascript();
        return js == null ? null : new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
    }
}

/*
 * Drives the AudioRecorder plugin through the bridge the way the page does, and plays Android's
 * part for the recording service, which Robolectric does not run on its own. Each call delivers to
 * the service the intents the plugin sent it, so a result the service produces is back on the page
 * by the time call returns. The tests cover the microphone permission, the busy and idle guards,
 * the foreground notification and its stop action, elapsed time following the system clock, and
 * the result a stop delivers.
 */
package dev.jalrolio.llevadera;

import android.Manifest;
import android.app.Notification;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.getcapacitor.Bridge;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowSystemClock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioRecorderTest {

    private MainActivity activity;
    private Bridge bridge;
    private ShadowApplication app;
    /**
     * Built from the first start intent and reused after that, so every later intent reaches the
     * same service instance and its recording state.
     */
    private ServiceController<AudioRecordService> service;
    private int startId = 0;

    @Before
    public void launch() {
        activity = Phone.launch();
        bridge = activity.getBridge();
        app = shadowOf(activity.getApplication());
    }

    /** Android runs AudioRecordService for each intent the app sent it. */
    private void runService() {
        for (Intent intent; (intent = app.getNextStartedService()) != null; ) {
            if (service == null) service = Robolectric.buildService(AudioRecordService.class, intent).create();
            // Each delivery gets a new, increasing start id, the way Android numbers the starts of
            // a running service.
            service.withIntent(intent).startCommand(0, ++startId);
        }
    }

    private JSONObject call(String method, String options) throws Exception {
        JSONObject answer = Phone.call(bridge, "AudioRecorder", method, options);
        runService();
        // An answer that matches this call's id comes first. Otherwise the last message the page
        // got after the service ran is returned, which is how results sent later by the service
        // are read.
        return answer == null ? Phone.answer(bridge) : answer;
    }

    private void assertResult(String reason, JSONObject data) throws Exception {
        assertEquals(reason, data.getString("reason"));
        // Only digits may sit between the prefix and .ogg, as in grabaciones/grabacion-42.ogg.
        assertTrue(data.getString("file"), data.getString("file").matches("grabaciones/grabacion-\\d+\\.ogg"));
        assertEquals("audio/ogg", data.getString("mime"));
        assertEquals(0, data.getLong("sizeBytes"));
        // Once a result is out, status must report that recording has ended.
        assertFalse(call("status", "{}").getJSONObject("data").getBoolean("recording"));
    }

    @Test
    public void startAsksForTheMicrophoneAndRejectsWhenDenied() throws Exception {
        Phone.call(bridge, "AudioRecorder", "start", "{}");
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.RECORD_AUDIO, request.requestedPermissions[0]);
        // Denying the permission request must reject the pending start with "denied" and leave no
        // service intent queued.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] { PackageManager.PERMISSION_DENIED });
        assertEquals("denied", Phone.answer(bridge).getJSONObject("error").getString("message"));
        assertEquals(null, app.getNextStartedService());
    }

    @Test
    public void startStatusAndStopRecordInTheForeground() throws Exception {
        app.grantPermissions(Manifest.permission.RECORD_AUDIO);
        assertEquals("idle", call("stop", "{}").getJSONObject("error").getString("message"));
        assertTrue(call("start", "{maxBytes: 1000000}").getJSONObject("data").getBoolean("started"));
        assertEquals("busy", call("start", "{}").getJSONObject("error").getString("message"));

        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals(4711, shadowOf(service.get()).getLastForegroundNotificationId());
        assertEquals("llevadera-grabando", notification.getChannelId());
        assertEquals("Parar", notification.actions[0].title);

        // elapsedMs follows the system clock. Advancing the clock by five seconds must add exactly
        // 5000, so 12 becomes 5012.
        long before = call("status", "{}").getJSONObject("data").getLong("elapsedMs");
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
        JSONObject status = call("status", "{}").getJSONObject("data");
        assertTrue(status.getBoolean("recording"));
        assertEquals(before + 5000, status.getLong("elapsedMs"));

        // This stop is posted without running the service, so it has no answer yet. Its result is
        // sent only once the service has handled the intent.
        assertNull(Phone.call(bridge, "AudioRecorder", "stop", "{}"));
        // A second stop while the first is pending is refused as busy. Its call also runs the
        // service, so the first stop's result is the last message, which the next line reads.
        assertEquals("busy", call("stop", "{}").getJSONObject("error").getString("message"));
        assertResult("stopped", Phone.answer(bridge).getJSONObject("data"));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void stopFromTheNotificationReachesThePageAsStopped() throws Exception {
        app.grantPermissions(Manifest.permission.RECORD_AUDIO);
        Phone.call(bridge, "AudioRecorder", "addListener", "{eventName: 'stopped'}");
        call("start", "{}");
        // Sends the notification's stop action as a tap would; runService then hands it to the
        // service.
        shadowOf(service.get()).getLastForegroundNotification().actions[0].actionIntent.send();
        runService();
        JSONObject event = Phone.answer(bridge);
        // The page receives it as an event for the 'stopped' listener added above. The event
        // carries save and the same result a stop from the page gets.
        assertTrue(event.getBoolean("save"));
        assertResult("stopped", event.getJSONObject("data"));
    }
}

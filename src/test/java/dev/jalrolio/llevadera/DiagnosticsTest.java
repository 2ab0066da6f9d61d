/*
 * Checks what AlarmDiagnostics and PrivacyScreen report or change about alarms, power, settings
 * screens and the window. Each case sets up Robolectric shadows before the call. armed is checked
 * against a real reminder scheduled through LocalNotifications. The settings test covers three
 * cases in turn: no matching screen, the fallback to app details, and an intent started without
 * being resolved.
 */
package dev.jalrolio.llevadera;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.WindowManager;

import com.getcapacitor.Bridge;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DiagnosticsTest {

    private MainActivity activity;
    private Bridge bridge;

    @Before
    public void launch() {
        activity = Phone.launch();
        bridge = activity.getBridge();
    }

    /**
     * Reads the rejection message from the call's immediate answer. A call that gives no answer at
     * once throws NullPointerException here.
     */
    private String error(String method, String options) throws Exception {
        return Phone.call(bridge, "AlarmDiagnostics", method, options).getJSONObject("error").getString("message");
    }

    @Test
    public void armedListsOnlyIdsWithAPendingTimedAlarm() throws Exception {
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        // The reminder is due one hour ahead, so its alarm is still pending when armed is asked.
        Phone.call(bridge, "LocalNotifications", "schedule", "{notifications: [{id: 7, title: 'Dosis', body: 'Ahora', schedule: {at: '"
            + Phone.iso(System.currentTimeMillis() + 3_600_000L) + "'}}]}");
        // Of the ids asked for, only 7 has a pending reminder, so 3 is left out and the list is
        // [7].
        JSONObject data = Phone.call(bridge, "AlarmDiagnostics", "armed", "{ids: [3, 7]}").getJSONObject("data");
        assertEquals("[7]", data.getJSONArray("armed").toString());
        assertTrue(data.getBoolean("exactAllowed"));
        assertEquals("Faltan los ids", error("armed", "{}"));
        // One non-numeric entry rejects the whole request, not just that id.
        assertEquals("Ids no válidos", error("armed", "{ids: [7, 'x']}"));
    }

    @Test
    public void powerReadsTheSystemState() throws Exception {
        PowerManager power = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
        shadowOf(power).setIgnoringBatteryOptimizations(activity.getPackageName(), true);
        shadowOf(activity.getPackageManager()).setAutoRevokeWhitelisted(false);
        JSONObject data = Phone.call(bridge, "AlarmDiagnostics", "power", "{}").getJSONObject("data");
        // Both flags read inverted. Being exempt from battery optimization gives batteryOptimized
        // false. Not being whitelisted from auto-revoke gives unusedAppManaged true.
        assertFalse(data.getBoolean("batteryOptimized"));
        assertTrue(data.getBoolean("unusedAppManaged"));
    }

    @Test
    public void openSettingsOpensTheAppScreenOrRejects() throws Exception {
        Application app = activity.getApplication();
        // With activity checking on, starting an intent that nothing resolves throws, so the call
        // rejects while no settings screen is registered.
        shadowOf(app).checkActivities(true);
        assertEquals("No se pudo abrir el ajuste", error("openSettings", "{target: 'unused'}"));

        // Where the unused-app screen is missing, "unused" falls back to the app-details screen.
        ComponentName details = new ComponentName("com.android.settings", "AppDetails");
        // Registers an app-details screen whose filter matches the action, default category and
        // package scheme of the fallback intent.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(details);
        IntentFilter filter = new IntentFilter(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("package");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(details, filter);
        assertTrue(Phone.call(bridge, "AlarmDiagnostics", "openSettings", "{target: 'unused'}").getBoolean("success"));
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, opened.getAction());
        // The package URI names the app itself.
        assertEquals("package:dev.jalrolio.llevadera", opened.getDataString());

        // With checking off, any intent is started, so the unused target's own action is recorded
        // instead of the fallback.
        shadowOf(app).checkActivities(false);
        Phone.call(bridge, "AlarmDiagnostics", "openSettings", "{target: 'unused'}");
        assertEquals("android.intent.action.AUTO_REVOKE_PERMISSIONS", shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void setSecureTogglesFlagSecure() throws Exception {
        Phone.call(bridge, "PrivacyScreen", "setSecure", "{secure: true}");
        // FLAG_SECURE is one bit of the window flags, so only that bit is checked, set and then
        // cleared.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
        Phone.call(bridge, "PrivacyScreen", "setSecure", "{secure: false}");
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);
    }
}

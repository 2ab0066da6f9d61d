/*
 * Tests DoseRepeat, which arms one repeat alarm per item. When a repeat fires, it posts again the
 * dose reminder that LocalNotifications stored under the item's originalId. Repeat alarms are
 * picked out of the AlarmManager shadow by their action and fired by hand, with the main looper
 * drained so the receiver runs. The cases cover arming and replacing a set, exact versus inexact
 * alarms, keeping earlier items when one is invalid, reposting on the quiet channel, skipping
 * cancelled or mismatched doses, and rearming after a restart.
 */
package dev.jalrolio.llevadera;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.getcapacitor.Bridge;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNotificationManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DoseRepeatTest {

    private static final long HOUR = 3_600_000L;

    /**
     * Taken once per test instance, so every time a test builds is measured from the same moment.
     */
    private final long now = System.currentTimeMillis();
    private Bridge bridge;
    private ShadowAlarmManager alarms;
    private ShadowNotificationManager notifications;

    @Before
    public void launch() {
        bridge = Phone.launch().getBridge();
        Context context = bridge.getContext();
        alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        notifications = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /**
     * Item n points at reminder 100 + n, with medication mn and slot tn. For example, item(1, at,
     * false) gives originalId 101, medicationId m1 and scheduledAt t1.
     */
    private static String item(int id, long at, boolean quiet) {
        return "{id: " + id + ", originalId: " + (100 + id) + ", medicationId: 'm" + id + "', scheduledAt: 't" + id + "', at: " + at + ", quiet: " + quiet + "}";
    }

    /** The dose reminder that LocalNotifications.schedule stores; its time has passed when a repeat fires. */
    private void schedule(int id, String medicationId) throws Exception {
        // scheduledAt comes from the id, so schedule(101, "m1") stores slot t1 and matches item(1)
        // exactly. Only the medication can be made to differ.
        Phone.call(bridge, "LocalNotifications", "schedule", "{notifications: [{id: " + id + ", title: 'Ibuprofeno', body: 'Toca tomarlo', schedule: {at: '"
            + Phone.iso(now - HOUR) + "'}, extra: {kind: 'dose', medicationId: '" + medicationId + "', scheduledAt: 't" + (id - 100) + "'}}]}");
    }

    private List<ScheduledAlarm> repeats() {
        List<ScheduledAlarm> repeats = new ArrayList<>();
        for (ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            // Alarms with any other action, such as the reminders LocalNotifications arms, are
            // left out by checking the saved intent's action.
            if (DoseRepeatReceiver.ACTION_REPEAT.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) repeats.add(alarm);
        }
        return repeats;
    }

    private void fireRepeats() {
        for (ScheduledAlarm alarm : repeats()) alarms.fireAlarm(alarm);
        // The fired broadcasts are handled on the main looper, so it must be idled before any
        // notification is looked at.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void setArmsEachItemAndReplacesThePreviousSet() throws Exception {
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        JSONObject answer = Phone.call(bridge, "DoseRepeat", "set", "{items: [" + item(1, now + HOUR, false) + ", " + item(2, now + 2 * HOUR, true) + "]}");
        assertEquals(2, answer.getJSONObject("data").getInt("armed"));
        assertEquals(2, repeats().size());
        assertEquals(now + HOUR, repeats().get(0).getTriggerAtMs());
        // Both items are armed exact while exact alarms are allowed, the quiet one included.
        assertEquals(ShadowAlarmManager.WINDOW_EXACT, repeats().get(1).getWindowLengthMs());

        // Without exact alarms the new set is armed inexact, and the old one is cancelled.
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        Phone.call(bridge, "DoseRepeat", "set", "{items: [" + item(3, now + 3 * HOUR, false) + "]}");
        assertEquals(1, repeats().size());
        assertEquals(now + 3 * HOUR, repeats().get(0).getTriggerAtMs());
        // WINDOW_HEURISTIC marks an inexact alarm, where the system picks the delivery window.
        assertEquals(ShadowAlarmManager.WINDOW_HEURISTIC, repeats().get(0).getWindowLengthMs());
    }

    @Test
    public void setRejectsMissingOrInvalidItemsKeepingThoseBefore() throws Exception {
        assertEquals("Faltan las repeticiones", Phone.call(bridge, "DoseRepeat", "set", "{}").getJSONObject("error").getString("message"));
        // The third item has only an id, so the call rejects. The two valid items before it stay
        // armed.
        JSONObject answer = Phone.call(bridge, "DoseRepeat", "set", "{items: [" + item(1, now + HOUR, false) + ", " + item(2, now + HOUR, false) + ", {id: 3}]}");
        assertEquals("Repeticiones no válidas", answer.getJSONObject("error").getString("message"));
        assertEquals(2, repeats().size());
    }

    @Test
    public void repeatRepostsTheStoredDoseOnTheQuietChannel() throws Exception {
        schedule(101, "m1");
        Phone.call(bridge, "DoseRepeat", "set", "{items: [" + item(1, now + HOUR, true) + "]}");
        fireRepeats();
        // The repeat reuses reminder 101 (item 1's originalId) with its title and body. Because
        // item 1 is quiet, it posts on the quiet channel.
        Notification posted = notifications.getNotification(101);
        assertEquals("Ibuprofeno", posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Toca tomarlo", posted.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(DoseRepeatReceiver.CHANNEL_QUIET, posted.getChannelId());
    }

    @Test
    public void repeatPostsNothingForACancelledOrOtherDose() throws Exception {
        schedule(101, "m1");
        schedule(102, "otra");
        Phone.call(bridge, "LocalNotifications", "cancel", "{notifications: [{id: 101}]}");
        Phone.call(bridge, "DoseRepeat", "set", "{items: [" + item(1, now + HOUR, false) + ", " + item(2, now + HOUR, false) + "]}");
        fireRepeats();
        // 101 was cancelled, so there is nothing stored to repost. 102 has slot t2 like item 2,
        // but its medication is otra instead of m2, so it is skipped too.
        assertNull(notifications.getNotification(101));
        assertNull(notifications.getNotification(102));
    }

    @Test
    public void bootRearmsOnlyFutureItems() throws Exception {
        Phone.call(bridge, "DoseRepeat", "set", "{items: [" + item(1, now - HOUR, false) + ", " + item(2, now + HOUR, false) + "]}");
        // A restart loses every alarm.
        AlarmManager manager = (AlarmManager) bridge.getContext().getSystemService(Context.ALARM_SERVICE);
        for (ScheduledAlarm alarm : alarms.getScheduledAlarms()) manager.cancel(alarm.operation);
        bridge.getContext().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The boot broadcast, like the fired alarms, only reaches its receiver once the main
        // looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        // The item that was due an hour ago is dropped. Only the one an hour ahead is armed again,
        // at its original time.
        assertEquals(1, repeats().size());
        assertEquals(now + HOUR, repeats().get(0).getTriggerAtMs());
    }
}

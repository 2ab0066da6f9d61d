/*
 * Handles dose-repeat alarms and keeps their persisted list. Each repeat is an RTC wakeup alarm
 * whose PendingIntent carries the original notification id, the medication id, the scheduled time
 * and the quiet flag, with the item id as request code. arm and cancel both build it through
 * pendingIntent, so cancel finds what arm created. When a repeat fires, repost re-schedules the
 * notification stored by local-notifications if it still describes the same dose. Any other
 * broadcast re-arms saved items that are still in the future. The list lives as JSON text in
 * SharedPreferences.
 */
package dev.jalrolio.llevadera;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import com.capacitorjs.plugins.localnotifications.LocalNotification;
import com.capacitorjs.plugins.localnotifications.LocalNotificationManager;
import com.capacitorjs.plugins.localnotifications.NotificationStorage;
import com.getcapacitor.CapConfig;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * BroadcastReceiver compartido por las repeticiones de dosis:
 *  - ACTION_REPEAT (PendingIntent propio por repetición): vuelve a lanzar la
 *    notificación guardada por el plugin local-notifications y le cambia el
 *    channelId si la repetición es silenciosa.
 *  - Cualquier otra acción: re-arma las guardadas que aún no han vencido.
 */
public class DoseRepeatReceiver extends BroadcastReceiver {

    static final String ACTION_REPEAT = "dev.jalrolio.llevadera.DOSE_REPEAT";
    static final String CHANNEL_QUIET = "llevadera-medication-quiet";
    static final String PREFS = "llevadera_dose_repeats";
    static final String KEY_ITEMS = "items";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (ACTION_REPEAT.equals(intent.getAction())) {
            repost(context, intent);
        } else {
            // Cualquier otra acción: se re-arman las vigentes.
            rearm(context);
        }
    }

    private void repost(Context context, Intent intent) {
        // Integer.MIN_VALUE marks a missing extra, in which case nothing is reposted.
        int originalId = intent.getIntExtra("originalId", Integer.MIN_VALUE);
        if (originalId == Integer.MIN_VALUE) return;

        NotificationStorage storage = new NotificationStorage(context);
        LocalNotification stored = storage.getSavedNotification(String.valueOf(originalId));
        // La notificación ya no existe o se canceló (cancelar la borra): nada que repetir.
        if (stored == null) return;

        // Re-lanza SOLO si la guardada sigue siendo la misma dosis para la que
        // se armó la repetición.
        if (!sameDose(stored.getExtra(), intent.getStringExtra("medicationId"), intent.getStringExtra("scheduledAt"))) {
            return;
        }

        if (intent.getBooleanExtra("quiet", false)) {
            // Repetición silenciosa: el repost va al channel mudo.
            stored.setChannelId(CHANNEL_QUIET);
        }
        // A manager is built here only to schedule the stored notification again, which reposts it
        // with its saved content. Its schedule is dropped first: the dose time has passed, and
        // schedule would only refuse that time instead of posting now.
        stored.setSchedule(null);
        LocalNotificationManager manager = new LocalNotificationManager(
            storage,
            null,
            context,
            CapConfig.loadDefault(context)
        );
        manager.schedule(null, new ArrayList<>(Collections.singletonList(stored)));
    }

    private static boolean sameDose(Object extra, String medicationId, String scheduledAt) {
        // Missing intent extras never match.
        if (medicationId == null || scheduledAt == null) return false;
        try {
            // Accepts a JSONObject or anything whose string form is a JSON object. A null extra
            // becomes "null", fails to parse and returns false.
            JSONObject data = extra instanceof JSONObject ? (JSONObject) extra : new JSONObject(String.valueOf(extra));
            // optString reads missing keys as an empty string. For example, kind "dose",
            // medicationId "m1" and scheduledAt "t" match only the arguments "m1" and "t".
            return (
                "dose".equals(data.optString("kind")) &&
                medicationId.equals(data.optString("medicationId")) &&
                scheduledAt.equals(data.optString("scheduledAt"))
            );
        } catch (JSONException e) {
            return false;
        }
    }

    static PendingIntent pendingIntent(Context context, JSONObject item, int flags) throws JSONException {
        // PendingIntent identity ignores extras. Two items with the same id therefore share one
        // alarm, and FLAG_UPDATE_CURRENT makes the later item's extras replace the earlier ones.
        Intent intent = new Intent(context, DoseRepeatReceiver.class)
            .setAction(ACTION_REPEAT)
            .putExtra("originalId", item.getInt("originalId"))
            .putExtra("medicationId", item.getString("medicationId"))
            .putExtra("scheduledAt", item.getString("scheduledAt"))
            .putExtra("quiet", item.optBoolean("quiet", false));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // API 31 and later require a mutability flag, so immutable is added there.
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        // Throws JSONException if the item has no id.
        return PendingIntent.getBroadcast(context, item.getInt("id"), intent, flags);
    }

    static void arm(Context context, JSONObject item) throws JSONException {
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // With no alarm service the item is not scheduled, but the caller still saves it.
        if (manager == null) return;
        long at = item.getLong("at");
        PendingIntent pending = pendingIntent(context, item, PendingIntent.FLAG_UPDATE_CURRENT);
        // Sin permiso de alarmas exactas cae a una alarma inexacta: la
        // repetición llega tarde, pero llega.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !manager.canScheduleExactAlarms()) {
            manager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pending);
            return;
        }
        // at is wall-clock milliseconds, and the alarm may fire even in idle mode.
        manager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pending);
    }

    static void cancel(Context context, JSONObject item) throws JSONException {
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // FLAG_NO_CREATE returns null when nothing matches, so cancelling an unarmed item does
        // nothing. Cancelling the PendingIntent itself makes later NO_CREATE lookups return null.
        PendingIntent pending = pendingIntent(context, item, PendingIntent.FLAG_NO_CREATE);
        if (manager != null && pending != null) {
            manager.cancel(pending);
            pending.cancel();
        }
    }

    static JSONArray saved(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        try {
            // An empty list is used when nothing is stored, and also when the stored text is
            // corrupt.
            return new JSONArray(prefs.getString(KEY_ITEMS, "[]"));
        } catch (JSONException e) {
            return new JSONArray();
        }
    }

    static void save(Context context, JSONArray items) {
        // apply writes to disk asynchronously, but later reads in this process see the new value.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY_ITEMS, items.toString()).apply();
    }

    private void rearm(Context context) {
        JSONArray items = saved(context);
        // Only items strictly later than now are re-armed. Past items stay in the list but are not
        // scheduled again.
        long now = System.currentTimeMillis();
        for (int i = 0; i < items.length(); i++) {
            try {
                JSONObject item = items.getJSONObject(i);
                if (item.getLong("at") > now) {
                    arm(context, item);
                }
            } catch (JSONException ignored) {}
        }
    }
}

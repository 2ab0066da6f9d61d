/*
 * Replaces the whole set of scheduled dose repeats in one call. It cancels each alarm in the
 * stored set, arms every new item through DoseRepeatReceiver, and stores the armed items so the
 * receiver can re-arm them later. It resolves with how many were armed.
 */
package dev.jalrolio.llevadera;

import android.content.Context;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Repeticiones de dosis: AlarmManager + BroadcastReceiver que re-lanza la
 * notificación guardada por el plugin local-notifications (DoseRepeatReceiver).
 *
 *   set({ items: [{ id, originalId, medicationId, scheduledAt, at, quiet }] })
 *     Re-arma el set completo: cancela el anterior y programa/guarda el nuevo.
 */
@CapacitorPlugin(name = "DoseRepeat")
public class DoseRepeatPlugin extends Plugin {

    @PluginMethod
    public void set(PluginCall call) {
        JSArray items = call.getArray("items");
        if (items == null) {
            call.reject("Faltan las repeticiones");
            return;
        }
        Context context = getContext();

        // Cancela el set previo y después arma el nuevo, guardándolo en
        // SharedPreferences.
        JSONArray prev = DoseRepeatReceiver.saved(context);
        // Stored entries that fail to parse are skipped, so one bad entry does not stop the others
        // from being cancelled.
        for (int i = 0; i < prev.length(); i++) {
            try {
                DoseRepeatReceiver.cancel(context, prev.getJSONObject(i));
            } catch (JSONException ignored) {}
        }

        JSONArray saved = new JSONArray();
        try {
            // Items are armed in order, and a malformed item ends the loop.
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                DoseRepeatReceiver.arm(context, item);
                saved.put(item);
            }
        } catch (JSONException e) {
            // Items armed before the failure stay scheduled and are still saved. For example, with
            // items 0 and 1 valid and item 2 lacking an id, two alarms remain and the call is
            // rejected.
            DoseRepeatReceiver.save(context, saved);
            call.reject("Repeticiones no válidas");
            return;
        }
        DoseRepeatReceiver.save(context, saved);

        JSObject ret = new JSObject();
        // Counts only the items saved, which are the ones armed.
        ret.put("armed", saved.length());
        call.resolve(ret);
    }
}

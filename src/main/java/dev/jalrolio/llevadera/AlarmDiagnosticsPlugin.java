/*
 * Gives the web layer three checks on why timed notifications might not fire, plus a way to fix
 * the cause. armed looks for existing notification broadcasts without creating any and reports
 * whether exact alarms are allowed. power reports battery-optimization and unused-app-management
 * state. openSettings opens the matching system screen. The calls share no state, and each one
 * reads system services afresh.
 */
package dev.jalrolio.llevadera;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import org.json.JSONException;

@CapacitorPlugin(name = "AlarmDiagnostics")
public class AlarmDiagnosticsPlugin extends Plugin {

    /**
     * Class name of the receiver that the local-notifications plugin targets. The probe intent
     * must name this component so that getBroadcast matches the PendingIntent that plugin created.
     */
    private static final String PUBLISHER = "com.capacitorjs.plugins.localnotifications.TimedNotificationPublisher";

    @PluginMethod
    public void armed(PluginCall call) {
        JSArray ids = call.getArray("ids");
        if (ids == null) {
            call.reject("Faltan los ids");
            return;
        }

        Context context = getContext();
        // FLAG_NO_CREATE makes getBroadcast return null instead of creating a PendingIntent, so
        // the lookup only checks. On API 31 and later a mutability flag must also be given.
        int flags = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) ? PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE : PendingIntent.FLAG_NO_CREATE;

        JSArray armed = new JSArray();
        try {
            for (int i = 0; i < ids.length(); i++) {
                int id = ids.getInt(i);
                Intent probe = new Intent().setClassName(context, PUBLISHER);
                // The request code is the notification id, so a non-null result means a matching
                // PendingIntent still exists. For example, ids [3, 7] with only 7 scheduled gives
                // armed [7].
                PendingIntent pending = PendingIntent.getBroadcast(context, id, probe, flags);
                if (pending != null) {
                    armed.put(id);
                }
            }
        } catch (JSONException e) {
            // A single non-integer entry rejects the whole call, and any ids already found are
            // discarded.
            call.reject("Ids no válidos");
            return;
        }

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Before API 31 exact alarms need no special permission, so they count as allowed. A
        // missing AlarmManager counts as not allowed.
        boolean exactAllowed = Build.VERSION.SDK_INT < Build.VERSION_CODES.S || (am != null && am.canScheduleExactAlarms());

        JSObject ret = new JSObject();
        ret.put("armed", armed);
        ret.put("exactAllowed", exactAllowed);
        call.resolve(ret);
    }

    @PluginMethod
    public void power(PluginCall call) {
        Context context = getContext();
        JSObject ret = new JSObject();

        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (pm != null) {
            boolean ignoring = pm.isIgnoringBatteryOptimizations(context.getPackageName());
            // Being exempt from battery optimization means not optimized, so the flag is the
            // negation. It is null when PowerManager is unavailable.
            ret.put("batteryOptimized", !ignoring);
        } else {
            ret.put("batteryOptimized", JSObject.NULL);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Not being whitelisted means the system may manage the app when it is unused, which
            // is reported as true. Before API 30 the value is null.
            boolean whitelisted = context.getPackageManager().isAutoRevokeWhitelisted();
            ret.put("unusedAppManaged", !whitelisted);
        } else {
            ret.put("unusedAppManaged", JSObject.NULL);
        }

        call.resolve(ret);
    }

    @PluginMethod
    public void openSettings(PluginCall call) {
        // The package: URI scopes both settings screens to this app.
        Uri uri = Uri.parse("package:" + getContext().getPackageName());
        String target = call.getString("target");
        // The auto-revoke screen is tried only for target "unused" on API 30 and later. If
        // starting it throws, control falls through to the app details screen.
        if ("unused".equals(target) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            try {
                getActivity().startActivity(new Intent("android.intent.action.AUTO_REVOKE_PERMISSIONS", uri));
                call.resolve();
                return;
            } catch (Exception e) {
                // Sin esta pantalla, cae a la de detalles de la app.
            }
        }

        // Any other target, including a missing one, comes straight here.
        try {
            getActivity().startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, uri));
            call.resolve();
        } catch (Exception e) {
            call.reject("No se pudo abrir el ajuste");
        }
    }
}

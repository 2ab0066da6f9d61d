/*
 * Bridges the web layer to AudioRecordService. start checks that nothing is recording, gets
 * microphone permission if needed, creates a timestamped file under the cache directory and starts
 * the service. stop sends ACTION_STOP and holds the call until the service reports back through
 * the listener installed in load. status reads the service's static fields. The listener resolves
 * the held stop call when there is one and otherwise emits a stopped event.
 */
package dev.jalrolio.llevadera;

import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.io.File;

/**
 * Plugin `AudioRecorder`: graba la conversación en un servicio en primer plano
 * (AudioRecordService).
 *
 *   start({ maxBytes? })  -> { started: true }
 *   stop()                -> { reason, file, mime, sizeBytes }  (file relativo a cache)
 *   status()              -> { recording, elapsedMs }
 *
 * Evento `stopped` para parada NO solicitada (límite de tamaño, error, parada
 * desde la notificación).
 *
 * El fichero se guarda en la caché de la app.
 */
@CapacitorPlugin(
    name = "AudioRecorder",
    permissions = {
        @Permission(strings = { "android.permission.RECORD_AUDIO" }, alias = "microphone"),
    }
)
public class AudioRecorderPlugin extends Plugin {

    // Subfolder of the cache directory. Returned file paths are relative and start with this name.
    private static final String DIR = "grabaciones";

    /** El stop() explícito espera al aviso del service para resolver. */
    private PluginCall pendingStop;

    /** API 29+: Opus en .ogg; antes: AAC en .aac (ADTS). */
    static boolean useOgg() {
        // Must match the threshold AudioRecordService uses to pick the encoder, since the
        // extension and MIME type are derived from it.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }

    @Override
    public void load() {
        // The listener is a static field on the service, so the most recently loaded plugin
        // instance receives every notice. The true argument below keeps the event until a JS
        // listener consumes it.
        AudioRecordService.listener = (path, reason) -> {
            JSObject result = result(path, reason);
            // The call is taken and cleared before resolving, so it is resolved only once.
            PluginCall pending = pendingStop;
            pendingStop = null;
            if (pending != null) {
                pending.resolve(result);
            } else {
                notifyListeners("stopped", result, true);
            }
        };
    }

    @PluginMethod
    public void start(PluginCall call) {
        if (AudioRecordService.recording) {
            call.reject("busy", "busy");
            return;
        }
        if (getPermissionState("microphone") != PermissionState.GRANTED) {
            // Capacitor invokes onPermission with this same call once the user has answered.
            requestPermissionForAlias("microphone", call, "onPermission");
            return;
        }
        begin(call);
    }

    @PermissionCallback
    private void onPermission(PluginCall call) {
        if (getPermissionState("microphone") == PermissionState.GRANTED) {
            begin(call);
        } else {
            call.reject("denied", "denied");
        }
    }

    private void begin(PluginCall call) {
        File dir = new File(getContext().getCacheDir(), DIR);
        // The folder is created only if it is missing. Failure rejects with "io".
        if (!dir.exists() && !dir.mkdirs()) {
            call.reject("io", "io");
            return;
        }
        File file = new File(
            dir,
            "grabacion-" + System.currentTimeMillis() + (useOgg() ? ".ogg" : ".aac")
        );

        // 0 reaches the service as "no cap".
        long maxBytes = call.getLong("maxBytes", 0L);
        Intent intent = new Intent(getContext(), AudioRecordService.class)
            .putExtra(AudioRecordService.EXTRA_PATH, file.getAbsolutePath())
            .putExtra(AudioRecordService.EXTRA_MAX_BYTES, maxBytes);
        try {
            // Resolving here only means the service was asked to start. A failure to record
            // arrives later as a stopped event with reason "error".
            ContextCompat.startForegroundService(getContext(), intent);
        } catch (Exception e) {
            call.reject("start", "start");
            return;
        }
        JSObject ret = new JSObject();
        ret.put("started", true);
        call.resolve(ret);
    }

    @PluginMethod
    public void stop(PluginCall call) {
        if (!AudioRecordService.recording) {
            call.reject("idle", "idle");
            return;
        }
        // A stop already waits for the service's notice; only that call is resolved.
        if (pendingStop != null) {
            call.reject("busy", "busy");
            return;
        }
        pendingStop = call;
        Intent intent = new Intent(getContext(), AudioRecordService.class).setAction(
            AudioRecordService.ACTION_STOP
        );
        getContext().startService(intent);
    }

    @PluginMethod
    public void status(PluginCall call) {
        JSObject ret = new JSObject();
        ret.put("recording", AudioRecordService.recording);
        ret.put(
            "elapsedMs",
            AudioRecordService.recording ? SystemClock.elapsedRealtime() - AudioRecordService.startedAt : 0
        );
        call.resolve(ret);
    }

    private JSObject result(String path, String reason) {
        JSObject result = new JSObject();
        result.put("reason", reason);
        // The MIME type follows the API level, which matches the format the service chose.
        result.put("mime", useOgg() ? "audio/ogg" : "audio/aac");
        if (path != null) {
            File file = new File(path);
            // For example, an absolute path ending in grabacion-123.ogg yields
            // "grabaciones/grabacion-123.ogg".
            result.put("file", DIR + "/" + file.getName());
            // A file that no longer exists reports 0 bytes.
            result.put("sizeBytes", file.exists() ? file.length() : 0L);
        } else {
            // Failed start: there is no file key, and the size is 0.
            result.put("sizeBytes", 0);
        }
        return result;
    }
}

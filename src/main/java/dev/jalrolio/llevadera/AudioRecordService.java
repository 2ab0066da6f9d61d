/*
 * Runs a single microphone recording in a foreground service and reports how it ended. A start
 * intent carries an output path and an optional size cap. It configures MediaRecorder, shows an
 * ongoing notification with a stop action, and sets the static state that the plugin reads. An
 * ACTION_STOP intent, the size cap, a recorder error or destruction of the service all go through
 * finish. finish stops the recorder, drops foreground status, stops the service and notifies the
 * listener if a recording was active. The static volatile fields are how this service and the
 * plugin share state, without locking.
 */
package dev.jalrolio.llevadera;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;

import java.io.File;

/**
 * Graba audio del micrófono en un servicio en primer plano.
 *
 * La notificacion lleva una accion "Parar" (PendingIntent a este mismo service)
 */
public class AudioRecordService extends Service {

    /** Aviso de fin de grabación al que se suscribe el plugin. */
    interface Listener {
        /**
         * path is null when recording failed to start. reason is "stopped", "maxSize", "error" or
         * "killed", as passed by this class.
         */
        void onStopped(String path, String reason);
    }

    /**
     * Sent both by the plugin's stop call and by the notification's stop action.
     */
    static final String ACTION_STOP = "dev.jalrolio.llevadera.AUDIO_STOP";
    static final String EXTRA_PATH = "path";
    /**
     * A value of 0 or less means no size cap.
     */
    static final String EXTRA_MAX_BYTES = "maxBytes";

    private static final String CHANNEL = "llevadera-grabando";
    private static final int NOTIFICATION_ID = 4711;

    /** Estado global de la única grabación posible. */
    static volatile boolean recording = false;
    /**
     * Set only after the recorder has started successfully, and read by finish to report the file.
     */
    static volatile String currentPath = null;
    /**
     * Uses elapsedRealtime as the base, so elapsed time is not affected by wall-clock changes.
     */
    static volatile long startedAt = 0;
    /**
     * Set by the plugin when it loads. Callers copy it into a local before checking it, so it
     * cannot become null between the check and the call.
     */
    static volatile Listener listener = null;

    /**
     * Belongs to this service instance and is null once released.
     */
    private MediaRecorder recorder;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The stop action is handled before the busy check, so it works while a recording is
        // running.
        if (intent != null && ACTION_STOP.equals(intent.getAction())) {
            finish("stopped");
            return START_NOT_STICKY;
        }
        // A second start while recording is ignored and leaves the current recording untouched.
        if (recording || intent == null) {
            // Ya grabando o sin intent: nada que hacer.
            return START_NOT_STICKY;
        }
        String path = intent.getStringExtra(EXTRA_PATH);
        // A missing extra gives 0, which means no cap.
        long maxBytes = intent.getLongExtra(EXTRA_MAX_BYTES, 0);

        // Foreground starts before the recorder is built, so the prompt startForeground that
        // startForegroundService demands happens even if setup fails.
        startForegroundNow();
        try {
            // Desde Android 12 se usa el constructor con Context.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                recorder = new MediaRecorder(this);
            } else {
                recorder = new MediaRecorder();
            }
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            // From API 29: Opus in Ogg at 48 kHz and 32 kbps. Otherwise: AAC in ADTS at 44.1 kHz
            // and 64 kbps. The plugin's useOgg uses the same threshold, so the file extension and
            // MIME type match the format.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                recorder.setOutputFormat(MediaRecorder.OutputFormat.OGG);
                recorder.setAudioEncoder(MediaRecorder.AudioEncoder.OPUS);
                recorder.setAudioSamplingRate(48000);
                recorder.setAudioEncodingBitRate(32000);
            } else {
                recorder.setOutputFormat(MediaRecorder.OutputFormat.AAC_ADTS);
                recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                recorder.setAudioSamplingRate(44100);
                recorder.setAudioEncodingBitRate(64000);
            }
            recorder.setAudioChannels(1);
            // When the cap is hit, MediaRecorder emits MAX_FILESIZE_REACHED, which the info
            // listener below turns into finish("maxSize").
            if (maxBytes > 0) recorder.setMaxFileSize(maxBytes);
            recorder.setOutputFile(path);
            recorder.setOnInfoListener((mr, what, extra) -> {
                if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED) {
                    finish("maxSize");
                }
            });
            recorder.setOnErrorListener((mr, what, extra) -> finish("error"));
            recorder.prepare();
            recorder.start();

            // recording is written last. A thread that sees it true therefore also sees this
            // recording's path and start time.
            currentPath = path;
            startedAt = SystemClock.elapsedRealtime();
            recording = true;
        } catch (Exception e) {
            // No se pudo empezar: se limpia y se avisa.
            releaseRecorder();
            recording = false;
            new File(path).delete();
            stopForegroundNow();
            Listener l = listener;
            if (l != null) l.onStopped(null, "error");
            stopSelf();
            return START_NOT_STICKY;
        }

        return START_NOT_STICKY;
    }

    /** Para la grabación (si la hay), deja el fichero listo y avisa al plugin. */
    private void finish(String reason) {
        // State is copied before recording is cleared, so the listener receives this recording's
        // path. Clearing recording first makes a repeated call, such as onDestroy after stopSelf,
        // skip the second notice.
        String path = currentPath;
        boolean wasRecording = recording;
        recording = false;
        if (recorder != null) {
            // stop throws if no valid audio was captured, for example when stopped right after
            // starting. The exception is ignored so that release still runs.
            try { recorder.stop(); } catch (RuntimeException ignored) {}
            releaseRecorder();
        }
        stopForegroundNow();
        stopSelf();
        Listener l = listener;
        if (wasRecording && l != null) l.onStopped(path, reason);
    }

    private void releaseRecorder() {
        if (recorder != null) {
            try { recorder.release(); } catch (RuntimeException ignored) {}
            recorder = null;
        }
    }

    @Override
    public void onDestroy() {
        // Si el servicio se destruye con la grabación en marcha, se cierra el
        // fichero y se avisa.
        if (recording) finish("killed");
        super.onDestroy();
    }

    private void startForegroundNow() {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // The low-importance channel is created once, on API 26 and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            && nm.getNotificationChannel(CHANNEL) == null) {
            NotificationChannel channel = new NotificationChannel(
                CHANNEL,
                "Grabando",
                NotificationManager.IMPORTANCE_LOW
            );
            channel.setShowBadge(false);
            nm.createNotificationChannel(channel);
        }

        // Tap en la notificación: vuelve a la app. La acción "Parar" va al
        // propio servicio.
        Intent open = getPackageManager().getLaunchIntentForPackage(getPackageName());
        // Null when the package has no launch intent, in which case tapping the notification does
        // nothing.
        PendingIntent contentIntent =
            open == null
                ? null
                : PendingIntent.getActivity(
                    this,
                    0,
                    open,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
                );
        PendingIntent stopIntent = PendingIntent.getService(
            this,
            1,
            new Intent(this, AudioRecordService.class).setAction(ACTION_STOP),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        Notification notification = new NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(android.R.drawable.ic_btn_speak_now)
            .setContentTitle("Grabando conversación")
            .setContentText("Llevadera está usando el micrófono")
            .setUsesChronometer(true)
            .setWhen(System.currentTimeMillis())
            .setOngoing(true)
            .setContentIntent(contentIntent)
            .addAction(0, "Parar", stopIntent)
            .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
            .build();

        // Desde Android 11 el servicio en primer plano se inicia con el tipo micrófono.
        int fgsType = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ? ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE : 0;
        // The microphone type is passed from API 30; 0 is passed otherwise.
        ServiceCompat.startForeground(this, NOTIFICATION_ID, notification, fgsType);
    }

    private void stopForegroundNow() {
        // STOP_FOREGROUND_REMOVE also removes the ongoing notification.
        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

/*
 * Plays a short alert for an incoming message: a 120 ms vibration, then the user's notification
 * tone, or a generated beep if no tone can be started. Calls that come less than 700 ms after the
 * last accepted call are dropped. The static fields are shared by every call: the last accepted
 * time drives the throttle, and the active tone lets a new alert stop the previous one. Delayed
 * cleanup (stopping the tone, releasing the beep generator) is posted to a main-thread handler.
 */
package top.fiss.app;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.os.VibrationEffect;
import android.os.Vibrator;

public final class ImSound {
    /**
     * Bound to the main looper, so the delayed stop and release tasks run on the main thread
     * whichever thread called play().
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Time of the last accepted alert, on the elapsedRealtime clock in milliseconds.
     */
    private static long lastPlayedAt = 0L;
    /**
     * Tone from the most recent alert, kept so the next alert or the delayed cleanup can stop it.
     */
    private static Ringtone activeTone;

    private ImSound() {}

    public static void play(Context context) {
        long now = SystemClock.elapsedRealtime();
        // Example: last alert at 10000 ms and a call at 10500 ms gives 500 < 700, so it is ignored
        // and the timestamp stays at 10000; a call at 10700 plays.
        if (now - lastPlayedAt < 700L) return;
        // Set before any sound is tried, so the throttle holds even when both sound paths fail.
        lastPlayedAt = now;
        vibrate(context);
        // Prefer the user's configured system notification/message tone.
        if (!playSystemNotification(context)) {
            // Fallback still uses notification ringer, not media/music volume.
            playFallbackTone();
        }
    }

    /**
     * Returns true only once a tone has started; false makes play() fall back to the beep.
     */
    private static boolean playSystemNotification(Context context) {
        try {
            Uri uri = RingtoneManager.getActualDefaultRingtoneUri(context.getApplicationContext(), RingtoneManager.TYPE_NOTIFICATION);
            // Falls back in turn to the default notification, ringtone and alarm URIs until one is
            // non-null.
            if (uri == null) uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            if (uri == null) uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
            if (uri == null) uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
            if (uri == null) return false;

            Ringtone tone = RingtoneManager.getRingtone(context.getApplicationContext(), uri);
            if (tone == null) return false;
            tone.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_COMMUNICATION_INSTANT)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build());
            // A tone still playing from an earlier cue is stopped before the new one starts.
            if (activeTone != null && activeTone.isPlaying()) activeTone.stop();
            activeTone = tone;
            tone.play();
            // Long sounds are cut off after 1.8 s. This stops this cue's own tone, and clears the
            // field if it still holds it.
            MAIN.postDelayed(() -> {
                try {
                    if (tone.isPlaying()) tone.stop();
                } catch (Exception ignored) {}
                // Cleared only if no later alert has replaced it, so a newer tone stays reachable
                // for stopping.
                if (activeTone == tone) activeTone = null;
            }, 1800L);
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    private static void vibrate(Context context) {
        try {
            Vibrator vibrator = (Vibrator) context.getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator == null || !vibrator.hasVibrator()) return;
            // VibrationEffect needs API 26; older devices use the duration-only call.
            if (Build.VERSION.SDK_INT >= 26) {
                vibrator.vibrate(VibrationEffect.createOneShot(120L, VibrationEffect.DEFAULT_AMPLITUDE));
            } else {
                //noinspection deprecation
                vibrator.vibrate(120L);
            }
        } catch (Exception ignored) {}
    }

    private static void playFallbackTone() {
        try {
            // Volume 90 on ToneGenerator's 0–100 scale.
            ToneGenerator generator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 90);
            generator.startTone(ToneGenerator.TONE_PROP_BEEP, 180);
            // Released at 300 ms, after the 180 ms beep has ended.
            MAIN.postDelayed(generator::release, 300L);
        } catch (Exception ignored) {}
    }
}

/*
 * Plays an alarm as a foreground service, driven by one JSON string passed in the "ring" extra of
 * a start intent. begin parses it, then starts the sound: a looping file if one exists on disk,
 * otherwise repeating tones. It also starts optional volume ramping, vibration and spoken text,
 * and schedules a self-stop after the configured duration. Every timed task runs on one
 * main-looper Handler, so onDestroy can cancel them all at once. onDestroy also releases the
 * players and restores the alarm-stream volume captured at start.
 */
package com.zalnonex.messenger;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.speech.tts.TextToSpeech;

import androidx.core.app.NotificationCompat;

import java.io.File;
import java.util.Locale;

import org.json.JSONObject;

public class AlarmPlayerService extends Service {
    static final String ACTION_START = "com.zalnonex.messenger.ALARM_PLAY";
    static final String ACTION_STOP = "com.zalnonex.messenger.ALARM_PLAY_STOP";
    static final int PLAYER_NOTIF = 74022;

    /**
     * Runs the beeper, ramper, stopper and final-volume tasks on the main thread, so they never
     * run concurrently with each other.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private ToneGenerator tone;
    private MediaPlayer player;
    private AudioManager audio;
    private Vibrator vibrator;
    private TextToSpeech tts;
    private Runnable beeper;
    private Runnable stopper;
    private Runnable ramper;
    /**
     * -1 means the alarm volume was never read; onDestroy restores it only when it is 0 or more.
     */
    private int originalVolume = -1;
    private int targetVolume = 70;
    private int durationMs = 45000;
    private long startedAt = 0L;
    private boolean ramp = true;
    private int toneType = ToneGenerator.TONE_PROP_BEEP;
    private long beepGap = 1500L;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A stop request from the static stop helper ends here; stopSelf leads to onDestroy, which
        // undoes everything begin set up.
        if (intent != null && ACTION_STOP.equals(intent.getAction())) {
            stopSelf();
            return START_NOT_STICKY;
        }
        // A sticky restart delivers a null intent, which has no ring JSON, so the service stops
        // instead of replaying.
        String json = intent==null ? null : intent.getStringExtra("ring");
        if (json == null || json.isEmpty()) { stopSelf(); return START_NOT_STICKY; }
        // If parsing or setup throws, the service stops, and onDestroy releases whatever was
        // already started.
        try { begin(json); } catch (Exception e) { stopSelf(); }
        return START_STICKY;
    }

    private void begin(String json) throws Exception {
        JSONObject o = new JSONObject(json);
        // A ring that arrives while another plays replaces it: the earlier sound and timers end here.
        handler.removeCallbacksAndMessages(null);
        try { if (tone != null) tone.release(); if (player != null) player.release(); } catch (Exception ignored) {}
        tone = null; player = null;
        String melody = o.optString("melody", "soft");
        // Volume is a percentage clamped to 0..100, so 130 becomes 100 and -5 becomes 0.
        targetVolume = Math.max(0, Math.min(100, o.optInt("volume", 70)));
        // Duration is in seconds, clamped to 5..300 and converted to ms: 45 gives 45000, and 2 is
        // raised to 5, giving 5000.
        durationMs = Math.max(5, Math.min(300, o.optInt("duration", 45))) * 1000;
        ramp = o.optBoolean("ramp", true);
        startedAt = SystemClock.elapsedRealtime();
        pickTone(melody);
        // startForeground is called before any audio starts, right after the tone is chosen.
        startForeground(PLAYER_NOTIF, playerNotification(o.optString("title", "Будильник"), o.optString("lessonTime", "")));
        audio = (AudioManager) getSystemService(AUDIO_SERVICE);
        try { if (audio != null && originalVolume < 0) originalVolume = audio.getStreamVolume(AudioManager.STREAM_ALARM); } catch (Exception ignored) {}
        String sound = o.optString("sound", "");
        // A missing or empty path, or one whose file does not exist, falls back to tones.
        if (!sound.isEmpty() && new File(sound).exists()) playFile(sound); else playTone();
        // With ramping, playback starts at a quarter of the target but never below 8%: target 70
        // gives max(8, 17) = 17%, and target 20 gives 8%.
        applyVolume(ramp ? Math.max(8, targetVolume / 4) : targetVolume);
        if (ramp) scheduleRamp();
        if (o.optBoolean("vibrate", true)) startVibration(o.optString("vibe", "medium"));
        String voice = o.optString("voice", "");
        if (!voice.isEmpty()) speak(voice);
        // Stops the whole service after durationMs; the same Runnable is removed in onDestroy if
        // the service stops earlier.
        stopper = () -> stopSelf();
        handler.postDelayed(stopper, durationMs);
    }

    private void speak(String text) {
        try {
            // The engine initialises asynchronously, so the text is spoken from the init callback
            // and only on SUCCESS.
            tts = new TextToSpeech(this, status -> {
                try {
                    if (status == TextToSpeech.SUCCESS && tts != null) {
                        int r = tts.setLanguage(new Locale("ru", "RU"));
                        // Falls back to the device default locale when ru-RU voice data is missing
                        // or unsupported.
                        if (r == TextToSpeech.LANG_MISSING_DATA || r == TextToSpeech.LANG_NOT_SUPPORTED)
                            tts.setLanguage(Locale.getDefault());
                        tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, "corn-alarm");
                    }
                } catch (Exception ignored) {}
            });
        } catch (Exception ignored) {}
    }

    /**
     * Sets both the tone type and the gap between beeps; null or unknown names use the "soft"
     * settings.
     */
    private void pickTone(String melody) {
        String normalizedMelody = melody == null ? "" : melody;
        switch (normalizedMelody) {
            case "urgent": toneType = ToneGenerator.TONE_CDMA_EMERGENCY_RINGBACK; beepGap = 850; break;
            case "classic": toneType = ToneGenerator.TONE_CDMA_ABBR_ALERT; beepGap = 1300; break;
            case "system": toneType = ToneGenerator.TONE_PROP_BEEP2; beepGap = 1200; break;
            case "sunrise": toneType = ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD; beepGap = 1400; break;
            case "soft":
            default: toneType = ToneGenerator.TONE_PROP_BEEP; beepGap = 1600; break;
        }
    }

    private Notification playerNotification(String title, String lessonTime) {
        Intent open = new Intent(this, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The two PendingIntents use different request codes (9920, 9921), so they never replace
        // one another under FLAG_UPDATE_CURRENT.
        PendingIntent openIntent = PendingIntent.getActivity(this, 9920, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // The stop action sends a broadcast to AlarmReceiver rather than targeting this service
        // directly.
        PendingIntent stopIntent = PendingIntent.getBroadcast(this, 9921, new Intent(this, AlarmReceiver.class).setAction(AlarmReceiver.ACTION_STOP), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        String body = lessonTime.isEmpty() ? "Пора вставать" : "Первая пара в " + lessonTime;
        return new NotificationCompat.Builder(this, AlarmStore.CHANNEL_PLAYER)
            .setSmallIcon(R.drawable.ic_stat_corn)
            .setContentTitle(title)
            .setContentText(body)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setOngoing(true)
            .setContentIntent(openIntent)
            .addAction(0, "Отключить", stopIntent)
            .build();
    }

    private void playTone() {
        // If the ToneGenerator cannot be created, the alarm stays silent, but vibration and speech
        // still run.
        try { tone = new ToneGenerator(AudioManager.STREAM_ALARM, ToneGenerator.MAX_VOLUME); } catch (RuntimeException ignored) { return; }
        // Each run plays a 700 ms tone and reposts itself beepGap ms later, so "urgent" gives 850
        // ms between starts. It keeps going until onDestroy removes it.
        beeper = new Runnable() { public void run() {
            try { if (tone != null) tone.startTone(toneType, 700); } catch (Exception ignored) {}
            handler.postDelayed(this, beepGap);
        }};
        handler.post(beeper);
    }

    /**
     * Any failure while preparing the file clears player and switches to tones, so applyVolume
     * never touches a half-built MediaPlayer.
     */
    private void playFile(String path) {
        try {
            player = new MediaPlayer();
            player.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
            player.setDataSource(path);
            player.setLooping(true);
            player.prepare();
            player.start();
        } catch (Exception ignored) { if (player != null) player.release(); player = null; playTone(); }
    }

    private void scheduleRamp() {
        // Raise the volume step by step, reaching the target after 45 seconds.
        ramper = new Runnable() { public void run() {
            // Stops rescheduling once the alarm duration has elapsed.
            long elapsed = SystemClock.elapsedRealtime() - startedAt;
            if (elapsed >= durationMs) return;
            double t = Math.min(1d, elapsed / 45000d);
            // Linear in time: with target 80 and 18000 ms elapsed, t = 0.4 and value = 32.
            // Readings below the starting level, a quarter of the target but at least 8, are
            // raised to it.
            int value = (int) (targetVolume * t);
            applyVolume(Math.max(Math.max(8, targetVolume / 4), value));
            handler.postDelayed(this, 4000L);
        }};
        handler.postDelayed(ramper, 4000L);
        // A one-shot task sets the exact target at 45 s, or at the end if the duration is shorter.
        // It is not kept in a field, so only removeCallbacksAndMessages in onDestroy cancels it.
        handler.postDelayed(() -> applyVolume(targetVolume), Math.min(45000, durationMs));
    }

    private void applyVolume(int percent) {
        if (audio == null) return;
        try {
            int max = audio.getStreamMaxVolume(AudioManager.STREAM_ALARM);
            // Maps the percent onto the stream's own scale, so 70% of a maximum of 7 is round(4.9)
            // = 5.
            int v = Math.round(max * (Math.max(0, Math.min(100, percent)) / 100f));
            audio.setStreamVolume(AudioManager.STREAM_ALARM, v, 0);
        } catch (Exception ignored) {}
        if (player != null) {
            // Player gain is floored at 0.02, so the file stays faintly audible even when percent
            // is 0.
            float f = Math.min(1f, Math.max(0.02f, percent / 100f));
            try { player.setVolume(f, f); } catch (Exception ignored) {}
        }
    }

    /**
     * On Android 12 and later the default vibrator comes from VibratorManager; earlier versions
     * use the older service. A device without a vibrator simply skips this.
     */
    private void startVibration(String pattern) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                VibratorManager manager = (VibratorManager) getSystemService(VIBRATOR_MANAGER_SERVICE);
                vibrator = manager==null ? null : manager.getDefaultVibrator();
            }
            else vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            if (vibrator == null || !vibrator.hasVibrator()) return;
            String normalizedPattern = pattern == null ? "" : pattern;
            long[] p;
            // Each array alternates wait and vibrate times in ms, starting with a 0 ms wait;
            // unknown or null names use "medium".
            switch (normalizedPattern) {
                case "short": p=new long[]{0,280,500}; break;
                case "long": p=new long[]{0,900,350,900}; break;
                case "heartbeat": p=new long[]{0,180,120,180,650}; break;
                case "medium":
                default: p=new long[]{0,500,320,500,320}; break;
            }
            // Repeat index 0 loops the whole pattern until cancel is called in onDestroy.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) vibrator.vibrate(VibrationEffect.createWaveform(p, 0));
            else vibrator.vibrate(p, 0);
        } catch (Exception ignored) {}
    }

    /**
     * Goes through startService with ACTION_STOP so the running instance stops itself. Any
     * exception from startService is swallowed.
     */
    static void stop(Context context) {
        try { context.startService(new Intent(context, AlarmPlayerService.class).setAction(ACTION_STOP)); } catch (Exception ignored) {}
    }

    @Override public IBinder onBind(Intent intent) { return null; }

    @Override public void onDestroy() {
        try {
            if (beeper != null) handler.removeCallbacks(beeper);
            if (stopper != null) handler.removeCallbacks(stopper);
            if (ramper != null) handler.removeCallbacks(ramper);
            // Also removes the unnamed final-volume task, which has no field of its own.
            handler.removeCallbacksAndMessages(null);
        } catch (Exception ignored) {}
        try { if (tone != null) { tone.stopTone(); tone.release(); } } catch (Exception ignored) {}
        try { if (player != null) { player.stop(); player.release(); } } catch (Exception ignored) {}
        try { if (vibrator != null) vibrator.cancel(); } catch (Exception ignored) {}
        try { if (tts != null) { tts.stop(); tts.shutdown(); } } catch (Exception ignored) {}
        // Restores the alarm volume read in begin, undoing the changes made by applyVolume.
        try { if (audio != null && originalVolume >= 0) audio.setStreamVolume(AudioManager.STREAM_ALARM, originalVolume, 0); } catch (Exception ignored) {}
        try {
            NotificationManager nm=(NotificationManager)getSystemService(NOTIFICATION_SERVICE);
            if(nm!=null){
                nm.cancel(PLAYER_NOTIF);
                // Also cancels the ring notification, AlarmStore.NOTIF_ID, besides PLAYER_NOTIF.
                nm.cancel(AlarmStore.NOTIF_ID);
            }
        } catch (Exception ignored) {}
        stopForeground(true);
        super.onDestroy();
    }
}

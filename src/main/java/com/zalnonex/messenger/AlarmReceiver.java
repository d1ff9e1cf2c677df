/*
 * Dispatches broadcasts by action. The stop and snooze actions come from the buttons built in
 * postFullScreen; they update the stored rings through AlarmStore, then stop AlarmPlayerService
 * and cancel the alarm notification. Boot, package-replace, time, date and time-zone broadcasts
 * rebuild every OS alarm from the stored rings. The fire action, sent by AlarmManager or by
 * AlarmPlugin.test, passes the ring to MainActivity, starts playback and posts the full-screen
 * notification. Each custom action carries the ring as JSON text in the "ring" extra, and any
 * other action is ignored.
 */
package com.zalnonex.messenger;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import org.json.JSONObject;

/**
 * Handles alarm fire, stop and snooze actions, and reschedules the alarms
 * after boot, app updates and clock changes.
 */
public class AlarmReceiver extends BroadcastReceiver {

    /**
     * These constants are the only link between the senders and the checks in onReceive: scheduled
     * alarms, test fires and notification buttons all set their action from them.
     */
    static final String ACTION_FIRE = "com.zalnonex.messenger.ALARM_FIRE";
    static final String ACTION_STOP = "com.zalnonex.messenger.ALARM_STOP";
    static final String ACTION_SNOOZE = "com.zalnonex.messenger.ALARM_SNOOZE";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) return;
        String action = intent.getAction();

        if (ACTION_STOP.equals(action)) {
            String ringJson = intent.getStringExtra("ring");
            if (ringJson != null && !ringJson.isEmpty()) {
                try {
                    JSONObject active = new JSONObject(ringJson);
                    // The chain key is baseId, falling back to id for a ring outside a chain. If
                    // the JSON is malformed, nothing is cancelled, but playback still stops below.
                    AlarmStore.cancelChain(context, active.optString("baseId", active.optString("id", "")));
                } catch (Exception ignored) {}
            }
            AlarmPlayerService.stop(context);
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) nm.cancel(AlarmStore.NOTIF_ID);
            return;
        }

        if (ACTION_SNOOZE.equals(action)) {
            String ringJson = intent.getStringExtra("ring");
            if (ringJson != null && !ringJson.isEmpty()) {
                try {
                    JSONObject active = new JSONObject(ringJson);
                    // An explicit "minutes" extra wins over the ring's own "snooze" field.
                    // postFullScreen always sets that extra, so the other values are only
                    // fallbacks.
                    int minutes = intent.getIntExtra("minutes", active.optInt("snooze", 5));
                    AlarmStore.snooze(context, active, minutes);
                } catch (Exception ignored) {}
            }
            AlarmPlayerService.stop(context);
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) nm.cancel(AlarmStore.NOTIF_ID);
            return;
        }

        // AlarmManager alarms are cleared on reboot, so boot events must reschedule them.
        // LOCKED_BOOT_COMPLETED arrives before the first unlock, and AlarmStore reads
        // device-protected storage to make the rings available then. After clock or time-zone
        // changes, reschedule recomputes times from the local wall-clock fields.
        if (Intent.ACTION_BOOT_COMPLETED.equals(action)
                || Intent.ACTION_LOCKED_BOOT_COMPLETED.equals(action)
                || Intent.ACTION_TIME_CHANGED.equals(action)
                || Intent.ACTION_TIMEZONE_CHANGED.equals(action)
                || Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)
                || Intent.ACTION_DATE_CHANGED.equals(action)) {
            AlarmStore.ensureChannels(context);
            AlarmStore.reschedule(context);
            return;
        }

        if (ACTION_FIRE.equals(action)) {
            String ringJson = intent.getStringExtra("ring");
            // A fire without ring data does nothing, not even a notification.
            if (ringJson == null || ringJson.isEmpty()) return;
            // Make sure the notification channels exist before posting.
            AlarmStore.ensureChannels(context);
            // Hand the ring to the app UI.
            MainActivity.deliverAlarm(ringJson);
            // Playback and the notification are independent: if the service start throws, the
            // notification is still posted.
            startPlayer(context, ringJson);
            postFullScreen(context, ringJson);
        }
    }

    private static void startPlayer(Context context, String ringJson) {
        Intent play = new Intent(context, AlarmPlayerService.class);
        play.setAction(AlarmPlayerService.ACTION_START);
        play.putExtra("ring", ringJson);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // From Android 8 on, a service started while the app is in the background has to
                // be started as a foreground service.
                context.startForegroundService(play);
            } else {
                context.startService(play);
            }
        } catch (Exception ignored) {
            // Background-start restrictions: the notification below is still posted.
        }
    }

    private static void postFullScreen(Context context, String ringJson) {
        // These defaults remain when the ring JSON is malformed or its title or text is empty.
        String title = "Будильник";
        String text = "Пора вставать";
        int snooze = 5;
        try {
            JSONObject ring = new JSONObject(ringJson);
            if (!ring.optString("title").isEmpty()) title = ring.optString("title");
            if (!ring.optString("text").isEmpty()) text = ring.optString("text");
            // Missing fields replace their placeholders with empty strings. For example, "{lesson}
            // at {time}" with lessonTime "08:30" and no lessonTitle becomes " at 08:30".
            text = text
                    .replace("{time}", ring.optString("lessonTime", ""))
                    .replace("{lesson}", ring.optString("lessonTitle", ""))
                    .replace("{group}", ring.optString("group", ""));
            // A negative snooze is clamped to 0, and 0 hides the snooze button below.
            snooze = Math.max(0, ring.optInt("snooze", 5));
        } catch (Exception ignored) {}

        Intent open = new Intent(context, MainActivity.class);
        open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        open.putExtra("alarmRing", ringJson);
        // Each PendingIntent uses a fixed request code with FLAG_UPDATE_CURRENT. A new fire
        // therefore overwrites the extras of the earlier ones, and the buttons always act on the
        // latest ring.
        PendingIntent fullScreen = PendingIntent.getActivity(context, 9912, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Intent stop = new Intent(context, AlarmReceiver.class)
                .setAction(ACTION_STOP).putExtra("ring", ringJson);
        PendingIntent stopPi = PendingIntent.getBroadcast(context, 9913, stop,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // The notification is ongoing and not auto-cancelled, so only the stop and snooze paths,
        // which cancel NOTIF_ID, remove it. Tapping it or the full-screen launch opens
        // MainActivity with the ring in "alarmRing".
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, AlarmStore.CHANNEL)
                .setSmallIcon(R.drawable.ic_stat_corn)
                .setContentTitle(title)
                .setContentText(text)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setCategory(NotificationCompat.CATEGORY_ALARM)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setOngoing(true)
                .setAutoCancel(false)
                .setFullScreenIntent(fullScreen, true)
                .setContentIntent(fullScreen)
                .addAction(0, "Отключить", stopPi);
        if (snooze > 0) {
            Intent snoozeIntent = new Intent(context, AlarmReceiver.class)
                    .setAction(ACTION_SNOOZE)
                    .putExtra("ring", ringJson)
                    .putExtra("minutes", snooze);
            PendingIntent snoozePi = PendingIntent.getBroadcast(context, 9914, snoozeIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            builder.addAction(0, "Отложить на " + snooze + " мин", snoozePi);
        }

        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) {
            Notification note = builder.build();
            // FLAG_INSISTENT makes the alert repeat until the notification is cancelled or the
            // notification shade is opened.
            note.flags |= Notification.FLAG_INSISTENT;
            // This uses the same NOTIF_ID as every cancel in the stop and snooze paths, so a later
            // fire replaces the earlier alarm notification.
            nm.notify(AlarmStore.NOTIF_ID, note);
        }
    }
}

/*
 * Keeps the ring list and the config as JSON strings in SharedPreferences and turns the rings into
 * AlarmManager alarms. Every write path (save, snooze and cancelChain) rewrites the stored rings
 * and then calls reschedule. reschedule cancels the alarms recorded under KEY_SCHEDULED by request
 * code, sets one alarm-clock alarm for each ring due at least three seconds from now, and records
 * the new codes. A request code is derived only from the ring's "id", which is what lets alarms be
 * cancelled later without the ring JSON. Rings that share a baseId form a chain, which snooze and
 * cancelChain treat as one unit.
 */
package com.zalnonex.messenger;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shared alarm storage and OS scheduling used by the Capacitor plugin AND
 * the boot/time-change receiver (which must reschedule without the WebView).
 */
public final class AlarmStore {

    static final String PREFS = "corn_alarm";
    static final String KEY_RINGS = "rings";
    static final String KEY_CONFIG = "config";
    /**
     * The value is a comma-separated list of the request codes currently set with AlarmManager,
     * rewritten on each reschedule.
     */
    static final String KEY_SCHEDULED = "scheduled";

    static final String CHANNEL = "corn_alarm";
    static final String CHANNEL_PLAYER = "corn_alarm_player";
    static final String CHANNEL_INFO = "corn_alarm_info";
    /**
     * The receiver posts the alarm notification under this id, and every stop and snooze path
     * cancels it by the same id.
     */
    static final int NOTIF_ID = 74021;

    private AlarmStore() {}

    static SharedPreferences prefs(Context context) {
        return storageContext(context).getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Device-protected storage keeps the ring data readable before the first
     * unlock after reboot.
     */
    static Context storageContext(Context context) {
        try {
            // If creating the device-protected context throws, the normal credential-protected
            // storage of the given context is used.
            return context.createDeviceProtectedStorageContext();
        } catch (Exception ignored) {
            return context;
        }
    }

    static void save(Context context, JSONObject config, JSONArray rings) {
        // Future snooze rings ("-sn" ids) stored natively are kept unless the
        // incoming list already has them.
        JSONArray merged = mergeSnoozes(context, rings);
        // apply() writes to disk asynchronously but updates the in-memory preferences at once, so
        // reschedule below already reads the new rings.
        prefs(context).edit()
                .putString(KEY_CONFIG, config == null ? "{}" : config.toString())
                .putString(KEY_RINGS, merged.toString())
                .apply();
        ensureChannels(context);
        reschedule(context);
    }

    /**
     * Incoming rings are kept in their order, with null entries dropped. Stored rings are then
     * added only if their id contains "-sn", their "at" is more than 2000 ms ahead, and the
     * incoming list has no ring with that id. For example, a stored snooze ring due in five
     * minutes survives a sync whose list lacks it, while one due in one second is dropped.
     */
    private static JSONArray mergeSnoozes(Context context, JSONArray incoming) {
        JSONArray out = new JSONArray();
        java.util.Set<String> incomingIds = new java.util.HashSet<>();
        if (incoming != null) {
            for (int i = 0; i < incoming.length(); i++) {
                JSONObject ring = incoming.optJSONObject(i);
                if (ring != null) {
                    out.put(ring);
                    incomingIds.add(ring.optString("id", ""));
                }
            }
        }
        long now = System.currentTimeMillis();
        JSONArray existing = rings(context);
        for (int i = 0; i < existing.length(); i++) {
            JSONObject ring = existing.optJSONObject(i);
            if (ring == null) continue;
            String id = ring.optString("id", "");
            // This check reads "at" directly rather than wallTime. That matches how snooze rings
            // are scheduled, because snooze removes their "wall" field.
            if (id.contains("-sn")
                    && ring.optLong("at", 0) > now + 2000L
                    && !incomingIds.contains(id)) {
                out.put(ring);
            }
        }
        return out;
    }

    static JSONObject config(Context context) {
        try {
            // Unparseable stored text reads as an empty object instead of failing.
            return new JSONObject(prefs(context).getString(KEY_CONFIG, "{}"));
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    static JSONArray rings(Context context) {
        try {
            // Unparseable stored text reads as an empty array, so a corrupt value schedules
            // nothing rather than throwing.
            return new JSONArray(prefs(context).getString(KEY_RINGS, "[]"));
        } catch (Exception e) {
            return new JSONArray();
        }
    }

    /**
     * Creating a channel that already exists only updates its name and description; the other
     * settings keep the values from the first creation.
     */
    static void ensureChannels(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;

        NotificationChannel full = new NotificationChannel(
                CHANNEL, "Будильник", NotificationManager.IMPORTANCE_HIGH);
        full.setDescription("Умный будильник и сигналы на отключение");
        full.enableVibration(true);
        full.setBypassDnd(true);
        full.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        // The channel itself is silent.
        full.setSound(null, null);
        nm.createNotificationChannel(full);

        // Separate silent channel for the service notification.
        NotificationChannel silent = new NotificationChannel(
                CHANNEL_PLAYER, "Сигнал будильника", NotificationManager.IMPORTANCE_LOW);
        silent.setSound(null, null);
        silent.setShowBadge(false);
        nm.createNotificationChannel(silent);

        NotificationChannel info = new NotificationChannel(
                CHANNEL_INFO, "Изменения расписания", NotificationManager.IMPORTANCE_DEFAULT);
        info.setDescription("Тихое уведомление, если время пробуждения перенеслось");
        info.setSound(null, null);
        info.setShowBadge(false);
        nm.createNotificationChannel(info);
    }

    /** SCHEDULE_EXACT_ALARM is a special, revocable app-op. */
    static boolean exactAllowed(Context context) {
        // Before Android 12, exact alarms need no special grant.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return true;
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        return am == null || am.canScheduleExactAlarms();
    }

    /**
     * Cancel everything we scheduled earlier and schedule each stored ring
     * that is still in the future.
     */
    static void reschedule(Context context) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        // The alarms from the previous run are cancelled first, so rings removed from storage stop
        // firing even though this loop never sees them.
        cancelScheduled(context, am);

        JSONArray rings = rings(context);
        long now = System.currentTimeMillis();
        java.util.Set<String> scheduledCodes = new java.util.HashSet<>();
        for (int i = 0; i < rings.length(); i++) {
            JSONObject ring = rings.optJSONObject(i);
            if (ring == null) continue;
            // Wall-clock fields take priority, and "at" is used when they are absent or invalid.
            long at = wallTime(ring, ring.optLong("at", 0));
            // For example, with now at 1 000 000 ms, a ring at 1 002 500 is skipped and gets no
            // alarm.
            if (at < now + 3000L) continue; // only future rings hit the OS
            scheduleOne(context, am, ring, at);
            // Rings with equal ids map to one request code and one PendingIntent, so the later
            // ring's alarm replaces the earlier one.
            scheduledCodes.add(String.valueOf(codeFor(ring.optString("id", ""))));
        }
        prefs(context).edit().putString(KEY_SCHEDULED, TextUtils.join(",", scheduledCodes)).apply();
    }

    /** Prefer local wall-clock fields over the stored epoch time. */
    private static long wallTime(JSONObject ring, long fallback) {
        if (ring == null) return fallback;
        String date = ring.optString("wallDate", ring.optString("date", ""));
        String hhmm = ring.optString("wall", "");
        if (date.isEmpty() || !hhmm.matches("\\d{2}:\\d{2}")) return fallback;
        try {
            java.text.SimpleDateFormat format =
                    new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm", java.util.Locale.US);
            // Non-lenient parsing rejects out-of-range values such as "25:00" instead of rolling
            // them into the next day; that case also uses the fallback.
            format.setLenient(false);
            java.util.Date parsed = format.parse(date + " " + hhmm);
            return parsed == null ? fallback : parsed.getTime();
        } catch (Exception ignored) {
            return fallback;
        }
    }

    /**
     * Each alarm is cancelled through a PendingIntent rebuilt with the same code and action but no
     * extras. PendingIntent matching ignores extras, so this still finds the alarm that was set.
     * Entries that cannot be parsed are skipped, and the list is cleared afterwards.
     */
    static void cancelScheduled(Context context, AlarmManager am) {
        String scheduled = prefs(context).getString(KEY_SCHEDULED, "");
        if (scheduled == null || scheduled.isEmpty()) return;
        for (String code : scheduled.split(",")) {
            try {
                int id = Integer.parseInt(code.trim());
                PendingIntent pi = ringIntent(context, id, null);
                if (pi != null) am.cancel(pi);
            } catch (Exception ignored) {}
        }
        prefs(context).edit().putString(KEY_SCHEDULED, "").apply();
    }

    /**
     * The sign bit is masked off to keep the code non-negative, and a null id gives 0. For
     * example, a hash of -5 becomes 2147483643.
     */
    private static int codeFor(String id) {
        return (id == null ? 0 : id.hashCode()) & 0x7fffffff;
    }

    /**
     * A null ring is passed when the PendingIntent is only needed for cancelling. With a ring,
     * FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with the same code.
     */
    private static PendingIntent ringIntent(Context context, int code, JSONObject ring) {
        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.setAction(AlarmReceiver.ACTION_FIRE);
        if (ring != null) intent.putExtra("ring", ring.toString());
        return PendingIntent.getBroadcast(context, code, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * This is the show intent of AlarmClockInfo, the one opened when the upcoming alarm is tapped
     * in system UI.
     */
    private static PendingIntent showIntent(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return PendingIntent.getActivity(context, 9911, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    static void scheduleOne(Context context, AlarmManager am, JSONObject ring, long at) {
        if (ring == null) return;
        PendingIntent pi = ringIntent(context, codeFor(ring.optString("id", "")), ring);
        if (pi == null) return;
        try {
            try {
                // setAlarmClock is exact and also fires in idle modes. On Android 12 and later it
                // throws SecurityException without the exact-alarm grant, and the fallback then
                // sets an inexact alarm. Any other failure drops only this ring.
                am.setAlarmClock(new AlarmManager.AlarmClockInfo(at, showIntent(context)), pi);
            } catch (SecurityException e) {
                // Fall back to an inexact alarm when exact alarms are not allowed.
                am.set(AlarmManager.RTC_WAKEUP, at, pi);
            }
        } catch (Exception ignored) {}
    }

    /** Replace the ring's chain with a single ring a few minutes from now. */
    static void snooze(Context context, JSONObject ring, int minutes) {
        // Every ring of the chain is removed and cancelled, and a single copy of the given ring,
        // due "minutes" from now, is appended before reschedule runs. For example, with minutes 5
        // and base "abc", "at" is now + 300 000 ms and the id is "abc-sn" followed by that value.
        if (ring == null) return;
        try {
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            String baseId = ring.optString("baseId", ring.optString("id", ""));
            JSONArray rings = rings(context);
            JSONArray kept = new JSONArray();
            for (int i = 0; i < rings.length(); i++) {
                JSONObject item = rings.optJSONObject(i);
                if (item == null) continue;
                String itemBase = item.optString("baseId", item.optString("id", ""));
                // Drop and cancel every ring of this chain; keep all other rings.
                if (itemBase.equals(baseId)) {
                    if (am != null) {
                        try {
                            PendingIntent pi = ringIntent(context, codeFor(item.optString("id", "")), null);
                            if (pi != null) am.cancel(pi);
                        } catch (Exception ignored) {}
                    }
                } else {
                    kept.put(item);
                }
            }
            // A value of 0 or below becomes one minute.
            long at = System.currentTimeMillis() + Math.max(1, minutes) * 60_000L;
            JSONObject snoozedRing = new JSONObject(ring.toString());
            snoozedRing.put("at", at);
            // The "-sn" part of the id is what lets mergeSnoozes keep this ring across a later
            // sync that does not include it.
            String snoozeId = baseId + "-sn" + at;
            snoozedRing.put("id", snoozeId);
            snoozedRing.put("baseId", baseId);
            snoozedRing.put("chainIndex", 0);
            // Without a copied "wall" time, wallTime falls back to "at", so the alarm rings at "at".
            snoozedRing.remove("wall");
            kept.put(snoozedRing);
            prefs(context).edit().putString(KEY_RINGS, kept.toString()).apply();
            // reschedule also cancels every previously recorded code, including those of the
            // removed chain members.
            reschedule(context);
        } catch (Exception ignored) {}
    }

    /** Removes and cancels every ring of the chain with that id. */
    static void cancelChain(Context context, String baseId) {
        // An empty id, or no AlarmManager, leaves storage untouched.
        if (baseId == null || baseId.isEmpty()) return;
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        JSONArray rings = rings(context);
        JSONArray kept = new JSONArray();
        for (int i = 0; i < rings.length(); i++) {
            JSONObject item = rings.optJSONObject(i);
            if (item == null) continue;
            String itemBase = item.optString("baseId", item.optString("id", ""));
            // A ring matches if its baseId, or its id when it has no baseId, equals the key, or if
            // its own id does. Passing base "abc" therefore removes "abc", its chain members and
            // its "-sn" snooze ring.
            if (itemBase.equals(baseId) || item.optString("id", "").equals(baseId)) {
                try {
                    PendingIntent pi = ringIntent(context, codeFor(item.optString("id", "")), null);
                    if (pi != null) am.cancel(pi);
                } catch (Exception ignored) {}
            } else {
                kept.put(item);
            }
        }
        prefs(context).edit().putString(KEY_RINGS, kept.toString()).apply();
        cancelScheduled(context, am);
        reschedule(context);
    }

    /** Decode base64 audio into a file and return its absolute path. */
    static String saveSound(Context context, String name, String dataUrl) throws Exception {
        // Base64.DEFAULT accepts line breaks in the input. Invalid base64 throws, and that
        // exception goes to the caller, which rejects the plugin call.
        byte[] bytes = Base64.decode(dataUrl, Base64.DEFAULT);
        File dir = new File(storageContext(context).getFilesDir(), "alarm");
        if (!dir.exists()) dir.mkdirs();
        // The timestamped name makes each save write a new file; earlier files are not removed
        // here.
        File out = new File(dir, "sound-" + System.currentTimeMillis() + ".audio");
        FileOutputStream stream = new FileOutputStream(out);
        // The finally block closes the stream even when the write throws.
        try {
            stream.write(bytes);
        } finally {
            stream.close();
        }
        return out.getAbsolutePath();
    }
}

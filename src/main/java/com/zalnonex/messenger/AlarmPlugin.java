/*
 * Exposes the alarm operations to the web layer through Capacitor under the name "Alarm". The JS
 * side pushes its ring list and config, stops or snoozes the current alarm, fires a test alarm,
 * stores sound files, reads capability status and opens system settings. Storage and OS scheduling
 * go to AlarmStore, ringing to AlarmPlayerService, and the fire path to AlarmReceiver. Stop and
 * snooze here follow the same order as the receiver's notification buttons: change the stored
 * rings first, then stop playback, then remove the notification with AlarmStore.NOTIF_ID. Only
 * test without a ring and saveSound with empty or bad data reject the call.
 */
package com.zalnonex.messenger;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import org.json.JSONArray;
import org.json.JSONObject;

@CapacitorPlugin(name = "Alarm")
public class AlarmPlugin extends Plugin {

    /**
     * Channels are created as soon as the plugin loads, so notice and a test fire can post to them
     * even before the first sync.
     */
    @Override
    public void load() {
        AlarmStore.ensureChannels(getContext());
    }

    /** JS -> native: persist latest rings + config, re-schedule all OS alarms. */
    @PluginMethod
    public void sync(PluginCall call) {
        // A missing config or rings array is stored as empty JSON. A sync with no rings therefore
        // clears every stored ring except the future snooze rings that AlarmStore.mergeSnoozes
        // keeps, and then reschedules.
        JSObject config = call.getObject("config");
        JSArray rings = call.getArray("rings");
        AlarmStore.save(getContext(),
                config != null ? safeJson(config) : new JSONObject(),
                rings != null ? safeArray(rings) : new JSONArray());
        call.resolve();
    }

    /** JS -> native: stop the ringing alarm and cancel its chain. */
    @PluginMethod
    public void stop(PluginCall call) {
        // An empty id makes cancelChain return at once. Playback and the notification still stop,
        // but the stored rings and OS alarms are left as they are.
        String baseId = call.getString("id", "");
        AlarmStore.cancelChain(getContext(), baseId);
        AlarmPlayerService.stop(getContext());
        NotificationManager nm = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) nm.cancel(AlarmStore.NOTIF_ID);
        call.resolve();
    }

    /** JS -> native: snooze a ring: stop now, schedule next ring. */
    @PluginMethod
    public void snooze(PluginCall call) {
        JSObject ring = call.getObject("ring");
        // The value defaults to 5. AlarmStore.snooze raises anything below 1 to one minute, so 0
        // gives a ring 60 000 ms from now.
        int minutes = call.getInt("minutes", 5);
        if (ring != null) {
            try {
                // A failed snooze is swallowed, so the ringing alarm below is still silenced and
                // its notification removed.
                AlarmStore.snooze(getContext(), safeJson(ring), minutes);
            } catch (Exception ignored) {}
        }
        AlarmPlayerService.stop(getContext());
        NotificationManager nm = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) nm.cancel(AlarmStore.NOTIF_ID);
        call.resolve();
    }

    /** JS -> native: immediately fire a test alarm through full native path. */
    @PluginMethod
    public void test(PluginCall call) {
        JSObject ring = call.getObject("ring");
        if (ring == null) {
            call.reject("no ring");
            return;
        }
        // The ring goes out as JSON text in the "ring" extra, the same form AlarmStore.ringIntent
        // uses, so AlarmReceiver handles it exactly like a scheduled fire.
        String json = ring.toString();
        // Bypass AlarmManager but reuse the exact fire path.
        Intent intent = new Intent(getContext(), AlarmReceiver.class);
        intent.setAction(AlarmReceiver.ACTION_FIRE);
        intent.putExtra("ring", json);
        // The broadcast is asynchronous, so the call resolves before the receiver has run.
        getContext().sendBroadcast(intent);
        call.resolve();
    }

    /** JS -> native: store base64 audio as a file and return its local path. */
    @PluginMethod
    public void saveSound(PluginCall call) {
        // The name is handed to AlarmStore.saveSound, which builds the file name from the current
        // time in milliseconds.
        String name = call.getString("name", "sound");
        String dataUrl = call.getString("data", "");
        if (dataUrl == null || dataUrl.isEmpty()) {
            call.reject("empty sound");
            return;
        }
        try {
            // The data must be base64 that android.util.Base64 accepts. A decode or write failure
            // rejects the call with a fixed message.
            String path = AlarmStore.saveSound(getContext(), name, dataUrl);
            JSObject res = new JSObject();
            res.put("path", path);
            call.resolve(res);
        } catch (Exception e) {
            call.reject("could not save sound");
        }
    }

    /** JS -> native: fetch a pending alarm ring, if any. */
    @PluginMethod
    public void pending(PluginCall call) {
        // A missing pending ring is returned as an empty string rather than null, so the JS side
        // only needs to test for emptiness.
        String ring = MainActivity.takePendingAlarm();
        JSObject res = new JSObject();
        res.put("ring", ring == null ? "" : ring);
        call.resolve(res);
    }

    /** JS -> native: post a quiet info notification about a schedule change. */
    @PluginMethod
    public void notice(PluginCall call) {
        // The defaults apply only when a key is absent from the call.
        String title = call.getString("title", "Будильник перенесён");
        String text = call.getString("text", "");
        Context context = getContext();
        try {
            Intent open = new Intent(context, MainActivity.class);
            open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // The fixed request code and FLAG_UPDATE_CURRENT make every notice reuse one
            // PendingIntent that opens MainActivity.
            PendingIntent content = PendingIntent.getActivity(
                    context,
                    9930,
                    open,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
            );
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, AlarmStore.CHANNEL_INFO)
                    .setSmallIcon(R.drawable.ic_stat_corn)
                    .setContentTitle(title)
                    .setContentText(text)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                    .setAutoCancel(true)
                    .setContentIntent(content);
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // A fixed id, different from AlarmStore.NOTIF_ID, means each notice replaces the
            // previous one and never replaces the ringing alarm notification. Posting errors are
            // ignored and the call still resolves.
            if (nm != null) nm.notify(74100, builder.build());
        } catch (Exception ignored) {}
        call.resolve();
    }

    /** JS -> native: capability status for the settings UI. */
    @PluginMethod
    public void status(PluginCall call) {
        JSObject res = new JSObject();
        // The value is true before Android 12, or when no AlarmManager is available.
        res.put("exact", AlarmStore.exactAllowed(getContext()));
        NotificationManager nm = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        res.put("notifications", nm != null && nm.areNotificationsEnabled());
        // canUseFullScreenIntent exists only from API 34. On older versions "fullScreen" is left
        // out of the result instead of being set to a value.
        if (Build.VERSION.SDK_INT >= 34 && nm != null) {
            try {
                res.put("fullScreen", nm.canUseFullScreenIntent());
            } catch (Exception ignored) {}
        }
        call.resolve(res);
    }

    /** JS -> native: open the system screens needed for exact + background alarms. */
    @PluginMethod
    public void prepare(PluginCall call) {
        Context context = getContext();
        // Only one settings screen opens per call. It is the exact-alarm request while that grant
        // is missing, otherwise the battery-optimization list, so a second call after granting
        // exact alarms moves on to the battery screen.
        boolean exactIntentStarted = false;
        try {
            if (Build.VERSION.SDK_INT >= 31) {
                AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                if (am != null && !am.canScheduleExactAlarms()) {
                    Intent exact = new Intent("android.settings.REQUEST_SCHEDULE_EXACT_ALARM");
                    // The package URI points the request screen at this app's own entry.
                    exact.setData(Uri.parse("package:" + context.getPackageName()));
                    exact.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(exact);
                    exactIntentStarted = true;
                }
            }
        } catch (Exception ignored) {}
        try {
            if (!exactIntentStarted) {
                Intent battery = new Intent("android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS");
                battery.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(battery);
            }
        } catch (Exception ignored) {}
        call.resolve();
    }

    /**
     * The object is round-tripped through its text to get a plain org.json object. Unparseable
     * input becomes an empty object, so sync and snooze never fail here.
     */
    private static JSONObject safeJson(JSObject o) {
        try {
            return new JSONObject(o.toString());
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    /**
     * The array is converted the same way as safeJson: unparseable input becomes an empty array,
     * which sync then stores as "no rings".
     */
    private static JSONArray safeArray(JSArray a) {
        try {
            return new JSONArray(a.toString());
        } catch (Exception e) {
            return new JSONArray();
        }
    }
}

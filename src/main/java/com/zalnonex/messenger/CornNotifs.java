/*
 * Posts and cancels the app's system notifications: chat messages with reply and mark-read
 * actions, an ongoing incoming call, and an ongoing silent schedule summary. Each show method
 * first calls channels to make sure the Android 8+ channels exist, then builds and posts with a
 * fixed tag and an id, and each cancel method recomputes that same tag and id. Mute settings and
 * the schedule on/off switch live in the "corn_notifs" SharedPreferences. The message and call
 * paths return early for muted chats. The schedule text is assembled from the per-row values that
 * the schedule widget stores in its own SharedPreferences.
 */
package com.zalnonex.messenger;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Icon;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.Person;
import androidx.core.app.RemoteInput;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * System notifications for messages (with reply and mark-read from the notification),
 * incoming calls, and today's schedule; plus muting per chat or for everything.
 */
public final class CornNotifs {
    private CornNotifs() {}

    /**
     * SharedPreferences file holding the "muted" list, the "all" flag and "sched_on".
     */
    static final String PREFS = "corn_notifs";
    static final String CH_MSG = "ms_messages_v2";
    static final String CH_CALL = "ms_calls_v2";
    static final String CH_MEDIA = "ms_media_v2";
    /**
     * Fixed notification id that, paired with CALL_TAG, allows only one call notification at a
     * time.
     */
    static final int CALL_ID = 7310;
    static final String CALL_TAG = "ms_call";
    /**
     * RemoteInput result key under which the reply text typed in the notification is delivered to
     * the reply broadcast.
     */
    static final String REPLY_KEY = "ms_reply_text";
    static final String A_READ = "ms.notif.read";
    static final String A_REPLY = "ms.notif.reply";
    static final String A_ANSWER = "ms.notif.answer";
    static final String A_DECLINE = "ms.notif.decline";

    // ---- mute ----------------------------------------------------------------
    static void setMuted(Context ctx, String chatId, boolean all) {
        try {
            SharedPreferences sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            // Overwrites the whole stored list with this one value (null becomes ""). isMuted
            // splits it on commas, so a caller can pass "a, b" to mute two chats.
            sp.edit().putString("muted", chatId == null ? "" : chatId).putBoolean("all", all).apply();
        } catch (Exception ignored) {}
    }

    /**
     * The "all" flag mutes everything, including an empty chat id. Otherwise a null or empty chat
     * id is never muted. Each comma-separated entry is trimmed before comparing, so with "a, b"
     * stored, chat "b" matches. Any exception counts as not muted.
     */
    static boolean isMuted(Context ctx, String chatId) {
        try {
            SharedPreferences sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            if (sp.getBoolean("all", false)) return true;
            String muted = sp.getString("muted", "");
            if (muted == null || muted.isEmpty() || chatId == null || chatId.isEmpty()) return false;
            for (String id : muted.split(",")) if (id.trim().equals(chatId)) return true;
        } catch (Exception ignored) {}
        return false;
    }

    static int hash(String s) {
        // String.valueOf turns null into "null", so a null id still hashes the same way every
        // time. Callers reduce the result again with a band width and add a base to form ids and
        // request codes.
        return Math.abs(String.valueOf(s).hashCode()) % 100000;
    }

    /**
     * FLAG_MUTABLE exists only from API 31, where each PendingIntent has to declare mutable or
     * immutable, so below 31 a mutable intent carries just FLAG_UPDATE_CURRENT.
     */
    static int piFlags(boolean mutable) {
        int f = mutable ? PendingIntent.FLAG_UPDATE_CURRENT
                : PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        if (Build.VERSION.SDK_INT >= 31 && mutable) f |= PendingIntent.FLAG_MUTABLE;
        return f;
    }

    // ---- channels ------------------------------------------------------------
    static void channels(Context ctx) {
        // Called on every show. Creating a channel whose id already exists does not reset the
        // sound or vibration the user or an earlier call gave it, so changing those settings needs
        // a new channel id.
        if (Build.VERSION.SDK_INT < 26) return;
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;
        AudioAttributes aa = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .build();

        NotificationChannel msg = new NotificationChannel(
                CH_MSG, "Сообщения", NotificationManager.IMPORTANCE_HIGH);
        msg.setDescription("Новые сообщения CornGram");
        msg.enableVibration(true);
        // No initial delay, a 70 ms buzz, a 60 ms pause and another 70 ms buzz.
        msg.setVibrationPattern(new long[]{0, 70, 60, 70});
        msg.setShowBadge(true);
        try { msg.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), aa); } catch (Exception ignored) {}
        nm.createNotificationChannel(msg);

        NotificationChannel call = new NotificationChannel(
                CH_CALL, "Звонки", NotificationManager.IMPORTANCE_HIGH);
        call.setDescription("Входящие звонки CornGram");
        call.enableVibration(true);
        // Three 600 ms buzzes separated by 400 ms pauses, starting at once.
        call.setVibrationPattern(new long[]{0, 600, 400, 600, 400, 600});
        call.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        try { call.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE), aa); } catch (Exception ignored) {}
        nm.createNotificationChannel(call);

        NotificationChannel media = new NotificationChannel(
                CH_MEDIA, "Плеер", NotificationManager.IMPORTANCE_LOW);
        media.setDescription("Управление музыкой");
        media.setShowBadge(false);
        // A null sound makes the player channel silent.
        media.setSound(null, null);
        nm.createNotificationChannel(media);

        // Silent channel for the ongoing schedule notification, also shown on the lock screen.
        NotificationChannel sched = new NotificationChannel(
                CH_SCHED, "Расписание", NotificationManager.IMPORTANCE_LOW);
        // CH_SCHED is declared further down the class. Static fields can be referenced from a
        // method body regardless of where they are declared.
        sched.setDescription("Расписание на сегодня в шторке");
        sched.setShowBadge(false);
        sched.setSound(null, null);
        sched.enableVibration(false);
        sched.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        nm.createNotificationChannel(sched);
    }

    // ---- Intents ------------------------------------------------------------
    private static PendingIntent openApp(Context ctx, String chatId) {
        Intent i = new Intent(ctx, MainActivity.class);
        // SINGLE_TOP with CLEAR_TOP brings an existing MainActivity to the front and delivers the
        // intent to it rather than stacking a new instance. NEW_TASK allows starting from a
        // context outside an activity.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (chatId != null && !chatId.isEmpty()) {
            i.putExtra("msAction", "open_chat");
            i.putExtra("msChat", chatId);
            i.setData(Uri.parse("chat:" + chatId));
        }
        // Extras don't count in Intent equality, so the request code (70000 plus a value from the
        // chat id) and the chat's data URI keep each chat's PendingIntent separate.
        // FLAG_UPDATE_CURRENT refreshes the extras of a matching one. Without a chat id, the
        // activity opens with no action extra.
        return PendingIntent.getActivity(ctx, 70000 + hash("open:" + chatId) % 1000, i, piFlags(false));
    }

    // ---- messages -----------------------------------------------------------
    static void showMessage(Context ctx, String chatId, String title, String body) {
        // Muted chats return before the channels are created or anything is posted.
        if (isMuted(ctx, chatId)) return;
        channels(ctx);
        String tag = "chat:" + chatId;
        // The tag keeps chats apart and the id falls in 7400 plus a value below 400. cancelMessage
        // recomputes both the same way, so the two formulas must change together.
        int id = 7400 + hash(tag) % 400;

        // A missing title falls back to "CornGram", and a null body becomes empty.
        if (title == null || title.isEmpty()) title = "CornGram";
        if (body == null) body = "";

        // Marks as read through the background receiver.
        Intent readIntent = new Intent(ctx, NotifActionReceiver.class)
                .setAction(A_READ)
                .setData(Uri.parse(tag))
                .putExtra("chatId", chatId);
        // Distinct request-code bases keep the read and reply PendingIntents apart from each other
        // and from openApp. The chat's data URI keeps two chats apart when their codes collide.
        PendingIntent readPi = PendingIntent.getBroadcast(ctx, 76000 + hash(tag) % 500, readIntent, piFlags(false));

        // Replies straight from the notification; mutable so that RemoteInput can fill in the text.
        Intent replyIntent = new Intent(ctx, NotifActionReceiver.class)
                .setAction(A_REPLY)
                .setData(Uri.parse(tag))
                .putExtra("chatId", chatId);
        // Must be mutable, because the system writes the typed RemoteInput text into this intent
        // when it fires.
        PendingIntent replyPi = PendingIntent.getBroadcast(ctx, 77000 + hash(tag) % 500, replyIntent, piFlags(true));
        RemoteInput remoteInput = new RemoteInput.Builder(REPLY_KEY).setLabel("Ответить…").build();
        NotificationCompat.Action replyAction = new NotificationCompat.Action.Builder(
                R.drawable.ic_stat_reply, "Ответить", replyPi)
                .addRemoteInput(remoteInput)
                .setAllowGeneratedReplies(true)
                .build();
        NotificationCompat.Action readAction = new NotificationCompat.Action.Builder(
                R.drawable.ic_stat_done, "Прочитать", readPi)
                .build();

        // Each call builds a fresh style holding only the newest message, sent by a person named
        // after the title. Posting with the same tag and id therefore replaces the earlier text
        // rather than adding to it.
        Person me = new Person.Builder().setName("Вы").build();
        Person other = new Person.Builder().setName(title).build();
        NotificationCompat.MessagingStyle style = new NotificationCompat.MessagingStyle(me)
                .setConversationTitle(title)
                .addMessage(body, System.currentTimeMillis(), other);

        NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, CH_MSG)
                .setSmallIcon(R.drawable.ic_stat_corn)
                .setStyle(style)
                .setContentTitle(title)
                .setContentText(body)
                .setContentIntent(openApp(ctx, chatId))
                .setAutoCancel(true)
                .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setGroup("ms_messages")
                .addAction(replyAction)
                .addAction(readAction);

        try {
            // A SecurityException is dropped, so no notification appears.
            NotificationManagerCompat.from(ctx).notify(tag, id, b.build());
        } catch (SecurityException ignored) {
            // The POST_NOTIFICATIONS permission is missing.
        }
    }

    static void cancelMessage(Context ctx, String chatId) {
        try {
            NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            // Must match the tag and id that showMessage posts with, or the notification stays.
            if (nm != null) nm.cancel("chat:" + chatId, 7400 + hash("chat:" + chatId) % 400);
        } catch (Exception ignored) {}
    }

    // ---- calls --------------------------------------------------------------
    static void showCall(Context ctx, String chatId, String callerName, boolean video) {
        // Mute applies to calls too, so a muted chat gets no ringing notification at all.
        if (isMuted(ctx, chatId)) return;
        channels(ctx);
        String who = (callerName == null || callerName.isEmpty()) ? "CornGram" : callerName;

        PendingIntent openPi = openApp(ctx, chatId);
        Intent ansIntent = new Intent(ctx, NotifActionReceiver.class)
                .setAction(A_ANSWER).putExtra("chatId", chatId);
        Intent decIntent = new Intent(ctx, NotifActionReceiver.class)
                .setAction(A_DECLINE).putExtra("chatId", chatId);
        // Fixed request codes and no data URI mean every call shares one answer and one decline
        // PendingIntent. FLAG_UPDATE_CURRENT swaps in the latest chatId extra.
        PendingIntent ansPi = PendingIntent.getBroadcast(ctx, 78001, ansIntent, piFlags(false));
        PendingIntent decPi = PendingIntent.getBroadcast(ctx, 78002, decIntent, piFlags(false));

        // Uses the platform builder. The channel constructor exists only from API 26, and older
        // versions take sound and vibration from the builder instead.
        Notification.Builder b = Build.VERSION.SDK_INT >= 26
                ? new Notification.Builder(ctx, CH_CALL)
                : new Notification.Builder(ctx);
        b.setSmallIcon(R.drawable.ic_stat_call)
                .setContentTitle(video ? "Видеозвонок" : "Входящий звонок")
                .setContentText(who)
                .setContentIntent(openPi)
                .setCategory(Notification.CATEGORY_CALL)
                .setOngoing(true)
                .setAutoCancel(false)
                .setShowWhen(false)
                .setVisibility(Notification.VISIBILITY_PUBLIC);
        // The call notification removes itself after 45000 ms, that is 45 seconds, if it is not
        // answered or cancelled.
        if (Build.VERSION.SDK_INT >= 26) b.setTimeoutAfter(45000);
        // The full-screen intent opens the app straight over the lock screen. Any exception it
        // throws is ignored and the notification is posted without it.
        try { b.setFullScreenIntent(openPi, true); } catch (Exception ignored) {}

        // CallStyle exists from API 31, and forIncomingCall takes the decline intent before the
        // answer intent. Older versions get two plain actions in the same decline-then-answer
        // order.
        if (Build.VERSION.SDK_INT >= 31) {
            Notification.CallStyle cs = Notification.CallStyle.forIncomingCall(
                    new android.app.Person.Builder().setName(who).setImportant(true).build(),
                    decPi, ansPi).setIsVideo(video);
            b.setStyle(cs);
        } else {
            b.addAction(new Notification.Action.Builder(
                    Icon.createWithResource(ctx, R.drawable.ic_stat_end), "Отклонить", decPi).build());
            b.addAction(new Notification.Action.Builder(
                    Icon.createWithResource(ctx, R.drawable.ic_stat_call), "Ответить", ansPi).build());
        }

        try {
            NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            // The fixed tag and id mean a new call replaces any current call notification, and
            // cancelCall removes it.
            if (nm != null) nm.notify(CALL_TAG, CALL_ID, b.build());
        } catch (Exception ignored) {}
    }

    static void cancelCall(Context ctx) {
        try {
            NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) nm.cancel(CALL_TAG, CALL_ID);
        } catch (Exception ignored) {}
    }

    // ---- schedule -----------------------------------------------------------
    // Ongoing, silent notification with today's schedule in BigTextStyle.
    static void showSchedule(Context ctx, String title, String text, String big) {
        // This method checks neither mute nor the sched_on switch. showScheduleFromWidget does the
        // sched_on check before calling it.
        channels(ctx);
        if (title == null || title.isEmpty()) title = "Расписание";
        if (text == null) text = "";
        // The expanded text falls back to the short text when none is given.
        if (big == null || big.isEmpty()) big = text;

        NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, CH_SCHED)
                .setSmallIcon(R.drawable.ic_stat_corn)
                .setContentTitle(title)
                .setContentText(text)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(big))
                .setContentIntent(openApp(ctx, null))
                .setOngoing(true)
                .setAutoCancel(false)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .setCategory(NotificationCompat.CATEGORY_STATUS)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        // Wrapped in try, so a failure here still lets the notification post, relying on the
        // silent channel and setOnlyAlertOnce.
        try { b.setSilent(true); } catch (Exception ignored) {}
        try {
            NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) nm.notify(SCHED_TAG, SCHED_ID, b.build());
        } catch (Exception ignored) {}
    }

    static void cancelSchedule(Context ctx) {
        try {
            NotificationManager nm = (NotificationManager) ctx.getSystemService(
                    Context.NOTIFICATION_SERVICE);
            if (nm != null) nm.cancel(SCHED_TAG, SCHED_ID);
        } catch (Exception ignored) {}
    }

    static final String SCHED_TAG = "ms_schedule";
    static final int SCHED_ID = 7350;
    static final String CH_SCHED = "ms_schedule_v1";

    /**
     * Stores the switch that showScheduleFromWidget reads through scheduleEnabled. Any failure to
     * read it counts as off.
     */
    static void setScheduleOn(Context ctx, boolean on) {
        try {
            ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean("sched_on", on).apply();
        } catch (Exception ignored) {}
    }

    static boolean scheduleEnabled(Context ctx) {
        try {
            return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean("sched_on", false);
        } catch (Exception e) {
            return false;
        }
    }

    // Builds the schedule notification from the widget data in SharedPreferences "ms_widget".
    static void showScheduleFromWidget(Context ctx) {
        // Does nothing unless the schedule switch is on, so turning it off stops new posts but
        // leaves a posted notification until cancelSchedule.
        if (!scheduleEnabled(ctx)) return;

        String text = "Нет данных на сегодня";
        String big = "Открой CornGram, чтобы обновить расписание";
        String group = "";

        try {
            SharedPreferences sp = ctx.getSharedPreferences(ScheduleWidget.PREFS, Context.MODE_PRIVATE);
            group = sp.getString("group", "");
            // Today's key uses the device's default time zone. Rows and changes are used only when
            // it equals the stored "dateKey", otherwise the data counts as stale.
            String dateKey = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
            String savedKey = sp.getString("dateKey", "");
            boolean sameDay = dateKey.equals(savedKey);
            // A negative rowCount is clamped to 0, and stale data always yields 0 rows.
            int rows = sameDay ? Math.max(0, sp.getInt("rowCount", 0)) : 0;
            String date = sp.getString("date", "");
            String changes = sameDay ? sp.getString("changes", "") : "";
            // Minutes since midnight, for example 14:05 gives 14 × 60 + 5 = 845.
            int nowMin = Calendar.getInstance().get(Calendar.HOUR_OF_DAY) * 60
                    + Calendar.getInstance().get(Calendar.MINUTE);

            StringBuilder sb = new StringBuilder();
            sb.append(date != null && !date.isEmpty() ? date : (sameDay ? "Сегодня" : "Нет данных на сегодня"));
            int current = -1, next = -1;
            // Every row is listed in the expanded text as "n. t s", for example n "2", t "10:10",
            // s "Room 5" gives "2. 10:10 Room 5". Rows without a start time are still listed but
            // never become current or next.
            for (int i = 0; i < rows; i++) {
                String n = sp.getString("row" + i + "_n", "");
                String t = sp.getString("row" + i + "_t", "");
                String s = sp.getString("row" + i + "_s", "");
                sb.append('\n')
                        .append(n.isEmpty() ? "" : n + ". ")
                        .append(t).append(s.isEmpty() ? "" : " " + s);
                int minStart = sp.getInt("row" + i + "_start", -1);
                int minEnd = sp.getInt("row" + i + "_end", -1);
                if (minStart < 0) continue;
                // A row starting at 830 with no end counts as running until 920.
                if (minEnd < 0) minEnd = minStart + 90; // unknown end: assume 90 minutes
                // With now at 845, a row spanning 830 to 920 is current. If rows overlap, the
                // later matching row wins because current is overwritten. Next keeps only the
                // first row that starts after now.
                if (nowMin >= minStart && nowMin < minEnd) current = i;
                else if (nowMin < minStart && next < 0) next = i;
            }

            String line;
            // Stale data replaces the expanded text entirely with the prompt to open the app,
            // discarding the row list built above.
            if (!sameDay) {
                line = "Нет данных на сегодня";
                big = "Открой CornGram, чтобы обновить расписание";
            } else if (rows == 0) {
                line = "На сегодня пар нет";
                big = sb.toString();
            } else {
                // A running row is preferred over the next one.
                int target = current >= 0 ? current : next;
                if (target >= 0) {
                    String s = sp.getString("row" + target + "_s", "");
                    String t = sp.getString("row" + target + "_t", "");
                    // Only the sub line's text before the first " · " goes into the short line.
                    String firstSub = s.split(" · ")[0];
                    line = (current >= 0 ? "Сейчас" : "Далее") + (firstSub.isEmpty() ? "" : " " + firstSub + ":") + " " + t;
                } else {
                    // Reached when no row is running or upcoming, including when no row has a
                    // start time.
                    line = "Пары на сегодня закончились";
                }
                big = sb.toString();
            }
            // Changes are appended after a blank line and are always empty for stale data.
            if (changes != null && !changes.trim().isEmpty()) {
                big = big + "\n\n" + changes;
            }
            // Set only when nothing above throws. On an exception the default "no data" short and
            // expanded texts are used.
            text = line;
        } catch (Exception ignored) {
        }

        // group is read before anything else, so it still appears in the title if later steps
        // throw.
        String title = "Расписание" + (group.isEmpty() ? "" : " · " + group);
        // The title becomes, for example, "Расписание · <group>" when a group is stored.
        showSchedule(ctx, title, text, big);
    }
}

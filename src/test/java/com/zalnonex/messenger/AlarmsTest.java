/*
 * Exercises the Alarm plugin through page calls and AlarmReceiver through broadcasts and
 * notification buttons. Each step checks three things: the rings AlarmStore keeps, the alarm
 * clocks AlarmManager holds, and the actions AlarmPlayerService was started with. ids, alarmClocks
 * and playerActions turn that state into strings and sorted lists, so a whole state can be
 * compared in one assert. Ring times are offsets in minutes from one now, taken per test instance.
 */
package com.zalnonex.messenger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.util.Base64;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/** The Alarm plugin and AlarmReceiver, started as the page and Android start them. */
@RunWith(RobolectricTestRunner.class)
public class AlarmsTest {
    /**
     * One minute in milliseconds.
     */
    static final long MIN = 60_000L;
    private final Application app = RuntimeEnvironment.getApplication();
    private final AlarmManager am = app.getSystemService(AlarmManager.class);
    /**
     * Read once when the test instance is built, so every "at" value can be checked exactly as now
     * plus a whole number of minutes.
     */
    private final long now = System.currentTimeMillis();

    /**
     * Every scheduled alarm must carry AlarmClockInfo, so it is an alarm clock; trigger times are
     * sorted ascending, so the order in which they were scheduled doesn't matter.
     */
    private List<Long> alarmClocks() {
        List<Long> at = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(am).getScheduledAlarms()) {
            assertNotNull(a.getAlarmClockInfo());
            at.add(a.getTriggerAtMs());
        }
        at.sort(null);
        return at;
    }

    private String ids() {
        JSONArray rings = AlarmStore.rings(app);
        StringBuilder sb = new StringBuilder();
        // Snooze ids carry a number after "-sn" that differs from run to run; the regex drops it,
        // so "m-sn1" reads "m-sn". Ids appear in stored order, joined by spaces.
        for (int i = 0; i < rings.length(); i++) sb.append(rings.optJSONObject(i).optString("id").replaceAll("-sn\\d+", "-sn")).append(' ');
        return sb.toString().trim();
    }

    /**
     * Builds a ring's JSON; baseId ties the rings of one chain together, and stop and snooze act
     * on that chain.
     */
    private String ring(String id, String base, long at) {
        return "{\"id\":\"" + id + "\",\"baseId\":\"" + base + "\",\"at\":" + at + "}";
    }

    /** The actions AlarmPlayerService was started with since the last call. */
    private List<String> playerActions() {
        List<String> out = new ArrayList<>();
        // Drains every queued started-service intent, not only the player's, so the next call sees
        // only starts made after this one.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (i.getComponent().getClassName().endsWith("AlarmPlayerService")) out.add(i.getAction());
        }
        return out;
    }

    @Test
    public void syncStoresRingsSchedulesFutureOnesKeepsSnoozesAndReschedulesAfterBoot() throws Exception {
        // Exact alarms are allowed, so scheduling goes through AlarmManager's alarm clocks.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        Page page = Page.start();
        // Stores a snooze ring at now + 10 min before sync, to show that sync keeps snoozes it was
        // not given.
        AlarmStore.prefs(app).edit().putString("rings", "[" + ring("m-sn1", "m", now + 10 * MIN) + "]").commit();
        String tomorrow = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(now + 24 * 60 * MIN);
        // m1 is already in the past and m2 is 60 min ahead; w1's at of 1 is ignored because its
        // wall time and date point to 07:05 tomorrow.
        page.ok("Alarm", "sync", "{\"config\":{\"on\":true},\"rings\":[" + ring("m1", "m", now - MIN) + ","
                + ring("m2", "m", now + 60 * MIN) + ",{\"id\":\"w1\",\"at\":1,\"wall\":\"07:05\",\"wallDate\":\"" + tomorrow + "\"}]}");
        // The synced rings are stored in their given order, with the kept snooze after them, and
        // m1 is kept even though it is past.
        assertEquals("m1 m2 w1 m-sn", ids());
        assertEquals("{\"on\":true}", AlarmStore.config(app).toString());
        long wall = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).parse(tomorrow + " 07:05").getTime();
        // The snooze, m2 and w1's local 07:05 tomorrow are scheduled; m1 is not, because its time
        // has passed.
        List<Long> expected = List.of(now + 10 * MIN, now + 60 * MIN, wall);
        assertEquals(expected, alarmClocks());

        // After a reboot the system has no alarms; the boot broadcast schedules them again.
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(am).getScheduledAlarms()) am.cancel(a.operation);
        // The boot broadcast schedules the same three alarm clocks again from the stored rings.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Page.idle();
        assertEquals(expected, alarmClocks());
        // An empty sync drops every synced ring but leaves the snooze.
        page.ok("Alarm", "sync", "{}");
        assertEquals("m-sn", ids());
        // A ring without an id is cancelled under the code it was scheduled with.
        page.ok("Alarm", "sync", "{\"rings\":[{\"at\":" + (now + 30 * MIN) + "}]}");
        assertEquals(List.of(now + 10 * MIN, now + 30 * MIN), alarmClocks());
        page.ok("Alarm", "sync", "{}");
        assertEquals(List.of(now + 10 * MIN), alarmClocks());
        page.close();
    }

    @Test
    public void testRingReachesPageOrWaitsAndRingsWithFullScreenNotification() throws Exception {
        // Page.start leaves the page without its Notif.ready handshake.
        Page page = Page.start();
        // The text template fills {lesson} and {time} from lessonTitle and lessonTime, and snooze
        // gives the minutes shown on the snooze button.
        page.ok("Alarm", "test", "{\"ring\":{\"id\":\"t1\",\"title\":\"Подъём\",\"text\":\"{lesson} в {time} ({group})\","
                + "\"lessonTitle\":\"Физика\",\"lessonTime\":\"08:30\",\"snooze\":7}}");
        Page.idle();
        // The page is not ready, so no msAlarm event goes out and the ring waits to be fetched.
        assertTrue(Page.events("msAlarm").isEmpty());
        // pending hands over the waiting ring once, and an empty string after that.
        assertEquals("t1", new JSONObject(page.ok("Alarm", "pending", "{}").getString("ring")).getString("id"));
        assertEquals("", page.ok("Alarm", "pending", "{}").getString("ring"));
        assertEquals(List.of(AlarmPlayerService.ACTION_START), playerActions());
        Notification n = NotificationsTest.nm().getNotification(AlarmStore.NOTIF_ID);
        assertEquals("Подъём", n.extras.getString(Notification.EXTRA_TITLE));
        // {group} has no value in the ring, so it becomes empty and leaves "()".
        assertEquals("Физика в 08:30 ()", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertNotNull(n.fullScreenIntent);
        // FLAG_INSISTENT makes the notification's sound repeat until it is dealt with.
        assertTrue((n.flags & Notification.FLAG_INSISTENT) != 0);
        // Button 0 stops the ring and button 1 snoozes it for 7 minutes.
        assertEquals("Отключить", n.actions[0].title.toString());
        assertEquals("Отложить на 7 мин", n.actions[1].title.toString());

        // Once the page is ready, a test ring goes straight to it as msAlarm with the ring JSON
        // unchanged.
        page.ok("Notif", "ready", "{}");
        page.ok("Alarm", "test", "{\"ring\":{\"id\":\"t2\",\"snooze\":0}}");
        assertEquals(List.of("{\"id\":\"t2\",\"snooze\":0}"), Page.events("msAlarm"));
        // With snooze 0 only the stop button is left.
        assertEquals(1, NotificationsTest.nm().getNotification(AlarmStore.NOTIF_ID).actions.length);
        // A test call with no ring fails.
        assertFalse(page.call("Alarm", "test", "{}").optBoolean("success"));
        page.close();
    }

    @Test
    public void stopAndSnoozeReplaceTheChainFromPluginAndButtons() throws Exception {
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        Page page = Page.ready();
        page.ok("Alarm", "sync", "{\"rings\":[" + ring("a1", "a", now + 60 * MIN) + "," + ring("a2", "a", now + 70 * MIN) + ","
                + ring("b1", "b", now + 80 * MIN) + "," + ring("c1", "c", now + 90 * MIN) + "]}");
        // stop takes a baseId: a1 and a2 leave the store and AlarmManager, and the player gets
        // ACTION_STOP.
        page.ok("Alarm", "stop", "{\"id\":\"a\"}");
        assertEquals("b1 c1", ids());
        assertEquals(List.of(now + 80 * MIN, now + 90 * MIN), alarmClocks());
        assertEquals(List.of(AlarmPlayerService.ACTION_STOP), playerActions());

        // Snooze replaces b1 with a b-sn ring at the end of the list; the 9–11 minute window
        // leaves room for time passing since now.
        page.ok("Alarm", "snooze", "{\"ring\":" + ring("b1", "b", now + 80 * MIN) + ",\"minutes\":10}");
        assertEquals("c1 b-sn", ids());
        long snoozed = AlarmStore.rings(app).getJSONObject(1).getLong("at");
        assertTrue(snoozed > now + 9 * MIN && snoozed < now + 11 * MIN);
        // At about now + 10 min, the snoozed ring is the earliest alarm.
        assertEquals(List.of(snoozed), alarmClocks().subList(0, 1));
        assertEquals(List.of(AlarmPlayerService.ACTION_STOP), playerActions());

        // The ringing notification's buttons: snooze, then stop the snoozed ring.
        page.ok("Alarm", "test", "{\"ring\":" + ring("c1", "c", now + 90 * MIN) + "}");
        NotificationsTest.nm().getNotification(AlarmStore.NOTIF_ID).actions[1].actionIntent.send();
        Page.idle();
        assertEquals("b-sn c-sn", ids());
        assertNull(NotificationsTest.nm().getNotification(AlarmStore.NOTIF_ID));
        JSONObject cSnoozed = AlarmStore.rings(app).getJSONObject(1);
        // The snoozed c ring is rung again and stopped with button 0, which leaves only b-sn.
        page.ok("Alarm", "test", "{\"ring\":" + cSnoozed + "}");
        NotificationsTest.nm().getNotification(AlarmStore.NOTIF_ID).actions[0].actionIntent.send();
        Page.idle();
        assertEquals("b-sn", ids());
        // Each rung test started the player and each button press stopped it.
        assertEquals(List.of(AlarmPlayerService.ACTION_START, AlarmPlayerService.ACTION_STOP,
                AlarmPlayerService.ACTION_START, AlarmPlayerService.ACTION_STOP), playerActions());
        assertNull(NotificationsTest.nm().getNotification(AlarmStore.NOTIF_ID));
        page.close();
    }

    @Test
    public void saveSoundNoticeStatusAndPrepare() throws Exception {
        Page page = Page.ready();
        // A few bytes, base64-encoded for the call; the saved file must hold them unchanged.
        byte[] sound = {82, 73, 70, 70, 1, 2, 3};
        String path = page.ok("Alarm", "saveSound", "{\"name\":\"bell\",\"data\":\"" + Base64.encodeToString(sound, Base64.NO_WRAP) + "\"}").getString("path");
        assertArrayEquals(sound, Files.readAllBytes(Paths.get(path)));
        // Empty data fails.
        assertFalse(page.call("Alarm", "saveSound", "{\"data\":\"\"}").optBoolean("success"));

        page.ok("Alarm", "notice", "{\"title\":\"Будильник перенесён\",\"text\":\"Теперь в 07:10\"}");
        // notice posts under id 74100 on the info channel.
        Notification n = NotificationsTest.nm().getNotification(74100);
        assertEquals(AlarmStore.CHANNEL_INFO, n.getChannelId());
        assertEquals("Теперь в 07:10", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // With exact alarms refused, status says so and prepare opens the exact-alarm request
        // screen for this package.
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        JSONObject status = page.ok("Alarm", "status", "{}");
        assertFalse(status.getBoolean("exact"));
        assertTrue(status.getBoolean("notifications"));
        assertTrue(status.has("fullScreen"));
        page.ok("Alarm", "prepare", "{}");
        Intent exact = shadowOf(app).getNextStartedActivity();
        assertEquals("android.settings.REQUEST_SCHEDULE_EXACT_ALARM", exact.getAction());
        assertEquals("package:com.zalnonex.messenger", exact.getDataString());

        // With exact alarms allowed, prepare goes on to the battery optimization settings.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        assertTrue(page.ok("Alarm", "status", "{}").getBoolean("exact"));
        page.ok("Alarm", "prepare", "{}");
        assertEquals("android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS", shadowOf(app).getNextStartedActivity().getAction());
        page.close();
    }
}

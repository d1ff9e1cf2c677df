/*
 * Exercises ScheduleWidget and ScheduleWidgetService against the rows the Widget plugin stores in
 * ScheduleWidget.PREFS. Before each test the default time zone is shifted so that it is about noon
 * there, and only then is a ready page started. Rows are given start and end minutes relative to
 * now, so their statuses follow the real clock. Views are read back through Robolectric's
 * AppWidgetManager shadow, and a widget placed after setSchedule draws from the stored prefs.
 * Tests also edit those prefs directly to make time pass. The refresh test fetches the timetable
 * from a Stub serving the working folder.
 */
package com.zalnonex.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The home-screen schedule widget, its rows and its self-refresh from the schedule service. */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences(ScheduleWidget.PREFS, 0);
    /**
     * Holds the default zone from before the shift; restore puts it back.
     */
    private TimeZone zone;
    private String today;
    /**
     * Minutes since midnight in the shifted zone.
     */
    private int now;
    private Page page;

    /** A zone where it is about noon now, so that lessons around now fall within today. */
    @Before
    public void start() {
        zone = TimeZone.getDefault();
        // At 15:xx UTC the offset is -3, giving GMT-3, where it is 12:xx. At 01:xx UTC it is +11.
        // Every hour maps into -11..+12.
        int offset = 12 - LocalTime.now(ZoneOffset.UTC).getHour();
        TimeZone.setDefault(TimeZone.getTimeZone("GMT" + (offset < 0 ? "-" : "+") + Math.abs(offset)));
        // This formats in the new default zone, so today is the shifted zone's date.
        today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        Calendar c = Calendar.getInstance();
        now = c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
        // The page starts after the shift, so the app sees the same zone as the test.
        page = Page.ready();
    }

    @After
    public void restore() {
        // The page closes before the zone is restored, so the app never runs in a mixed zone.
        page.close();
        TimeZone.setDefault(zone);
    }

    private int place() {
        return shadowOf(AppWidgetManager.getInstance(app)).createWidget(ScheduleWidget.class, R.layout.widget_schedule);
    }

    private String text(int widget, int view) {
        TextView v = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widget).findViewById(view);
        // Any view that is not VISIBLE reads as "(gone)", so hidden and invisible look the same.
        return v.getVisibility() == View.VISIBLE ? v.getText().toString() : "(gone)";
    }

    private String row(String n, String t, String s, int start, int end) {
        // Builds one row with the keys n, t, s and start and end minutes. The tests pass -1 for
        // both when a row has no time span.
        return "{\"n\":\"" + n + "\",\"t\":\"" + t + "\",\"s\":\"" + s + "\",\"start\":" + start + ",\"end\":" + end + "}";
    }

    @Test
    public void setScheduleStoresRowsRedrawsWidgetsAndRefreshesNotification() {
        int widget = place();
        // Turns the schedule notification on with old text, so that setSchedule has a notification
        // to refresh.
        page.ok("Notif", "schedule", "{\"enabled\":true,\"text\":\"старое\"}");
        StringBuilder rows = new StringBuilder(row("1", "Физика", "каб. 105", -1, -1));
        // This makes 41 rows in all, but only 40 are kept: rowCount is 40 and the last stored
        // title is "Пара 40".
        for (int i = 2; i <= 41; i++) rows.append(',').append(row("" + i, "Пара " + i, "", -1, -1));
        assertTrue(page.ok("Widget", "setSchedule", "{\"group\":\"ИСП-21-1\",\"groupId\":\"4101\",\"date\":\"Сегодня\",\"dateKey\":\""
                + today + "\",\"changes\":\"Замена: 3 пара\",\"rows\":[" + rows + "]}").optBoolean("ok"));
        assertEquals(40, prefs.getInt("rowCount", 0));
        assertEquals("Пара 40", prefs.getString("row39_t", ""));
        assertEquals("ИСП-21-1", text(widget, R.id.widget_group));
        assertEquals("Сегодня", text(widget, R.id.widget_date));
        assertEquals("Замена: 3 пара", text(widget, R.id.widget_changes));
        // The notification is looked up under the tag and id CornNotifs uses for the schedule.
        Notification n = NotificationsTest.nm().getNotification(CornNotifs.SCHED_TAG, CornNotifs.SCHED_ID);
        assertEquals("Расписание · ИСП-21-1", n.extras.getString(Notification.EXTRA_TITLE));
        assertTrue(n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString().endsWith("Замена: 3 пара"));
    }

    @Test
    public void widgetShowsStatusRowsWithMarksEmptyTextsAndRedrawsOnTick() {
        // The first lesson runs from now-30 to now+60: 30 of 90 minutes have passed, which gives
        // 33% and "1 ч 0 мин" left. The second lesson starts 10 minutes after the first ends.
        page.ok("Widget", "setSchedule", "{\"group\":\"ИСП-21-1\",\"groupId\":\"4101\",\"date\":\"Сегодня\",\"dateKey\":\"" + today + "\",\"rows\":["
                + row("1", "Физика", "08:30", now - 30, now + 60) + "," + row("2", "Химия", "", now + 70, now + 160) + ","
                + row("3", "Практика", "", -1, -1) + "]}");
        int widget = place();
        assertEquals("Сейчас · 33% · осталось 1 ч 0 мин", text(widget, R.id.widget_status));
        ProgressBar prog = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widget).findViewById(R.id.widget_prog);
        assertEquals(33, prog.getProgress());
        // With rows present the empty text is hidden, and changes is hidden because none were
        // sent.
        assertEquals("(gone)", text(widget, R.id.widget_empty));
        assertEquals("(gone)", text(widget, R.id.widget_changes));

        // The factory is built for this widget's id, as the widget's list would ask for it.
        RemoteViewsService.RemoteViewsFactory rows = Robolectric.buildService(ScheduleWidgetService.class).create().get()
                .onGetViewFactory(new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widget));
        assertEquals(3, rows.getCount());
        // The current row keeps its subtitle and adds "• сейчас", the next row adds "• далее", and
        // a row without times gets no mark. Each state has its own title color.
        String[] marks = {"08:30  • сейчас", "  • далее", ""};
        int[] colors = {Color.parseColor("#7ee2a8"), Color.parseColor("#9ecbff"), Color.parseColor("#e8ecf4")};
        for (int i = 0; i < 3; i++) {
            View v = rows.getViewAt(i).apply(app, new FrameLayout(app));
            assertEquals(marks[i], ((TextView) v.findViewById(R.id.widget_item_sub)).getText().toString());
            assertEquals(colors[i], ((TextView) v.findViewById(R.id.widget_item_title)).getCurrentTextColor());
        }

        // The minute tick: the lessons are over now.
        prefs.edit().putInt("row0_end", now).putInt("row1_start", now - 20).putInt("row1_end", now).commit();
        // The tick redraws from the prefs just edited, in which both lessons end at now.
        app.sendBroadcast(new Intent(app, ScheduleWidget.class).setAction(ScheduleWidget.TICK));
        Page.idle();
        assertEquals("Пары на сегодня закончились", text(widget, R.id.widget_status));
        // After the tick, the next scheduled alarm fires a broadcast.
        assertTrue(shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm().operation.isBroadcast());

        // Empty rows with an empty text show that text in place of the status.
        page.ok("Widget", "setSchedule", "{\"group\":\"ИСП-21-1\",\"dateKey\":\"" + today + "\",\"empty\":\"Выходной\",\"rows\":[]}");
        assertEquals("Выходной", text(widget, R.id.widget_empty));
        assertEquals("(gone)", text(widget, R.id.widget_status));
        // A dateKey for another day shows the refreshing message instead of rows.
        page.ok("Widget", "setSchedule", "{\"group\":\"ИСП-21-1\",\"dateKey\":\"2000-01-01\"}");
        assertEquals("Обновляю расписание на сегодня…", text(widget, R.id.widget_empty));
    }

    @Test
    public void refreshFindsGroupByNameAndAppliesTodaysLessonsFromScheduleService() throws Exception {
        // Only a group name is stored, with different case and separator from the service's; the
        // refresh must resolve it to id 4101.
        prefs.edit().putString("group", "исп 21-1").commit();
        JSONObject data = new JSONObject(new String(Files.readAllBytes(new File(System.getProperty("stubs.dir", "stubs"), "schedule.json").toPath()), "UTF-8"));
        // The expected first lesson comes from the same schedule.json the stub serves, for today's
        // weekday in the shifted zone.
        JSONObject first = data.getJSONObject("timetable").getJSONObject("4101")
                .getJSONArray(LocalDate.now(TimeZone.getDefault().toZoneId()).getDayOfWeek().name()).getJSONObject(0);
        try (Stub stub = Stub.start(new File("."))) {
            int widget = place();
            // Polls for up to about 10 seconds until the empty text hides, which happens once the
            // refresh has applied rows.
            for (int i = 0; i < 1000 && !text(widget, R.id.widget_empty).equals("(gone)"); i++) Thread.sleep(10);
            assertEquals("4101", prefs.getString("groupId", ""));
            assertEquals(today, prefs.getString("dateKey", ""));
            assertEquals(2, prefs.getInt("rowCount", 0));
            assertEquals(first.getString("title"), prefs.getString("row0_t", ""));
            // The subtitle joins the lesson's times, teacher and cabinet; the stub's first lesson
            // runs from 08:30 to 10:00.
            assertEquals("08:30–10:00 · " + first.getString("teacher") + " · каб. " + first.getString("cabinet"), prefs.getString("row0_s", ""));
            // 08:30 is 8 × 60 + 30 = 510 minutes.
            assertEquals(8 * 60 + 30, prefs.getInt("row0_start", 0));
            assertEquals("(gone)", text(widget, R.id.widget_empty));
        }
    }
}

package com.zalnonex.messenger;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.widget.RemoteViews;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class ScheduleWidget extends AppWidgetProvider {

    static final String PREFS = "ms_widget";
    static final String TICK = "ms.WIDGET_TICK";
    static final String REFRESH = "ms.WIDGET_REFRESH";

    private static final long REFRESH_MS = 5 * 60 * 1000;
    private static final long RETRY_MS   = 2 * 60 * 1000;

    private static boolean fetching = false;
    private static final Object LOCK = new Object();

    static void updateAll(Context ctx) {
        AppWidgetManager am = AppWidgetManager.getInstance(ctx);
        ComponentName cn = new ComponentName(ctx, ScheduleWidget.class);
        int[] ids = am.getAppWidgetIds(cn);
        for (int id : ids) update(ctx, am, id);
        try {
            if (ids.length > 0) am.notifyAppWidgetViewDataChanged(ids, R.id.widget_list);
        } catch (Exception ignore) {}
    }

    // Лёгкое обновление виджета (статус/прогресс) без обновления списка.
    static void updateStatusAll(Context ctx) {
        AppWidgetManager am = AppWidgetManager.getInstance(ctx);
        ComponentName cn = new ComponentName(ctx, ScheduleWidget.class);
        for (int id : am.getAppWidgetIds(cn)) {
            try {
                am.partiallyUpdateAppWidget(id, statusViews(ctx));
            } catch (Exception e) {
                update(ctx, am, id);
            }
        }
    }

    private static String dayKey(Date d) {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(d);
    }

    private static String dayLabel(Date d) {
        return new SimpleDateFormat("d MMMM, EEE", new Locale("ru", "RU")).format(d);
    }

    private static String dayKeyOf(String raw) {
        if (raw == null) return "";
        raw = raw.trim();
        if (raw.matches("\\d{4}-\\d{2}-\\d{2}.*")) return raw.substring(0, 10);
        String[] fmts = {"dd.MM.yyyy", "yyyy/MM/dd", "d MMMM yyyy"};
        for (String p : fmts) {
            try {
                Date d = new SimpleDateFormat(p, new Locale("ru", "RU")).parse(raw);
                if (d != null) return dayKey(d);
            } catch (Exception ignore) {}
        }
        return "";
    }

    private static int toMin(String hhmm) {
        if (hhmm == null || hhmm.length() < 5) return -1;
        try {
            return Integer.parseInt(hhmm.substring(0, 2)) * 60
                    + Integer.parseInt(hhmm.substring(3, 5));
        } catch (Exception e) {
            return -1;
        }
    }

    private static String fmt(int min) {
        min = Math.max(0, min);
        if (min < 60) return min + " мин";
        return (min / 60) + " ч " + (min % 60) + " мин";
    }

    // Отдельный набор View, чтобы обновлять только плашку статуса, не трогая
    // остальной виджет.
    private static RemoteViews statusViews(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        RemoteViews rv = new RemoteViews(ctx.getPackageName(), R.layout.widget_schedule);
        fillStatus(ctx, prefs, rv);
        return rv;
    }

    private static void fillStatus(Context ctx, SharedPreferences prefs, RemoteViews rv) {
        int count = Math.max(0, prefs.getInt("rowCount", 0));
        String today = dayKey(new Date());
        String dateKey = prefs.getString("dateKey", "");
        boolean sameDay = today.equals(dateKey);

        String status = "";
        rv.setViewVisibility(R.id.widget_prog, View.GONE);
        if (sameDay && count > 0) {
            Calendar c = Calendar.getInstance();
            int now = c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
            int current = -1;
            int next = -1;
            for (int i = 0; i < count; i++) {
                int s = prefs.getInt("row" + i + "_start", -1);
                int e = prefs.getInt("row" + i + "_end", -1);
                if (s < 0) continue;
                if (e < 0) e = s + 90;
                if (now >= s && now < e) {
                    current = i;
                } else if (now < s && next < 0) {
                    next = i;
                }
            }
            if (current >= 0) {
                int s = prefs.getInt("row" + current + "_start", -1);
                int e = prefs.getInt("row" + current + "_end", -1);
                if (e < 0) e = s + 90;
                int p = (int) Math.round((now - s) * 100.0 / Math.max(1, e - s));
                p = Math.max(0, Math.min(100, p));
                status = "Сейчас · " + p + "% · осталось " + fmt(e - now);
                rv.setViewVisibility(R.id.widget_prog, View.VISIBLE);
                rv.setProgressBar(R.id.widget_prog, 100, p, false);
            } else if (next >= 0) {
                int s = prefs.getInt("row" + next + "_start", -1);
                boolean afterFirst = false;
                for (int i = 0; i < count; i++) {
                    int e = prefs.getInt("row" + i + "_end", -1);
                    if (e >= 0 && now >= e) { afterFirst = true; break; }
                }
                status = afterFirst ? ("Перемена · до пары " + fmt(s - now))
                        : ("До первой пары · " + fmt(s - now));
            } else {
                status = "Пары на сегодня закончились";
            }
        }
        if (status.isEmpty()) rv.setViewVisibility(R.id.widget_status, View.GONE);
        else { rv.setViewVisibility(R.id.widget_status, View.VISIBLE); rv.setTextViewText(R.id.widget_status, status); }
    }

    static void update(Context ctx, AppWidgetManager am, int id) {
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        int count = Math.max(0, prefs.getInt("rowCount", 0));
        String today = dayKey(new Date());
        String dateKey = prefs.getString("dateKey", "");
        boolean sameDay = today.equals(dateKey);

        RemoteViews rv = new RemoteViews(ctx.getPackageName(), R.layout.widget_schedule);
        rv.setTextViewText(R.id.widget_group, prefs.getString("group", "Расписание"));
        rv.setTextViewText(R.id.widget_date, sameDay ? prefs.getString("date", "") : dayLabel(new Date()));

        fillStatus(ctx, prefs, rv);

        if (sameDay && count > 0) {
            Intent svc = new Intent(ctx, ScheduleWidgetService.class);
            svc.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
            svc.setData(Uri.parse(svc.toUri(Intent.URI_INTENT_SCHEME)));
            rv.setRemoteAdapter(R.id.widget_list, svc);
            rv.setViewVisibility(R.id.widget_list, View.VISIBLE);
            rv.setViewVisibility(R.id.widget_empty, View.GONE);
        } else {
            rv.setViewVisibility(R.id.widget_list, View.GONE);
            rv.setViewVisibility(R.id.widget_empty, View.VISIBLE);
            if (!sameDay) rv.setTextViewText(R.id.widget_empty, "Обновляю расписание на сегодня…");
            else rv.setTextViewText(R.id.widget_empty, prefs.getString("empty", "На сегодня пар нет"));
        }

        String changes = prefs.getString("changes", "");
        if (sameDay && changes != null && !changes.isEmpty()) {
            rv.setViewVisibility(R.id.widget_changes, View.VISIBLE);
            rv.setTextViewText(R.id.widget_changes, changes);
        } else {
            rv.setViewVisibility(R.id.widget_changes, View.GONE);
        }

        Intent open = new Intent(ctx, MainActivity.class);
        open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pi = PendingIntent.getActivity(ctx, 0, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        rv.setOnClickPendingIntent(R.id.widget_root, pi);
        rv.setPendingIntentTemplate(R.id.widget_list, pi);

        am.updateAppWidget(id, rv);
    }

    static void scheduleNext(Context ctx) {
        try {
            AppWidgetManager am = AppWidgetManager.getInstance(ctx);
            ComponentName cn = new ComponentName(ctx, ScheduleWidget.class);
            if (am.getAppWidgetIds(cn).length == 0) return;
            AlarmManager ams = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
            Intent i = new Intent(ctx, ScheduleWidget.class);
            i.setAction(TICK);
            PendingIntent pi = PendingIntent.getBroadcast(ctx, 1, i,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            long at = System.currentTimeMillis() + 60_000L;
            ams.setAndAllowWhileIdle(AlarmManager.RTC, at, pi);
        } catch (Exception ignore) {}
    }

    private static boolean shouldRefresh(SharedPreferences prefs, boolean force, boolean newDay) {
        if (force) return true;
        long lastTry = prefs.getLong("lastTry", 0);
        long interval = newDay ? RETRY_MS : REFRESH_MS;
        return System.currentTimeMillis() - lastTry >= interval;
    }

    static void maybeRefresh(Context ctx, boolean force) {
        final Context app = ctx.getApplicationContext();
        final SharedPreferences prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        final String gid = prefs.getString("groupId", "");
        final String gname = prefs.getString("group", "");
        final boolean validGid = gid != null && gid.matches("\\d{1,12}");
        if (!validGid && (gname == null || gname.trim().isEmpty())) return;
        String today = dayKey(new Date());
        String dateKey = prefs.getString("dateKey", "");
        boolean newDay = !today.equals(dateKey);
        if (!shouldRefresh(prefs, force, newDay)) return;
        synchronized (LOCK) {
            if (fetching) return;
            fetching = true;
        }
        prefs.edit().putLong("lastTry", System.currentTimeMillis()).apply();
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean changed = false;
                try {
                    String targetId = gid;
                    if (!validGid) {
                        targetId = resolveGroupId(gname);
                        if (targetId != null && !targetId.isEmpty()) {
                            prefs.edit().putString("groupId", targetId).apply();
                        }
                    }
                    if (targetId != null && !targetId.isEmpty()) {
                        changed = fetch(app, prefs, targetId);
                    }
                } catch (Throwable ignore) {
                } finally {
                    synchronized (LOCK) { fetching = false; }
                }
                if (changed) updateAll(app);
                try { CornNotifs.showScheduleFromWidget(app); } catch (Exception ignore) {}
            }
        }, "ms-widget-refresh").start();
    }

    // ─── Авто-поиск studentGroupId по названию группы ───────────────
    private static String normGroup(String s) {
        if (s == null) return "";
        return s.toUpperCase(new Locale("ru", "RU")).replaceAll("[^A-ZА-Я0-9]", "");
    }

    private static String resolveGroupId(String group) throws Exception {
        String target = normGroup(group);
        if (target.isEmpty()) return "";
        URL url = new URL("https://api.schedule-service.example/schedule_api/tyumen/colleges/1/campuses");
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(6000);
            conn.setReadTimeout(9000);
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("User-Agent", "CornGram-Widget");
            int code = conn.getResponseCode();
            if (code < 200 || code >= 300) return "";
            JSONArray colleges = new JSONArray(readBody(conn));
            String startsWith = "";
            for (int i = 0; i < colleges.length(); i++) {
                JSONObject college = colleges.optJSONObject(i);
                if (college == null) continue;
                JSONArray groups = college.optJSONArray("groups");
                if (groups == null) continue;
                for (int j = 0; j < groups.length(); j++) {
                    JSONObject g = groups.optJSONObject(j);
                    if (g == null) continue;
                    String name = normGroup(g.optString("name", ""));
                    int id = g.optInt("studentGroupId", 0);
                    if (id <= 0 || name.isEmpty()) continue;
                    if (name.equals(target)) return String.valueOf(id);
                    if (startsWith.isEmpty() && name.startsWith(target)) {
                        startsWith = String.valueOf(id);
                    }
                }
            }
            return startsWith;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    private static String readBody(HttpURLConnection conn) throws Exception {
        StringBuilder body = new StringBuilder();
        BufferedReader br = new BufferedReader(
                new InputStreamReader(conn.getInputStream(), "UTF-8"));
        String line;
        try {
            while ((line = br.readLine()) != null) body.append(line);
        } finally {
            br.close();
        }
        return body.toString();
    }

    private static boolean fetch(Context ctx, SharedPreferences prefs, String gid) throws Exception {
        URL url = new URL("https://api.schedule-service.example/schedule_api/tyumen/groups/"
                + gid + "/schedules?week=current");
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(6000);
            conn.setReadTimeout(9000);
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("User-Agent", "CornGram-Widget");
            int code = conn.getResponseCode();
            if (code < 200 || code >= 300) return false;

            String today = dayKey(new Date());
            JSONArray days = new JSONArray(readBody(conn));
            JSONObject target = null;
            for (int i = 0; i < days.length(); i++) {
                JSONObject d = days.optJSONObject(i);
                if (d == null) continue;
                if (today.equals(dayKeyOf(d.optString("date", "")))) { target = d; break; }
            }
            return applyDay(prefs, target, today);
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    private static boolean applyDay(SharedPreferences prefs, JSONObject day, String today) {
        StringBuilder sig = new StringBuilder(today);
        ArrayList<String[]> rows = new ArrayList<>();
        String changes = "";
        if (day != null) {
            JSONArray lessons = day.optJSONArray("lessons");
            if (lessons != null) {
                for (int k = 0; k < lessons.length() && rows.size() < 40; k++) {
                    JSONObject l = lessons.optJSONObject(k);
                    if (l == null) continue;
                    String start = l.optString("startTime", "");
                    String end = l.optString("endTime", "");
                    String time = start.length() >= 5 ? start.substring(0, 5) : start;
                    if (end.length() >= 5) {
                        time = (time.isEmpty() ? "" : time + "–") + end.substring(0, 5);
                    }
                    String teacher = l.optString("teacher", "");
                    String room = l.optString("cabinet", "");
                    StringBuilder subs = new StringBuilder();
                    if (!time.isEmpty()) subs.append(time);
                    if (!teacher.isEmpty()) {
                        if (subs.length() > 0) subs.append(" · ");
                        subs.append(teacher);
                    }
                    if (!room.isEmpty()) {
                        if (subs.length() > 0) subs.append(" · ");
                        subs.append("каб. ").append(room);
                    }
                    String disc = l.optString("title", "—");
                    int num = l.optInt("order", rows.size() + 1);
                    sig.append('|').append(num).append('~').append(disc).append('~').append(subs);
                    rows.add(new String[]{
                            String.valueOf(num), disc, subs.toString(),
                            String.valueOf(toMin(start)), String.valueOf(toMin(end))
                    });
                }
            }
        }

        if (today.equals(prefs.getString("dateKey", "")) && sameRows(prefs, rows)) {
            prefs.edit().putString("sig", sig.toString())
                    .putLong("lastFetch", System.currentTimeMillis()).apply();
            return false;
        }

        SharedPreferences.Editor ed = prefs.edit();
        if (!today.equals(prefs.getString("dateKey", ""))) ed.putString("changes", "");
        for (int i = 0; i < rows.size(); i++) {
            String[] r = rows.get(i);
            ed.putString("row" + i + "_n", r[0]);
            ed.putString("row" + i + "_t", r[1]);
            ed.putString("row" + i + "_s", r[2]);
            ed.putInt("row" + i + "_start", Integer.parseInt(r[3]));
            ed.putInt("row" + i + "_end", Integer.parseInt(r[4]));
        }
        ed.putInt("rowCount", rows.size());
        ed.putString("dateKey", today);
        ed.putString("date", dayLabel(new Date()));
        ed.putString("empty", rows.isEmpty() ? "На сегодня пар нет" : changes);
        ed.putString("sig", sig.toString());
        ed.putLong("lastFetch", System.currentTimeMillis());
        ed.apply();
        return true;
    }

    private static boolean sameRows(SharedPreferences prefs, ArrayList<String[]> rows) {
        int count = prefs.getInt("rowCount", -1);
        if (count != rows.size()) return false;
        for (int i = 0; i < count; i++) {
            String[] r = rows.get(i);
            if (!r[0].equals(prefs.getString("row" + i + "_n", "\u0000"))) return false;
            if (!r[1].equals(prefs.getString("row" + i + "_t", "\u0000"))) return false;
            if (!r[2].equals(prefs.getString("row" + i + "_s", "\u0000"))) return false;
            if (Integer.parseInt(r[3]) != prefs.getInt("row" + i + "_start", -2)) return false;
            if (Integer.parseInt(r[4]) != prefs.getInt("row" + i + "_end", -2)) return false;
        }
        return true;
    }

    private static int markerCode(SharedPreferences prefs) {
        int count = Math.max(0, prefs.getInt("rowCount", 0));
        String today = dayKey(new Date());
        String dateKey = prefs.getString("dateKey", "");
        if (!today.equals(dateKey)) return -1;
        Calendar c = Calendar.getInstance();
        int now = c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
        int current = -1;
        int next = -1;
        for (int i = 0; i < count; i++) {
            int s = prefs.getInt("row" + i + "_start", -1);
            int e = prefs.getInt("row" + i + "_end", -1);
            if (s < 0) continue;
            if (e < 0) e = s + 90;
            if (now >= s && now < e) current = i;
            else if (now < s && next < 0) next = i;
        }
        return ((current + 1) * 100) + (next + 1);
    }

    @Override
    public void onReceive(Context ctx, Intent intent) {
        super.onReceive(ctx, intent);
        String action = intent != null ? intent.getAction() : null;
        if (TICK.equals(action)) {
            // AlarmManager будит виджет каждую минуту. Полный список обновляем
            // только когда поменялся день или граница пары, иначе — только статус.
            SharedPreferences prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            String today = dayKey(new Date());
            String dateKey = prefs.getString("dateKey", "");
            boolean sameDay = today.equals(dateKey);
            int marker = markerCode(prefs);
            int oldMarker = prefs.getInt("marker", -1);
            if (!sameDay || marker != oldMarker) {
                prefs.edit().putInt("marker", marker).apply();
                updateAll(ctx);
            } else {
                updateStatusAll(ctx);
            }
            maybeRefresh(ctx, false);
            scheduleNext(ctx);
        } else if (REFRESH.equals(action)) {
            updateAll(ctx);
            maybeRefresh(ctx, true);
            scheduleNext(ctx);
        } else if (Intent.ACTION_BOOT_COMPLETED.equals(action)
                || Intent.ACTION_TIME_CHANGED.equals(action)
                || Intent.ACTION_TIMEZONE_CHANGED.equals(action)
                || Intent.ACTION_DATE_CHANGED.equals(action)
                || Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)) {
            updateAll(ctx);
            maybeRefresh(ctx, true);
            scheduleNext(ctx);
        }
    }

    @Override
    public void onUpdate(Context ctx, AppWidgetManager am, int[] ids) {
        for (int id : ids) update(ctx, am, id);
        maybeRefresh(ctx, false);
        scheduleNext(ctx);
    }

    @Override
    public void onEnabled(Context ctx) {
        scheduleNext(ctx);
        maybeRefresh(ctx, false);
    }

    @Override
    public void onDisabled(Context ctx) {
        try {
            AlarmManager ams = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
            Intent i = new Intent(ctx, ScheduleWidget.class);
            i.setAction(TICK);
            PendingIntent pi = PendingIntent.getBroadcast(ctx, 1, i,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            ams.cancel(pi);
        } catch (Exception ignore) {}
    }
}

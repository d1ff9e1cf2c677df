/*
 * Supplies the rows of a home-screen widget's schedule list, reading every value straight from the
 * shared preferences file that WidgetPlugin fills. onGetViewFactory hands each widget a Factory
 * bound to that widget's id, and the list host then asks that factory for the count and for each
 * row. Every row call rereads the preferences and recomputes which entry is current and which is
 * next, so the highlighting follows the clock without any cached state.
 */
package com.zalnonex.messenger;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * ScheduleWidgetService — отдаёт строки в ListView виджета. Данные читаются из SharedPreferences на каждый вызов.
 * «Сейчас/Далее» вычисляются здесь, каждый раз, когда коллекция виджета рисует строку.
 */
public class ScheduleWidgetService extends RemoteViewsService {
    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        // A missing id extra yields INVALID_APPWIDGET_ID, while a null intent yields 0; the id is
        // only echoed back in each row's click intent.
        int appWidgetId = intent != null ? intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID) : 0;
        return new Factory(getApplicationContext(), appWidgetId);
    }

    static class Factory implements RemoteViewsFactory {
        private final Context ctx;
        private final int widgetId;
        Factory(Context c, int id) { ctx = c; widgetId = id; }

        /**
         * Preferences are fetched on each use rather than held, so every count or row read sees
         * the latest values applied by setSchedule.
         */
        private SharedPreferences prefs() {
            return ctx.getSharedPreferences(ScheduleWidget.PREFS, Context.MODE_PRIVATE);
        }

        @Override public void onCreate() {}
        @Override public void onDataSetChanged() {}
        @Override public void onDestroy() {}
        /**
         * Clamping keeps a negative stored count from reaching the list as a size; a missing key
         * gives an empty list.
         */
        @Override public int getCount() { return Math.max(0, prefs().getInt("rowCount", 0)); }
        @Override public int getViewTypeCount() { return 1; }
        @Override public long getItemId(int position) { return position; }
        @Override public boolean hasStableIds() { return false; }
        @Override public RemoteViews getLoadingView() { return null; }

        @Override
        public RemoteViews getViewAt(int position) {
            SharedPreferences sp = prefs();
            int n = Math.max(0, sp.getInt("rowCount", 0));
            // The count is reread here, so a position from an older, longer list returns null
            // instead of reading leftover row keys.
            if (position < 0 || position >= n) return null;

            RemoteViews row = new RemoteViews(ctx.getPackageName(), R.layout.widget_item);
            String num = sp.getString("row" + position + "_n", "");
            String title = sp.getString("row" + position + "_t", "");
            String sub = sp.getString("row" + position + "_s", "");

            // «Сейчас/Далее» считаем только для сегодняшнего расписания.
            boolean today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date()).equals(sp.getString("dateKey", ""));
            // Both stay -1 unless the stored dateKey equals today's date, so a schedule for
            // another day gets no markers.
            int nowIdx = -1, nextIdx = -1;
            if (today) {
                Calendar c = Calendar.getInstance();
                // The time is reduced to minutes since midnight, the same unit as the stored start
                // and end values; 10:15 gives 615.
                int now = c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
                for (int i = 0; i < n; i++) {
                    int start = sp.getInt("row" + i + "_start", -1);
                    int end = sp.getInt("row" + i + "_end", -1);
                    // Rows without a start time are skipped and never marked.
                    if (start < 0) continue;
                    // A missing end assumes a 90-minute slot: start 540 (9:00) gets end 630, so at
                    // 615 that row is current.
                    if (end < 0) end = start + 90;
                    // Rows are scanned in stored order: a later overlapping row overwrites nowIdx,
                    // while nextIdx keeps the first row in list order that starts after now.
                    if (now >= start && now < end) nowIdx = i;
                    else if (now < start && nextIdx < 0) nextIdx = i;
                }
            }

            // Default title colour; only the current or next row changes it and has a marker
            // appended to its subtitle.
            int titleColor = Color.parseColor("#e8ecf4");
            if (position == nowIdx) {
                sub = sub + "  • сейчас";
                titleColor = Color.parseColor("#7ee2a8");
            } else if (position == nextIdx) {
                sub = sub + "  • далее";
                titleColor = Color.parseColor("#9ecbff");
            }
            row.setTextViewText(R.id.widget_item_num, num);
            row.setTextViewText(R.id.widget_item_title, title);
            row.setTextViewText(R.id.widget_item_sub, sub);
            row.setTextColor(R.id.widget_item_title, titleColor);

            // The fill-in intent is merged into the click template set on the widget's list,
            // adding this widget's id.
            Intent fill = new Intent();
            fill.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
            row.setOnClickFillInIntent(R.id.widget_item_root, fill);
            return row;
        }
    }
}

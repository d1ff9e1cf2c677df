/*
 * Receives a schedule from the JavaScript layer and stores it as flat keys in the same preferences
 * file the widget service reads. Header strings are put first, then up to 40 rows under "row<i>_"
 * keys, then rowCount, followed by a single apply. Afterwards it triggers a widget redraw and a
 * schedule notification, and it always resolves with ok set to true.
 */
package com.zalnonex.messenger;

import android.content.Context;
import android.content.SharedPreferences;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * WidgetPlugin — JS-мост виджета расписания.
 * JS-слой вызывает setSchedule() при обновлении расписания — кладём данные в SharedPreferences
 * и вызываем ScheduleWidget.updateAll, чтобы виджеты перерисовались.
 */
@CapacitorPlugin(name = "Widget")
public class WidgetPlugin extends Plugin {
    @PluginMethod
    public void setSchedule(PluginCall call) {
        Context ctx = getContext();
        SharedPreferences sp = ctx.getSharedPreferences(ScheduleWidget.PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor e = sp.edit();
        // Absent fields are stored with their defaults, so each call overwrites every header key.
        e.putString("group", call.getString("group", "Расписание"));
        e.putString("groupId", call.getString("groupId", ""));
        e.putString("date", call.getString("date", ""));
        e.putString("dateKey", call.getString("dateKey", ""));
        e.putString("changes", call.getString("changes", ""));
        e.putString("empty", call.getString("empty", ""));

        int count = 0;
        try {
            JSArray rows = call.getArray("rows");
            if (rows != null) {
                // не больше 40 строк
                int max = Math.min(rows.length(), 40);
                for (int i = 0; i < max; i++) {
                    JSObject r = JSObject.fromJSONObject(rows.getJSONObject(i));
                    e.putString("row" + i + "_n", r.getString("n", ""));
                    e.putString("row" + i + "_t", r.getString("t", ""));
                    e.putString("row" + i + "_s", r.getString("s", ""));
                    // Times absent from the row object become -1, which the widget treats as an
                    // unknown start or end.
                    e.putInt("row" + i + "_start", r.optInt("start", -1));
                    e.putInt("row" + i + "_end", r.optInt("end", -1));
                    // The count rises only after all five keys of a row are put, so if a row
                    // throws, rowCount stops before that row.
                    count++;
                }
            }
        } catch (Exception ignored) {}
        // Keys of rows past this count from an earlier, longer schedule stay in the file, but the
        // widget service bounds its reads by this count.
        e.putInt("rowCount", count);
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // the redraw below already sees the new values.
        e.apply();

        // все размещённые на экране виджеты перерисовываются с новыми данными
        try { ScheduleWidget.updateAll(ctx); } catch (Exception ignored) {}
        // показываем уведомление с расписанием
        try { CornNotifs.showScheduleFromWidget(ctx); } catch (Exception ignored) {}

        // The call resolves with ok true whatever happened above, including ignored failures in
        // reading rows, redrawing or notifying.
        JSObject out = new JSObject();
        out.put("ok", true);
        call.resolve(out);
    }
}

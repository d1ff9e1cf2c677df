/*
 * Capacitor bridge through which the web page drives native notifications, the media service and
 * mute settings. load creates the notification channels, the page calls ready once it can receive
 * commands, and setVisible keeps MainActivity.appVisible current, which notifyMessage and
 * notifyCall read to skip notifications while the app is in view. Most methods forward their
 * arguments to CornNotifs or MediaService and resolve at once.
 */
package com.zalnonex.messenger;

import com.getcapacitor.JSArray;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "Notif")
public class NotifPlugin extends Plugin {
  @Override
  public void load() {
    CornNotifs.channels(getContext());
  }

  @PluginMethod
  public void ready(PluginCall call) {
    MainActivity.pageReady = true;
    MainActivity.flushPending();
    call.resolve();
  }

  @PluginMethod
  public void setVisible(PluginCall call) {
    Boolean v = call.getBoolean("visible", false);
    // getBoolean can return null, so the flag is true only for an explicit true; a missing value
    // means not visible.
    MainActivity.appVisible = v != null && v;
    call.resolve();
  }

  // Shows a message notification only while the app is not visible
  @PluginMethod
  public void notifyMessage(PluginCall call) {
    if (MainActivity.appVisible) { call.resolve(); return; }
    String chat = call.getString("chatId", "");
    String title = call.getString("title", "Сообщение");
    String body = call.getString("body", "");
    CornNotifs.showMessage(getContext(), chat, title, body);
    call.resolve();
  }

  @PluginMethod
  public void cancelMessage(PluginCall call) {
    CornNotifs.cancelMessage(getContext(), call.getString("chatId", ""));
    call.resolve();
  }

  @PluginMethod
  public void notifyCall(PluginCall call) {
    if (MainActivity.appVisible) { call.resolve(); return; }
    Boolean video = call.getBoolean("video", false);
    // Video defaults to false and the caller name to a fixed label when the page omits them.
    CornNotifs.showCall(getContext(), call.getString("chatId", ""), call.getString("name", "CornGram"), video != null && video);
    call.resolve();
  }

  @PluginMethod
  public void cancelCall(PluginCall call) {
    CornNotifs.cancelCall(getContext());
    call.resolve();
  }

  @PluginMethod
  public void schedule(PluginCall call) {
    Boolean enabled = call.getBoolean("enabled", false);
    boolean on = enabled != null && enabled;
    // The on/off choice is stored first; when on, an empty or missing text switches to
    // showScheduleFromWidget instead of showing a notification with no text.
    CornNotifs.setScheduleOn(getContext(), on);
    if (!on) CornNotifs.cancelSchedule(getContext());
    else {
      String title = call.getString("title", "Расписание");
      String text = call.getString("text", "");
      String big = call.getString("big", "");
      if (text == null || text.isEmpty()) CornNotifs.showScheduleFromWidget(getContext());
      else CornNotifs.showSchedule(getContext(), title, text, big);
    }
    call.resolve();
  }

  // Passes the current playback state to the media service
  @PluginMethod
  public void mediaUpdate(PluginCall call) {
    Double pos = call.getDouble("position", 0d);
    Double dur = call.getDouble("duration", 0d);
    Boolean playing = call.getBoolean("playing", false);
    // Position and duration arrive as JS numbers and are truncated by longValue, so 12.9 becomes
    // 12; missing values become 0.
    MediaService.update(getContext(),
      call.getString("title", ""),
      call.getString("artist", ""),
      playing != null && playing,
      pos == null ? 0 : pos.longValue(),
      dur == null ? 0 : dur.longValue(),
      call.getString("art", ""));
    call.resolve();
  }

  @PluginMethod
  public void mediaStop(PluginCall call) {
    MediaService.stop(getContext());
    call.resolve();
  }

  // Stores the muted chat ids as a comma-separated list
  @PluginMethod
  public void setMuted(PluginCall call) {
    StringBuilder ids = new StringBuilder();
    try {
      JSArray list = call.getArray("ids");
      if (list != null) for (int i = 0; i < list.length(); i++) {
        String id = list.getString(i);
        // Null and empty ids are dropped and commas go only between kept ids, so ["a", "", "b"] is
        // stored as "a,b"; if reading the array fails, whatever was built before the error is
        // still stored.
        if (id != null && !id.isEmpty()) { if (ids.length() > 0) ids.append(','); ids.append(id); }
      }
    } catch (Exception ignored) {}
    Boolean all = call.getBoolean("all", false);
    CornNotifs.setMuted(getContext(), ids.toString(), all != null && all);
    call.resolve();
  }

  @PluginMethod
  public void test(PluginCall call) {
    // Shows one sample message and one sample call under the chat id "test", without checking
    // appVisible.
    CornNotifs.showMessage(getContext(), "test", "Проверка", "Так выглядит сообщение. Можно ответить или отметить прочитанным прямо здесь.");
    CornNotifs.showCall(getContext(), "test", "Проверка звонка", false);
    call.resolve();
  }
}

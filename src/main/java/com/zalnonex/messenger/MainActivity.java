/*
 * Hosts the Capacitor web page and relays native events into it. Incoming intents carry an alarm
 * id, an msAction payload, or both. Each is sent to the page as a window CustomEvent when an
 * instance exists and pageReady is true; otherwise it is queued in a static deque. Queued action
 * events drain through flushPending, while queued alarm ids wait until takePendingAlarm polls
 * them. The static instance and flags are package-visible state shared across threads.
 */
package com.zalnonex.messenger;

import android.content.Intent;
import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

import java.util.ArrayDeque;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends BridgeActivity {

    /**
     * The most recently created activity; the static delivery methods read it to reach the bridge.
     */
    private static MainActivity instance;

    // Events queued until the page reports it is ready.
    private static final ArrayDeque<String> pending = new ArrayDeque<>();

    /**
     * Alarm ids waiting for the page: at most 5, with no duplicates.
     */
    private static final ArrayDeque<String> pendingAlarms = new ArrayDeque<>();

    public static volatile boolean pageReady = false;

    /**
     * True between onResume and onPause; volatile so writes here are visible to readers on other
     * threads.
     */
    public static volatile boolean appVisible = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        instance = this;

        // Plugins are registered before super.onCreate, where Capacitor builds the bridge that
        // loads them.
        registerPlugin(PermsPlugin.class);
        registerPlugin(GalleryPlugin.class);
        registerPlugin(WidgetPlugin.class);
        registerPlugin(NotifPlugin.class);
        registerPlugin(AlarmPlugin.class);
        super.onCreate(savedInstanceState);
        handleIntent(getIntent());
    }

    @Override
    public void onResume() {
        super.onResume();
        appVisible = true;
    }

    @Override
    public void onPause() {

        appVisible = false;
        super.onPause();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleIntent(intent);
    }

    @Override
    public void onDestroy() {
        // Cleared only if no newer activity has already replaced this one. pageReady is reset with
        // it, so events queue until the next page reports ready.
        if (instance == this) {
            instance = null;
            pageReady = false;
        }
        super.onDestroy();
    }

    private void handleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        String ringId = intent.getStringExtra("alarmRing");
        if (ringId != null && !ringId.isEmpty()) {
            deliverAlarm(ringId);

            // Removing the extra stops a later re-handling of the same intent from ringing the
            // alarm again.
            intent.removeExtra("alarmRing");
        }
        String action = intent.getStringExtra("msAction");
        if (action == null) {
            return;
        }
        // BridgeActivity.load() already hands the launch intent to onNewIntent, so the extra is
        // removed like alarmRing's to send its action once.
        intent.removeExtra("msAction");
        // The payload always has action; text and chatId are added only when present. For example,
        // action reply with text hi becomes {"action":"reply","text":"hi"}.
        JSONObject p = new JSONObject();
        try {
            p.put("action", action);
            String text = intent.getStringExtra("msText");
            if (text != null) {
                p.put("text", text);
            }
            String chatId = intent.getStringExtra("msChat");
            if (chatId != null) {
                p.put("chatId", chatId);
            }
        } catch (Exception ignored) {
        }
        deliver(p.toString());
    }

    static void deliver(String json) {
        MainActivity a = instance;
        if (a != null && pageReady) {
            a.eval(json);
            return;
        }

        synchronized (pending) {
            // The queue holds at most 20 events: adding a 21st evicts the oldest.
            if (pending.size() >= 20) {
                pending.removeFirst();
            }
            pending.addLast(json);
        }
        // The page may have reported ready and flushed while this event was being queued.
        if (pageReady) {
            flushPending();
        }
    }

    /**
     * Unlike deliver, nothing is queued; false tells the caller the page could not take the event.
     */
    static boolean dispatchToPage(String json) {
        MainActivity a = instance;
        if (a == null || !pageReady) {
            return false;
        }
        a.eval(json);
        return true;
    }

    /**
     * Drains the queue one event at a time, holding the lock only to poll, so eval runs outside
     * it. Without an activity it does nothing and events stay queued.
     */
    static void flushPending() {
        MainActivity a = instance;
        if (a == null) {
            return;
        }
        while (true) {
            String j;
            synchronized (pending) {
                j = pending.pollFirst();
            }
            if (j == null) {
                break;
            }
            a.eval(j);
        }
    }

    private void eval(String json) {
        try {
            // json is inserted verbatim as the detail object, so it must already be valid JSON.
            getBridge().eval(
                "window.dispatchEvent(new CustomEvent('msAction', { detail: " + json + " }))",
                null
            );
        } catch (Exception ignored) {
        }
    }

    static void deliverAlarm(String ringId) {
        MainActivity a = instance;
        if (a != null && pageReady) {
            a.evalAlarm(ringId);
            return;
        }
        synchronized (pendingAlarms) {
            // A ring id that is already waiting is not queued twice; beyond 5 entries the oldest
            // is dropped.
            if (pendingAlarms.contains(ringId)) {
                return;
            }
            if (pendingAlarms.size() >= 5) {
                pendingAlarms.removeFirst();
            }
            pendingAlarms.addLast(ringId);
        }
    }

    static synchronized String takePendingAlarm() {
        synchronized (pendingAlarms) {
            return pendingAlarms.pollFirst();
        }
    }

    private void evalAlarm(String ringId) {
        try {
            getBridge().eval(
                "window.dispatchEvent(new CustomEvent('msAlarm', { detail: " + alarmDetail(ringId) + " }))",
                null
            );
        } catch (Exception ignored) {
        }
    }

    private static String alarmDetail(String ringId) {
        try {
            // Wrapping the id in brackets tests whether it is exactly one JSON value: 42 gives
            // [42] and is emitted as 42. Input that fails to parse, or yields more than one
            // element, is emitted as a quoted JSON string.
            JSONArray arr = new JSONArray("[" + ringId + "]");
            if (arr.length() == 1) {
                String s = arr.toString();
                return s.substring(1, s.length() - 1);
            }
        } catch (Exception ignored) {
        }
        return JSONObject.quote(ringId);
    }
}

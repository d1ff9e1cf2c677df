package com.zalnonex.messenger;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/**
 * The page's side in tests: starts MainActivity as the launcher does, calls plugins through the
 * WebView's androidBridge interface and reads what the app sends back into the WebView.
 */
final class Page {
    private static int seq;
    final ActivityController<MainActivity> controller;
    final MainActivity activity;

    private Page(ActivityController<MainActivity> controller) {
        this.controller = controller;
        this.activity = controller.get();
    }

    static Page start() {
        return start(null);
    }

    /** Starts the app with a clean slate of MainActivity's static queues. */
    static Page start(Intent intent) {
        try {
            ((ArrayDeque<?>) field(null, MainActivity.class, "pending")).clear();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        while (MainActivity.takePendingAlarm() != null) {}
        MainActivity.pageReady = false;
        MainActivity.appVisible = false;
        HostShadows.RecordingWebView.scripts.clear();
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "120.0.6099.0";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        ActivityController<MainActivity> c = intent == null
                ? Robolectric.buildActivity(MainActivity.class)
                : Robolectric.buildActivity(MainActivity.class, intent);
        c.setup();
        idle();
        return new Page(c);
    }

    /** Starts the app and reports the page ready, as the page does once loaded. */
    static Page ready() {
        Page p = start();
        p.call("Notif", "ready", "{}");
        return p;
    }

    WebView webView() {
        return activity.getBridge().getWebView();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Posts a plugin call as the page does; returns its callback id. */
    String post(String plugin, String method, String options) {
        String id = "cb" + (++seq);
        MessageHandler handler = (MessageHandler) shadowOf(webView()).getJavascriptInterface("androidBridge");
        handler.postMessage("{\"type\":\"message\",\"callbackId\":\"" + id + "\",\"pluginId\":\"" + plugin
                + "\",\"methodName\":\"" + method + "\",\"options\":" + options + "}");
        return id;
    }

    /** Calls a plugin method and waits for the answer the page gets (success, data or error). */
    JSONObject call(String plugin, String method, String options) {
        return answer(post(plugin, method, options));
    }

    /** Calls and expects success; returns the answer's data (empty when none). */
    JSONObject ok(String plugin, String method, String options) {
        JSONObject a = call(plugin, method, options);
        if (!a.optBoolean("success")) throw new AssertionError(plugin + "." + method + " failed: " + a);
        JSONObject d = a.optJSONObject("data");
        return d == null ? new JSONObject() : d;
    }

    /** Waits for the next answer to that callback id. */
    static JSONObject answer(String id) {
        long end = System.currentTimeMillis() + 30000;
        String prefix = "window.Capacitor.fromNative(";
        while (true) {
            idle();
            for (String s : HostShadows.RecordingWebView.scripts) {
                if (!s.startsWith(prefix)) continue;
                try {
                    JSONObject o = new JSONObject(s.substring(prefix.length(), s.length() - 1));
                    if (id.equals(o.optString("callbackId"))) {
                        HostShadows.RecordingWebView.scripts.remove(s);
                        return o;
                    }
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            }
            if (System.currentTimeMillis() > end) throw new AssertionError("no answer for " + id);
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    /** The details of every event of that name (msAction or msAlarm) dispatched to the page. */
    static List<String> events(String name) {
        idle();
        String prefix = "window.dispatchEvent(new CustomEvent('" + name + "', { detail: ";
        List<String> out = new ArrayList<>();
        for (String s : HostShadows.RecordingWebView.scripts) {
            if (s.startsWith(prefix)) out.add(s.substring(prefix.length(), s.length() - " }))".length()));
        }
        return out;
    }

    void close() {
        controller.pause().stop().destroy();
        idle();
    }

    /** A field of o (or a static one of type), looked up through the superclasses. */
    static Object field(Object o, Class<?> type, String name) throws Exception {
        for (Class<?> c = type != null ? type : o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                java.lang.reflect.Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException ignored) {
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** Answers the next runtime permission dialog the app opens, as the user would. */
    void answerPermissions(boolean grant) throws InterruptedException {
        org.robolectric.shadows.ShadowActivity.PermissionsRequest req = null;
        for (int i = 0; i < 1000 && (req == null || req == lastRequest); i++) {
            idle();
            req = shadowOf(activity).getLastRequestedPermission();
            Thread.sleep(10);
        }
        if (req == null || req == lastRequest) throw new AssertionError("no permission request");
        lastRequest = req;
        int[] results = new int[req.requestedPermissions.length];
        java.util.Arrays.fill(results, grant ? 0 : -1);
        if (grant) shadowOf(activity.getApplication()).grantPermissions(req.requestedPermissions);
        else shadowOf(activity.getApplication()).denyPermissions(req.requestedPermissions);
        // The system's permission controller answers through the activity, which ends its request.
        Intent data = new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", req.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", req.requestCode,
                android.app.Activity.RESULT_OK, data);
    }

    private org.robolectric.shadows.ShadowActivity.PermissionsRequest lastRequest;
}

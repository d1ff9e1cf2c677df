/*
 * Capacitor plugin for runtime permissions, opening system screens and URLs, and replacing the app
 * with a downloaded APK. The request methods resolve at once when access is already granted and
 * otherwise ask for it, with the matching PermissionCallback reading the state again after the
 * system dialog and resolving the same call. install checks the URL on the calling thread,
 * downloads on a new thread with up to three attempts, and returns to the UI thread to hand the
 * file to the system installer or reject the call.
 */
package com.zalnonex.messenger;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

@CapacitorPlugin(
  name = "Perms",
  permissions = {
    @Permission(alias = "microphone", strings = { Manifest.permission.RECORD_AUDIO }),
    @Permission(alias = "camera", strings = { Manifest.permission.CAMERA }),
    @Permission(alias = "location", strings = { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION }),
    @Permission(alias = "notifications", strings = { "android.permission.POST_NOTIFICATIONS" })
  }
)
public class PermsPlugin extends Plugin {

  @PluginMethod
  public void request(PluginCall call) {
    boolean m = getPermissionState("microphone") == PermissionState.GRANTED;
    boolean c = getPermissionState("camera") == PermissionState.GRANTED;
    // The shortcut resolves {granted: true}, while permsCallback resolves separate microphone and
    // camera flags, so the page has to handle both shapes.
    if (m && c) { JSObject r = new JSObject(); r.put("granted", true); call.resolve(r); return; }
    requestPermissionForAliases(new String[]{ "microphone", "camera" }, call, "permsCallback");
  }

  @PermissionCallback
  private void permsCallback(PluginCall call) {
    JSObject r = new JSObject();
    r.put("microphone", getPermissionState("microphone") == PermissionState.GRANTED);
    r.put("camera", getPermissionState("camera") == PermissionState.GRANTED);
    call.resolve(r);
  }

  @PluginMethod
  public void requestLocation(PluginCall call) {
    if (getPermissionState("location") == PermissionState.GRANTED) {
      JSObject r = new JSObject(); r.put("granted", true); call.resolve(r); return;
    }
    requestPermissionForAlias("location", call, "locCallback");
  }

  @PermissionCallback
  private void locCallback(PluginCall call) {
    JSObject r = new JSObject();
    r.put("granted", getPermissionState("location") == PermissionState.GRANTED);
    call.resolve(r);
  }

  // Reports whether notifications are allowed and whether a system dialog
  // can be shown, so the page knows when to open settings
  @PluginMethod
  public void notifications(PluginCall call) {
    JSObject r = new JSObject();
    r.put("granted", notificationsAllowed());
    // canRequest is true only from API 33, where notifications need a runtime permission; below
    // that they can only be switched on in system settings.
    r.put("canRequest", Build.VERSION.SDK_INT >= 33);
    call.resolve(r);
  }

  @PluginMethod
  public void requestNotifications(PluginCall call) {
    if (notificationsAllowed()) { JSObject r = new JSObject(); r.put("granted", true); call.resolve(r); return; }
    // On API 33 and up the dialog is requested unless the state is already DENIED; in that case,
    // and on older versions, the call resolves {granted: false} so the page can send the user to
    // settings.
    if (Build.VERSION.SDK_INT >= 33 && getPermissionState("notifications") != PermissionState.DENIED) {
      requestPermissionForAlias("notifications", call, "notifCallback");
      return;
    }
    JSObject r = new JSObject(); r.put("granted", false); call.resolve(r);
  }

  @PermissionCallback
  private void notifCallback(PluginCall call) {
    JSObject r = new JSObject();
    r.put("granted", notificationsAllowed());
    call.resolve(r);
  }

  @PluginMethod
  public void openNotificationSettings(PluginCall call) {
    try {
      Intent i = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
      i.putExtra(Settings.EXTRA_APP_PACKAGE, getContext().getPackageName());
      i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      getContext().startActivity(i);
      call.resolve();
    } catch (Exception e) {
      call.reject("settings: " + e.getMessage());
    }
  }

  // From API 33 the answer is the POST_NOTIFICATIONS grant; earlier versions use the app-level
  // notification switch read through NotificationManagerCompat.
  private boolean notificationsAllowed() {
    Context ctx = getContext();
    if (Build.VERSION.SDK_INT >= 33) {
      return ctx.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
        == android.content.pm.PackageManager.PERMISSION_GRANTED;
    }
    return NotificationManagerCompat.from(ctx).areNotificationsEnabled();
  }

  // Open URL in the system browser
  @PluginMethod
  public void openUrl(PluginCall call) {
    String url = call.getString("url");
    if (url == null || url.isEmpty()) { call.reject("no url"); return; }
    try {
      Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
      i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      getContext().startActivity(i);
      call.resolve();
    } catch (Exception e) {
      call.reject("open: " + e.getMessage());
    }
  }

  // True if host is the domain itself or one of its subdomains
  private static boolean hostIs(String host, String domain) {
    // The dot prefix stops look-alike names: with domain "github.com", "api.github.com" matches
    // but "evilgithub.com" does not; the comparison is case-sensitive, so callers pass a
    // lowercased host.
    return host.equals(domain) || host.endsWith("." + domain);
  }

  // Download a fresh APK over HTTPS and open it with the system installer.
  @PluginMethod
  public void install(PluginCall call) {
    String raw = call.getString("url");
    if (raw == null || raw.isEmpty()) { call.reject("no url"); return; }
    try {
      URL u = new URL(raw);
      // Only https URLs whose host is one of the four listed domains or a subdomain of one get
      // through; a parse error rejects with "bad url" before any thread is started.
      if (!"https".equalsIgnoreCase(u.getProtocol())) { call.reject("insecure url"); return; }
      String host = u.getHost() == null ? "" : u.getHost().toLowerCase();
      if (!(hostIs(host, "pages.dev") || hostIs(host, "workers.dev")
        || hostIs(host, "github.com") || hostIs(host, "githubusercontent.com"))) {
        call.reject("untrusted host"); return;
      }
    } catch (Exception e) {
      call.reject("bad url"); return;
    }

    final Context ctx = getContext();
    new Thread(() -> {
      String error = null;
      File out = null;
      try {
        File dir = new File(ctx.getExternalFilesDir(null), "apk");
        if (!dir.exists()) dir.mkdirs();
        out = new File(dir, "messenger-update.apk");
        // The download goes to a .part file that is renamed to the final name only after every
        // check passes, so the .apk name only ever holds a complete, checked download.
        File tmp = new File(dir, "messenger-update.part");
        boolean ok = false;
        // ok ends the loop early, and error keeps the message of the latest failure for the final
        // rejection.
        for (int attempt = 1; attempt <= 3 && !ok; attempt++) {
          HttpURLConnection con = null;
          try {
            con = (HttpURLConnection) new URL(raw).openConnection();
            con.setInstanceFollowRedirects(true);
            con.setUseCaches(false);
            con.setConnectTimeout(20000);
            con.setReadTimeout(60000);
            con.setRequestProperty("Cache-Control", "no-cache");
            con.setRequestProperty("Accept", "application/vnd.android.package-archive,*/*");
            con.connect();
            int code = con.getResponseCode();
            // Redirects are followed, so a final status of 400 or above, or an HTML body such as
            // an error page, counts as a failed attempt.
            if (code >= 400) throw new Exception("download " + code);
            String type = con.getContentType();
            if (type != null && type.toLowerCase().contains("text/html")) throw new Exception("html instead of apk");
            long expected = -1;
            // A missing header becomes the string "null", which fails to parse and leaves expected
            // at -1, so the length comparison below is skipped.
            try { expected = Long.parseLong(String.valueOf(con.getHeaderField("Content-Length"))); }
            catch (Exception ignored) {}
            if (tmp.exists()) tmp.delete();
            byte[] buf = new byte[65536];
            long total = 0;
            int n;
            try (InputStream in = con.getInputStream(); FileOutputStream fos = new FileOutputStream(tmp)) {
              while ((n = in.read(buf)) > 0) { fos.write(buf, 0, n); total += n; }
              fos.flush();
            }
            // Under 10000 bytes is not accepted as a package; when Content-Length was known the
            // byte count must match it exactly, so 500000 received of 600000 expected fails as
            // short.
            if (total < 10000) throw new Exception("too small " + total);
            if (expected > 0 && total != expected) throw new Exception("short " + total + "/" + expected);
            // An APK is a ZIP archive and starts with "PK"
            RandomAccessFile check = new RandomAccessFile(tmp, "r");
            int a = check.read();
            int b = check.read();
            check.close();
            if (a != 0x50 || b != 0x4B) throw new Exception("not an apk");
            // An old APK is deleted before the rename, and a failed delete ends the attempt
            // instead of leaving the old file in place.
            if (out.exists() && !out.delete()) throw new Exception("cannot replace apk");
            if (!tmp.renameTo(out)) throw new Exception("cannot save apk");
            ok = true;
            error = null;
          } catch (Exception e) {
            error = "download: " + e.getMessage();
            if (tmp.exists()) tmp.delete();
            // Each failed attempt waits longer before the next: 1.2 s after the first, 2.4 s after
            // the second, 3.6 s after the third.
            try { Thread.sleep(attempt * 1200L); } catch (InterruptedException ignored) {}
          } finally {
            if (con != null) con.disconnect();
          }
        }
        if (!ok) throw new Exception(error == null ? "download failed" : error);
      } catch (Exception e) {
        error = "download: " + e.getMessage();
      }
      final String err = error;
      final File apk = out;
      // error and out change inside the loop, so final copies are made for the lambda, which
      // resolves or rejects the call on the UI thread.
      getActivity().runOnUiThread(() -> {
        if (err != null) { call.reject(err); return; }
        try {
          // The authority must match the FileProvider declared for the app, and
          // FLAG_GRANT_READ_URI_PERMISSION lets the installer read the content URI it receives.
          Uri uri = FileProvider.getUriForFile(ctx, ctx.getPackageName() + ".fileprovider", apk);
          Intent i = new Intent(Intent.ACTION_VIEW);
          i.setDataAndType(uri, "application/vnd.android.package-archive");
          i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
          ctx.startActivity(i);
          // Resolves once the installer is launched; whether the user completes the install is not
          // reported back.
          JSObject r = new JSObject(); r.put("ok", true); call.resolve(r);
        } catch (Exception e2) {
          call.reject("install: " + e2.getMessage());
        }
      });
    }).start();
  }
}

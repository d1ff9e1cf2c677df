/*
 * Drives the Perms plugin through Page the way the page would, and checks two things: the JSON
 * answers, and what Robolectric's application shadow records (granted or denied permissions and
 * started activities). Calls that open a permission dialog are posted first, then the dialog is
 * answered with Page.answerPermissions, and only then is the answer awaited by its callback id,
 * because that answer comes after the dialog's result. The install test serves an apk and a
 * non-apk file from a temporary folder through a separate Stub process, then compares the
 * downloaded copy with the source. Each test starts its own ready page and closes it at the end.
 */
package com.zalnonex.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.provider.Settings;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Runtime and notification permissions, links and the app update, through the Perms plugin. */
@RunWith(RobolectricTestRunner.class)
public class PermsTest {
    /**
     * Gives each test a fresh folder for the files the stub serves; it is deleted after the test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The shadow of this application records the grants, denials and started activities that the
     * assertions read.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void requestAndRequestLocationAnswerWithGrants() throws Exception {
        Page page = Page.ready();
        // This uses post, not call, because the answer only arrives once answerPermissions below
        // has replied to the dialog.
        String id = page.post("Perms", "request", "{}");
        page.answerPermissions(true);
        // The data holds one boolean per permission kind that was asked for.
        JSONObject r = Page.answer(id).getJSONObject("data");
        assertTrue(r.getBoolean("microphone"));
        assertTrue(r.getBoolean("camera"));
        // Everything is already granted here, and no dialog is answered, so this call must return
        // without one.
        assertTrue(page.ok("Perms", "request", "{}").getBoolean("granted"));

        id = page.post("Perms", "requestLocation", "{}");
        // Denying the dialog must come back as granted false.
        page.answerPermissions(false);
        assertFalse(Page.answer(id).getJSONObject("data").getBoolean("granted"));
        // Granting both location permissions directly lets the next requestLocation report granted
        // without answering a dialog.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        assertTrue(page.ok("Perms", "requestLocation", "{}").getBoolean("granted"));
        page.close();
    }

    @Test
    public void notificationPermissionStateRequestAndSettings() throws Exception {
        Page page = Page.ready();
        // The state starts denied, yet the plugin still reports that it can ask.
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        JSONObject state = page.ok("Perms", "notifications", "{}");
        assertFalse(state.getBoolean("granted"));
        assertTrue(state.getBoolean("canRequest"));
        String id = page.post("Perms", "requestNotifications", "{}");
        page.answerPermissions(true);
        assertTrue(Page.answer(id).getJSONObject("data").getBoolean("granted"));
        assertTrue(page.ok("Perms", "notifications", "{}").getBoolean("granted"));

        page.ok("Perms", "openNotificationSettings", "{}");
        // getNextStartedActivity hands back the next intent the app started and consumes it.
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
        assertEquals("com.zalnonex.messenger", settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));
        page.close();
    }

    @Test
    public void openUrlStartsBrowserAndRejectsEmpty() {
        Page page = Page.ready();
        page.ok("Perms", "openUrl", "{\"url\":\"https://example.org/help\"}");
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.org/help", view.getDataString());
        // An empty url must fail. This uses call, since ok would throw on the failed answer.
        assertFalse(page.call("Perms", "openUrl", "{\"url\":\"\"}").optBoolean("success"));
        page.close();
    }

    @Test
    public void installDownloadsApkFromAllowedHostAndOpensInstaller() throws Exception {
        // Random(1) gives the same 20000 bytes on every run, and level 0 stores the entry without
        // compression.
        byte[] noise = new byte[20000];
        new Random(1).nextBytes(noise);
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(tmp.getRoot(), "app.apk")))) {
            zip.setLevel(0);
            zip.putNextEntry(new ZipEntry("classes.dex"));
            zip.write(noise);
        }
        // This file has the same bytes but no zip structure, so the download must be refused as
        // not an apk.
        try (FileOutputStream notApk = new FileOutputStream(new File(tmp.getRoot(), "notes.bin"))) {
            notApk.write(noise);
        }
        Page page = Page.ready();
        try (Stub stub = Stub.start(tmp.getRoot())) {
            assertTrue(page.ok("Perms", "install", "{\"url\":\"https://messenger.pages.dev/app.apk\"}").getBoolean("ok"));
            Intent installer = shadowOf(app).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, installer.getAction());
            assertEquals("application/vnd.android.package-archive", installer.getType());
            assertEquals("content://com.zalnonex.messenger.fileprovider/apk/messenger-update.apk", installer.getDataString());
            // Equal lengths show the whole file was copied into the app's external files folder.
            assertEquals(new File(tmp.getRoot(), "app.apk").length(),
                    new File(app.getExternalFilesDir(null), "apk/messenger-update.apk").length());

            assertTrue(page.call("Perms", "install", "{\"url\":\"https://messenger.pages.dev/notes.bin\"}")
                    .getJSONObject("error").getString("message").endsWith("not an apk"));
        }
        // These run after the stub is closed; their messages come from checks on the url alone.
        assertEquals("insecure url", page.call("Perms", "install", "{\"url\":\"http://messenger.pages.dev/app.apk\"}").getJSONObject("error").getString("message"));
        // A host that only ends in pages.dev, with no dot before it, is refused.
        assertEquals("untrusted host", page.call("Perms", "install", "{\"url\":\"https://evilpages.dev/app.apk\"}").getJSONObject("error").getString("message"));
        assertEquals("no url", page.call("Perms", "install", "{}").getJSONObject("error").getString("message"));
        page.close();
    }
}

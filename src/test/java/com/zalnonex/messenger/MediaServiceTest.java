/*
 * Follows media controls from the Notif plugin's mediaUpdate into MediaService, then back out as
 * msAction events on the page. update hands each intent the plugin starts to the same
 * ServiceController, so start ids climb as Android's would. The test checks the foreground
 * notification, and also the MediaSessionCompat state, which it reads by reflection. Art comes
 * from a data URL and from HTTPS, loaded off the main thread, so the test polls for it. Last, it
 * shows that art arriving after the service ends posts nothing.
 */
package com.zalnonex.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** Media controls, from Notif.mediaUpdate through MediaService to the page's media_* events. */
@RunWith(RobolectricTestRunner.class)
public class MediaServiceTest {
    // A 2x1 PNG.
    static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAIAAAABCAYAAAD0In+KAAAADklEQVR42mP4z8AAQv8BD/kD/Zh51wAAAAAASUVORK5CYII=";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The application whose started and stopped services are read from its shadow.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** Hands the running service the intent the plugin sent, as Android would. */
    private void update(Page page, ServiceController<MediaService> sc, String options) {
        page.ok("Notif", "mediaUpdate", options);
        // The plugin starts MediaService; the test takes that intent from the queue and checks
        // where it goes.
        Intent sent = shadowOf(app).getNextStartedService();
        assertEquals(MediaService.class.getName(), sent.getComponent().getClassName());
        sc.withIntent(sent).startCommand(0, 1);
    }

    /**
     * Art loads off the main thread, so this polls up to 500 times, 20 ms apart (about 10 s),
     * idling the looper each time so the loaded art can be posted.
     */
    private static Notification waitForArt(MediaService s) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            Page.idle();
            Notification n = shadowOf(s).getLastForegroundNotification();
            if (n.extras.getParcelable(Notification.EXTRA_LARGE_ICON) != null) return n;
            Thread.sleep(20);
        }
        throw new AssertionError("no art");
    }

    @Test
    public void mediaNotificationSessionButtonsAndArt() throws Exception {
        Page page = Page.ready();
        // Created but not started; update gives the service its first start.
        ServiceController<MediaService> sc = Robolectric.buildService(MediaService.class).create();
        update(page, sc,
                "{\"title\":\"Song\",\"artist\":\"Band\",\"playing\":true,\"position\":1500,\"duration\":90000,\"art\":\"data:image/png;base64," + PNG + "\"}");
        MediaService s = sc.get();
        Notification n = waitForArt(s);
        assertEquals(MediaService.ID, shadowOf(s).getLastForegroundNotificationId());
        assertEquals("Song", n.extras.getString(Notification.EXTRA_TITLE));
        // Three buttons: 0 is previous, 1 is play/pause (titled pause while playing), and 2 is
        // next.
        assertEquals(3, n.actions.length);
        assertEquals("Пауза", n.actions[1].title.toString());

        // The session as a media controller sees it (Robolectric's controllers are not wired to it).
        Object session = Page.field(Page.field(null, MediaService.class, "session"), null, "mImpl");
        MediaMetadataCompat meta = (MediaMetadataCompat) Page.field(session, null, "mMetadata");
        assertEquals("Band", meta.getString(MediaMetadataCompat.METADATA_KEY_ARTIST));
        assertEquals(90000, meta.getLong(MediaMetadataCompat.METADATA_KEY_DURATION));
        PlaybackStateCompat state = (PlaybackStateCompat) Page.field(session, null, "mPlaybackState");
        assertEquals(PlaybackStateCompat.STATE_PLAYING, state.getState());
        assertEquals(1500, state.getPosition());

        // Notification buttons and session commands go to the page.
        n.actions[2].actionIntent.send();
        sc.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        n.actions[0].actionIntent.send();
        sc.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 3);
        MediaSessionCompat.Callback callback = (MediaSessionCompat.Callback) Page.field(session, null, "mCallback");
        // onPause is sent as media_play_pause, and a seek carries its position in milliseconds as
        // text.
        callback.onPause();
        callback.onSeekTo(42000);
        Page.idle();
        assertEquals("[{\"action\":\"media_next\"}, {\"action\":\"media_prev\"}, {\"action\":\"media_play_pause\"}, "
                + "{\"action\":\"media_seek\",\"text\":\"42000\"}]", Page.events("msAction").toString());

        // Cover art over HTTPS from an allowed download host (the stand-in server).
        Files.write(new File(tmp.getRoot(), "cover.png").toPath(), android.util.Base64.decode(PNG, 0));
        // The stub serves the temporary folder, so the HTTPS art URL resolves to cover.png.
        try (Stub stub = Stub.start(tmp.getRoot())) {
            update(page, sc, "{\"title\":\"Next\",\"playing\":false,\"art\":\"https://messenger.pages.dev/cover.png\"}");
            Notification https = waitForArt(s);
            // With playing false, button 1 reads play, and the art is the PNG that is 2 pixels
            // wide.
            assertEquals("Играть", https.actions[1].title.toString());
            assertEquals(2, ((android.graphics.drawable.Icon) https.extras.getParcelable(Notification.EXTRA_LARGE_ICON)).getBitmap().getWidth());
        }

        // mediaStop stops MediaService and its notification goes away.
        page.ok("Notif", "mediaStop", "{}");
        assertTrue(shadowOf(app).getNextStoppedService().getComponent().getClassName().endsWith("MediaService"));
        assertNull(NotificationsTest.nm().getNotification(MediaService.ID));

        // Art that loads after the service has ended posts no notification. The loader is awaited
        // and the service called directly, so that nothing runs the loader's answer before the end.
        java.util.Set<Thread> running = Thread.getAllStackTraces().keySet();
        s.onStartCommand(new Intent().putExtra("art", "data:image/png;base64," + PNG), 0, 4);
        for (Thread t : Thread.getAllStackTraces().keySet()) if (!running.contains(t)) t.join(5000);
        // Destroy comes before any idle, so the loader's posted answer runs only after the service
        // has ended.
        sc.destroy();
        Page.idle();
        assertNull(NotificationsTest.nm().getNotification(MediaService.ID));
        page.close();
    }
}

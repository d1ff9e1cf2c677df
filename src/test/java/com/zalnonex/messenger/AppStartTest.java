/*
 * Starts MainActivity through Page and checks that the bridge loads the local page and registers
 * each named plugin. The second test shows what happens to launch and new-intent extras before the
 * page's Notif.ready handshake and after it. Notif actions are queued and then flushed in arrival
 * order, while alarm rings wait for Alarm.pending. It also covers the appVisible flag and delivery
 * to a newer activity once an older one closes.
 */
package com.zalnonex.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app starts with its plugins; launch extras wait for the page's handshake. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void startBuildsBridgeWithAllPlugins() {
        Page page = Page.start();
        // The bridge serves the page from localhost over HTTPS.
        assertEquals("https://localhost", shadowOf(page.webView()).getLastLoadedUrl());
        for (String name : new String[]{"Perms", "Gallery", "Widget", "Notif", "Alarm", "PushNotifications"}) {
            // The plugin name is the assert message, so a failure names the missing plugin.
            assertNotNull(name, page.activity.getBridge().getPlugin(name));
        }
        page.close();
    }

    @Test
    public void launchExtrasQueueUntilReadyThenFlushInOrder() {
        // The launch intent's extras are held back, because Page.start does not perform the
        // handshake.
        Intent launch = new Intent(Intent.ACTION_MAIN)
                .putExtra("msAction", "open_chat").putExtra("msChat", "c1").putExtra("msText", "hi");
        Page page = Page.start(launch);
        // New intents that arrive before ready join the queue behind the launch extras.
        page.controller.newIntent(new Intent().putExtra("msAction", "mark_read").putExtra("msChat", "c2"));
        page.controller.newIntent(new Intent().putExtra("alarmRing", "{\"id\":\"r1\"}"));
        Page.idle();
        assertTrue(Page.events("msAction").isEmpty());
        assertTrue(Page.events("msAlarm").isEmpty());

        // Ready sends both queued actions in the order they arrived, with msChat and msText
        // renamed to chatId and text.
        page.ok("Notif", "ready", "{}");
        assertEquals(2, Page.events("msAction").size());
        assertEquals("{\"action\":\"open_chat\",\"text\":\"hi\",\"chatId\":\"c1\"}", Page.events("msAction").get(0));
        assertEquals("{\"action\":\"mark_read\",\"chatId\":\"c2\"}", Page.events("msAction").get(1));
        // Alarm rings wait for Alarm.pending; once ready, a new one goes straight to the page.
        assertEquals("{\"id\":\"r1\"}", page.ok("Alarm", "pending", "{}").optString("ring"));
        page.controller.newIntent(new Intent().putExtra("alarmRing", "{\"id\":\"r2\"}"));
        assertEquals("{\"id\":\"r2\"}", Page.events("msAlarm").get(0));

        // setVisible with no visible key counts as false.
        page.ok("Notif", "setVisible", "{\"visible\":true}");
        assertTrue(MainActivity.appVisible);
        page.ok("Notif", "setVisible", "{}");
        assertTrue(!MainActivity.appVisible);

        // A newer instance's page is still reached after the older instance ends.
        Page newer = Page.ready();
        page.close();
        newer.controller.newIntent(new Intent().putExtra("msAction", "mark_read"));
        assertEquals("[{\"action\":\"mark_read\"}]", Page.events("msAction").toString());
        newer.close();
    }
}

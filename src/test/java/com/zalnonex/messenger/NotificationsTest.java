/*
 * Posts message, call, schedule and push notifications through Notif and CornMessagingService,
 * then reads them back from ShadowNotificationManager by tag and id. Each test starts with a ready
 * page set to not visible, because notifications show only when the page is hidden unless a call
 * forces one. Button and answer intents are sent as the system would send them, and the msAction
 * events they give the page are checked in order. message, call and nm are static, so other tests
 * use them to find these notifications.
 */
package com.zalnonex.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;
import androidx.core.app.RemoteInput;

import com.google.firebase.messaging.RemoteMessage;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

/** Message, action, call, mute, schedule and push notifications, started as the app starts them. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private Page page;

    @Before
    public void start() {
        page = Page.ready();
        page.ok("Notif", "setVisible", "{\"visible\":false}");
    }

    @After
    public void close() {
        page.close();
    }

    static ShadowNotificationManager nm() {
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class));
    }

    static Notification message(String chat) {
        // The id is 7400 plus CornNotifs.hash of the tag modulo 400, so two chats can share an id;
        // the tag keeps their notifications apart.
        return nm().getNotification("chat:" + chat, 7400 + CornNotifs.hash("chat:" + chat) % 400);
    }

    static Notification call() {
        return nm().getNotification(CornNotifs.CALL_TAG, CornNotifs.CALL_ID);
    }

    @Test
    public void messageNotificationPerChatAndNoneWhileVisible() {
        page.ok("Notif", "notifyMessage", "{\"chatId\":\"c1\",\"title\":\"Anna\",\"body\":\"Hi\"}");
        Notification n = message("c1");
        assertEquals(CornNotifs.CH_MSG, n.getChannelId());
        NotificationCompat.MessagingStyle style = NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(n);
        assertEquals("Hi", style.getMessages().get(0).getText().toString());
        assertEquals("Anna", style.getConversationTitle().toString());
        // Button 0 takes typed text through one remote input; button 1 marks the chat read.
        assertEquals(1, n.actions[0].getRemoteInputs().length);
        assertEquals("Прочитать", n.actions[1].title.toString());

        page.ok("Notif", "cancelMessage", "{\"chatId\":\"c1\"}");
        assertNull(message("c1"));

        // While the page is visible, neither a message nor a call is posted.
        page.ok("Notif", "setVisible", "{\"visible\":true}");
        page.ok("Notif", "notifyMessage", "{\"chatId\":\"c2\",\"body\":\"x\"}");
        page.ok("Notif", "notifyCall", "{\"chatId\":\"c2\"}");
        assertEquals(0, nm().size());

        // test posts a message for chat "test" and a call even while the page is visible.
        page.ok("Notif", "test", "{}");
        assertNotNull(message("test"));
        assertNotNull(call());
    }

    @Test
    public void notificationActionsReachThePage() throws Exception {
        page.ok("Notif", "notifyMessage", "{\"chatId\":\"c1\",\"title\":\"Anna\",\"body\":\"Hi\"}");
        Notification n = message("c1");
        Intent typed = new Intent();
        Bundle text = new Bundle();
        // The padded reply reaches the page trimmed, as "hello".
        text.putCharSequence(CornNotifs.REPLY_KEY, " hello ");
        RemoteInput.addResultsToIntent(new RemoteInput[]{new RemoteInput.Builder(CornNotifs.REPLY_KEY).build()}, typed, text);
        n.actions[0].actionIntent.send(app, 0, typed);
        n.actions[1].actionIntent.send();
        Intent empty = new Intent();
        text.putCharSequence(CornNotifs.REPLY_KEY, "  ");
        RemoteInput.addResultsToIntent(new RemoteInput[]{new RemoteInput.Builder(CornNotifs.REPLY_KEY).build()}, empty, text);
        // A reply of only spaces sends no event.
        n.actions[0].actionIntent.send(app, 0, empty);

        page.ok("Notif", "notifyCall", "{\"chatId\":\"c9\",\"name\":\"Bob\"}");
        ((PendingIntent) call().extras.getParcelable(Notification.EXTRA_ANSWER_INTENT)).send();
        Page.idle(); // the answer's broadcast cancels the call before the next one is posted
        page.ok("Notif", "notifyCall", "{\"chatId\":\"c9\",\"name\":\"Bob\"}");
        ((PendingIntent) call().extras.getParcelable(Notification.EXTRA_DECLINE_INTENT)).send();
        Page.idle();
        assertEquals("[{\"action\":\"send\",\"chatId\":\"c1\",\"text\":\"hello\"}, {\"action\":\"mark_read\",\"chatId\":\"c1\"}, "
                + "{\"action\":\"accept_call\",\"chatId\":\"c9\"}, {\"action\":\"decline_call\",\"chatId\":\"c9\"}]",
                Page.events("msAction").toString());
        // The reply and the mark-read cleared c1's notification.
        assertNull(message("c1"));
        assertNull(call());

        // c100 and c218 share their request codes, yet each notification keeps its own chat.
        page.ok("Notif", "notifyMessage", "{\"chatId\":\"c100\",\"body\":\"a\"}");
        page.ok("Notif", "notifyMessage", "{\"chatId\":\"c218\",\"body\":\"b\"}");
        // The content intent of the chat-c100 notification still carries c100 as msChat.
        assertEquals("c100", shadowOf(message("c100").contentIntent).getSavedIntent().getStringExtra("msChat"));
        message("c100").actions[1].actionIntent.send();
        List<String> events = Page.events("msAction");
        assertEquals("{\"action\":\"mark_read\",\"chatId\":\"c100\"}", events.get(events.size() - 1));

        // Without a ready page, the action opens MainActivity with it.
        page.close();
        // With the page closed, dispatch opens MainActivity and carries the action and chat as
        // extras.
        NotifActionReceiver.dispatch(app, "mark_read", "c1", null);
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("mark_read", opened.getStringExtra("msAction"));
        assertEquals("c1", opened.getStringExtra("msChat"));
        // A new page, so @After has one to close.
        page = Page.start();
    }

    @Test
    public void callNotificationWithAnswerAndDecline() {
        page.ok("Notif", "notifyCall", "{\"chatId\":\"c9\",\"name\":\"Bob\"}");
        Notification n = call();
        // The call uses Android's CallStyle template, with a full-screen intent and answer and
        // decline intents.
        assertEquals("android.app.Notification$CallStyle", n.extras.getString(Notification.EXTRA_TEMPLATE));
        assertEquals("Bob", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(CornNotifs.CH_CALL, n.getChannelId());
        assertEquals(Notification.CATEGORY_CALL, n.category);
        assertNotNull(n.fullScreenIntent);
        assertNotNull(n.extras.getParcelable(Notification.EXTRA_ANSWER_INTENT));
        assertNotNull(n.extras.getParcelable(Notification.EXTRA_DECLINE_INTENT));
        assertFalse(n.extras.getBoolean(Notification.EXTRA_CALL_IS_VIDEO));
        // Posting again with video true marks the call as video.
        page.ok("Notif", "notifyCall", "{\"chatId\":\"c9\",\"name\":\"Bob\",\"video\":true}");
        assertTrue(call().extras.getBoolean(Notification.EXTRA_CALL_IS_VIDEO));
        page.ok("Notif", "cancelCall", "{}");
        assertNull(call());
    }

    @Test
    public void mutedChatsGetNoNotifications() {
        // Muting c1 and c3 leaves only c2's message.
        page.ok("Notif", "setMuted", "{\"ids\":[\"c1\",\"c3\"]}");
        page.ok("Notif", "notifyMessage", "{\"chatId\":\"c3\",\"body\":\"x\"}");
        page.ok("Notif", "notifyCall", "{\"chatId\":\"c1\"}");
        page.ok("Notif", "notifyMessage", "{\"chatId\":\"c2\",\"body\":\"x\"}");
        assertEquals(1, nm().size());
        assertNotNull(message("c2"));

        // all mutes every chat; an empty ids list then lets calls through again.
        page.ok("Notif", "setMuted", "{\"all\":true}");
        page.ok("Notif", "notifyMessage", "{\"chatId\":\"c4\",\"body\":\"x\"}");
        assertNull(message("c4"));
        page.ok("Notif", "setMuted", "{\"ids\":[]}");
        page.ok("Notif", "notifyCall", "{\"chatId\":\"c1\"}");
        assertNotNull(call());
    }

    @Test
    public void scheduleNotificationOnWithTextFromWidgetAndOff() {
        // Title, text and big text are shown as given.
        page.ok("Notif", "schedule", "{\"enabled\":true,\"title\":\"Пары\",\"text\":\"Сейчас: Физика\",\"big\":\"1. Физика\"}");
        Notification n = nm().getNotification(CornNotifs.SCHED_TAG, CornNotifs.SCHED_ID);
        assertEquals("Пары", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Сейчас: Физика", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("1. Физика", n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());

        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        // Widget data for today: row 0 spans 0 to 1440 minutes, so it counts as the current lesson
        // at any hour.
        app.getSharedPreferences(ScheduleWidget.PREFS, 0).edit().putString("group", "ИСП-21-1").putString("dateKey", today)
                .putInt("rowCount", 1).putString("row0_n", "1").putString("row0_t", "Химия").putString("row0_s", "08:30–10:00")
                .putInt("row0_start", 0).putInt("row0_end", 24 * 60).commit();
        // Given no text, the notification builds its title from the group and its text from the
        // current row.
        page.ok("Notif", "schedule", "{\"enabled\":true}");
        n = nm().getNotification(CornNotifs.SCHED_TAG, CornNotifs.SCHED_ID);
        assertEquals("Расписание · ИСП-21-1", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Сейчас 08:30–10:00: Химия", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertTrue(n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString().contains("1. Химия 08:30–10:00"));

        // Turning the schedule off removes its notification.
        page.ok("Notif", "schedule", "{\"enabled\":false}");
        assertNull(nm().getNotification(CornNotifs.SCHED_TAG, CornNotifs.SCHED_ID));
    }

    @Test
    public void pushTokenAndMessagesReachPluginAndNotify() {
        // post returns listener ids, and the events are delivered as answers to those ids.
        String tokens = page.post("PushNotifications", "addListener", "{\"eventName\":\"registration\"}");
        String received = page.post("PushNotifications", "addListener", "{\"eventName\":\"pushNotificationReceived\"}");
        // The messaging service is built directly, and its callbacks are called by hand.
        CornMessagingService fcm = Robolectric.buildService(CornMessagingService.class).create().get();
        fcm.onNewToken("tok-1");
        assertEquals("tok-1", Page.answer(tokens).optJSONObject("data").optString("value"));

        fcm.onMessageReceived(push("message", "c5", "0"));
        // The push's data bundle reaches the listener nested under data, and also posts a message
        // notification.
        assertEquals("c5", Page.answer(received).optJSONObject("data").optJSONObject("data").optString("chatId"));
        assertEquals("Anna", message("c5").extras.getCharSequence(Notification.EXTRA_CONVERSATION_TITLE).toString());
        fcm.onMessageReceived(push("call", "c6", "0"));
        assertEquals("Bob", call().extras.getString(Notification.EXTRA_TITLE));

        // A visible, loaded page gets no system notification unless the message forces one.
        page.ok("Notif", "setVisible", "{\"visible\":true}");
        fcm.onMessageReceived(push("message", "c7", "0"));
        assertNull(message("c7"));
        // force "1" posts even while the page is visible.
        fcm.onMessageReceived(push("message", "c8", "1"));
        assertNotNull(message("c8"));
    }

    /**
     * Builds a push with every field, so one bundle serves both message and call types; name is
     * the caller's name.
     */
    private static RemoteMessage push(String type, String chat, String force) {
        Bundle b = new Bundle();
        b.putString("type", type);
        b.putString("chatId", chat);
        b.putString("title", "Anna");
        b.putString("body", "Hi");
        b.putString("name", "Bob");
        b.putString("force", force);
        return new RemoteMessage(b);
    }
}

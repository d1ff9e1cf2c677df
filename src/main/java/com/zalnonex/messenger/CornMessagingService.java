/*
 * Hands each new push token and incoming message to the Capacitor push notifications plugin, then
 * shows its own local notification built from the message's data map. The local notification is
 * skipped when MainActivity's static appVisible and pageReady flags are both set, unless the data
 * has force "1". A data type of "call" produces an incoming call notification through
 * CornNotifs.showCall, and any other type produces a chat message through CornNotifs.showMessage.
 */
package com.zalnonex.messenger;

import com.capacitorjs.plugins.pushnotifications.PushNotificationsPlugin;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class CornMessagingService extends FirebaseMessagingService {
    @Override
    public void onNewToken(String token) {
        try {
            PushNotificationsPlugin.onNewToken(token);
        } catch (Throwable ignored) {
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        try {
            PushNotificationsPlugin.sendRemoteMessage(remoteMessage);
        } catch (Throwable ignored) {
        }
        // A separate try block, so a throw from the plugin cannot stop the local notification, and
        // any failure here is dropped silently.
        try {
            Map<String, String> data = remoteMessage.getData();
            String type = data.get("type");
            String chatId = data.get("chatId") == null ? "" : data.get("chatId");
            boolean force = "1".equals(data.get("force"));

            if (MainActivity.appVisible && MainActivity.pageReady && !force) return;

            if ("call".equals(type)) {
                String name = data.get("name");
                // The caller name falls back from "name" to "body" to "title" and may still be
                // null, in which case showCall uses its own default.
                if (name == null || name.isEmpty()) name = data.get("body");
                if (name == null || name.isEmpty()) name = data.get("title");
                // Video is chosen by video "1" or by a title containing "видео" in any case, so a
                // title like "Видеозвонок" also counts.
                boolean video = "1".equals(data.get("video")) || (data.get("title") != null && data.get("title").toLowerCase().contains("видео"));
                CornNotifs.showCall(this, chatId, name, video);
            } else {
                String title = data.get("title");
                String body = data.get("body");
                CornNotifs.showMessage(this, chatId, (title == null || title.isEmpty()) ? "Сообщение" : title, body == null ? "" : body);
            }
        } catch (Throwable ignored) {
        }
    }
}

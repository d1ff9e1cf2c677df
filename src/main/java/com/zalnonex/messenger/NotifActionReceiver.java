/*
 * Handles taps on notification action buttons: a reply, a mark-read, or a call answer or decline
 * first cancels the matching notification through CornNotifs, then dispatch turns the action into
 * a small JSON command. The command goes to the live page through MainActivity.dispatchToPage when
 * that accepts it; otherwise MainActivity is started with the same fields as intent extras.
 */
package com.zalnonex.messenger;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.app.RemoteInput;

import org.json.JSONObject;

public class NotifActionReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    if (intent == null) return;
    String action = intent.getAction();
    String chatId = intent.getStringExtra("chatId");
    // A missing chatId becomes empty so the cancel calls get a non-null id; dispatch then leaves
    // the empty id out of the JSON.
    if (chatId == null) chatId = "";

    if (CornNotifs.A_REPLY.equals(action)) {
      Bundle results = RemoteInput.getResultsFromIntent(intent);
      CharSequence t = results != null ? results.getCharSequence(CornNotifs.REPLY_KEY) : null;
      String text = t == null ? "" : t.toString().trim();
      CornNotifs.cancelMessage(context, chatId);
      // A blank or whitespace-only reply only dismisses the notification and sends nothing.
      if (!text.isEmpty()) dispatch(context, "send", chatId, text);
      return;
    }
    if (CornNotifs.A_READ.equals(action)) {
      CornNotifs.cancelMessage(context, chatId);
      dispatch(context, "mark_read", chatId, null);
      return;
    }
    if (CornNotifs.A_ANSWER.equals(action)) {
      CornNotifs.cancelCall(context);
      dispatch(context, "accept_call", chatId, null);
      return;
    }
    if (CornNotifs.A_DECLINE.equals(action)) {
      CornNotifs.cancelCall(context);
      dispatch(context, "decline_call", chatId, null);
    }
  }

  static void dispatch(Context context, String action, String chatId, String text) {
    JSONObject o = new JSONObject();
    try {
      o.put("action", action);
      if (chatId != null && !chatId.isEmpty()) o.put("chatId", chatId);
      if (text != null) o.put("text", text);
    } catch (Exception ignored) { return; }
    if (MainActivity.dispatchToPage(o.toString())) return;
    // Fallback when the page does not take the command; NEW_TASK is needed to start an activity
    // from a receiver's context, and an empty chatId is still passed here as msChat.
    Intent i = new Intent(context, MainActivity.class);
    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
      | Intent.FLAG_ACTIVITY_SINGLE_TOP
      | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    i.putExtra("msAction", action);
    if (chatId != null) i.putExtra("msChat", chatId);
    if (text != null) i.putExtra("msText", text);
    try { context.startActivity(i); } catch (Exception ignored) {}
  }
}

package com.zaltatra.alpha;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.zaltatra.alpha.msg.PushNotification;
import com.zaltatra.alpha.net.HTTPResponseHandler;
import com.zaltatra.alpha.net.PostForPushAsyncSender;
import com.zaltatra.alpha.util.MessageUtils;
import com.zaltatra.alpha.util.MessageUtils.MessageType;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

/**
 * Receives com.zaltatra.alpha.CHECK_FOR_MESSAGES: fetches the pushes waiting on the server one at a
 * time, off the main thread, and hands each to PushMessageHandler until none is left (404).
 */
public class CheckMessagesReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		check(context.getApplicationContext());
	}

	private static void check(final Context context) {
		SharedPreferences prefs = context.getSharedPreferences("prefernces_file", Context.MODE_PRIVATE);
		new PostForPushAsyncSender(AbstractIntentService.getUrlForMessage(context, MessageType.CHECK), new HTTPResponseHandler<PushNotification>() {
			@Override
			public void processResponse(ResponseEntity<PushNotification> response) {
				// null: the server was not reached; any status but OK: nothing (more) is waiting.
				if (response != null && response.getStatusCode() == HttpStatus.OK) {
					PushNotification push = response.getBody();
					Intent handle = new Intent(context, PushMessageHandler.class);
					handle.putExtra("srcId", push.getSrcId());
					handle.putExtra("sequenceNumber", push.getSequenceNumber());
					handle.putExtra("messageType", push.getMessageType());
					handle.putExtra("data", push.getData());
					handle.putExtra("messageId", push.getMessageId());
					handle.putExtra("srcName", push.getSrcName());
					handle.putExtra("srcDevice", push.getSrcDevice());
					context.startService(handle);
					check(context);
				}
			}
		}).execute(MessageUtils.createCheckMessage(prefs.getString("mySessionId", "")));
	}
}

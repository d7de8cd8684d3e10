/*
 * Shows the offer or request prompt for the current remote contact, choosing text and action by
 * the application's current state. getMessage raises a notification and builds the text.
 * onApproval sends the matching SenderService action: SendInfo plus a closing message after an
 * offer, or SendAccept plus the management list after system information arrived. Any other state
 * finishes the activity.
 */
package com.zaltatra.alpha;

import android.content.Intent;
import android.os.Bundle;

import com.zaltatra.alpha.db.Contact;
import com.zaltatra.alpha.remote.RemoteManagementListActivity;
import com.zaltatra.alpha.util.StringUtils;

public class SimpleDisplayMessageActivity extends AbstractDisplayMessageActivity {
	@Override
	protected void onApproval() {
		ZikkApplication.State state = getMyState();

		Intent intent = new Intent(this, SenderService.class);
		Contact dst = getDst();
		intent.putExtra("dstId", dst.getId());
		intent.putExtra("dstName", dst.getName());

		switch (state) {
		case TARGET_OFFER_RECEIVED:
			// The state moves forward first, so a repeated approval lands in the default branch
			// and finishes.
			setMyState(ZikkApplication.State.TARGET_SYSTEM_INFORMATION_SENT);
			intent.setAction("com.zaltatra.alpha.SendInfo");
			startService(intent);
			
			showClosingMessage(getString(R.string.target_accepted_offer_message).replace("NAME",getRemoteContact().getName()), null);
			break;
		case ADMIN_SYSTEM_INFORMATION_RECEIVED:
			// Unlike the offer branch, the state is left unchanged here.
			intent.setAction("com.zaltatra.alpha.SendAccept");
			startService(intent);
			startActivity(new Intent(this, RemoteManagementListActivity.class));
			finish();
			break;
		default:
			logWarning("Invalid state "+state);
			finish();
		}
	}

	@Override
	protected String getMessage() {
		Bundle extras = getIntent().getExtras();
		// Extras may be null; the request lookup below is guarded the same way.
		if (extras != null) {
			extras.remove("playLongSound");
			extras.remove("playShortSound");
		}
		String message = "";
		ZikkApplication.State state = getMyState();
		String contactName = getRemoteContact().getName();

		switch (state) {
		case TARGET_OFFER_RECEIVED:
			displayNotification(R.string.notification_offer_from_admin, contactName, extras);
			message = getString(R.string.offer_message).replace("NAME", contactName);
			break;
		case ADMIN_SYSTEM_INFORMATION_RECEIVED:
			displayNotification(R.string.notification_request_from_target, contactName, extras);
			message = getString(R.string.request_message);
			String specificRequests = null;
			if (extras != null) specificRequests = extras.getString("message");
			if (StringUtils.isNotEmpty(specificRequests)) {
				message += getString(R.string.specific_requests)+specificRequests;
			}
			// NAME is replaced after the specific requests are appended, so a NAME inside them is
			// replaced too.
			message = message.replace("NAME", contactName);
			break;
		default:
			logWarning("Invalid state "+state);
			finish();
		}
		return message;
	}

	@Override
	protected Contact getDst() {
		// Here the destination is the current remote contact, since no session switch is involved.
		return getRemoteContact();
	}
}

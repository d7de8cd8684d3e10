/*
 * Asks the user whether to end the current remote session in favour of a new contact's offer or
 * request, and on approval switches the session to that contact. getMessage reads the message
 * type, message id and source contact from the launching intent's extras and stores them in
 * fields. onApproval depends on those fields. On approval, an abort goes through SenderService to
 * the current remote contact. Then the source contact becomes the remote contact. Finally, either
 * system information is sent (PLAIN) or requested (INFO). For INFO, ResponseReceiver waits for the
 * MESSAGE_SENT broadcast and then opens the management list or shows an error.
 */
package com.zaltatra.alpha;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.zaltatra.alpha.db.Contact;
import com.zaltatra.alpha.remote.RemoteManagementListActivity;
import com.zaltatra.alpha.util.MessageUtils;
import com.zaltatra.alpha.util.StringUtils;

import org.springframework.http.HttpStatus;

public class SessionInterruptActivity extends AbstractDisplayMessageActivity {
	private MessageUtils.MessageType messageType;
	private long messageId;
	private Contact sourceContact;
	
	private ResponseReceiver mResponseReceiver;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected String getMessage() {
		String message = "";
		Bundle extras = getIntent().getExtras();

		String messageTypeString = extras.getString("messageType");
		messageType = StringUtils.isNotEmpty(messageTypeString) ? MessageUtils.MessageType.valueOf(messageTypeString) : null;
		
		String messageIdString = extras.getString("messageId");
		// A missing id becomes -1, the same default onRestoreInstanceState falls back to.
		messageId = StringUtils.isNotEmpty(messageIdString) ? Long.valueOf(messageIdString) : -1;
		
		// srcId has no emptiness check, so it must be present and numeric or Long.valueOf throws
		// before the type is even checked.
		long srcId = Long.valueOf(extras.getString("srcId"));
		String srcName = extras.getString("srcName");
		String srcDevice = extras.getString("srcDevice");
		sourceContact = new Contact(srcId, srcName, srcDevice);
		
		// With no type the activity finishes and the empty message is returned without placeholder
		// replacement.
		if (messageType == null) {
			logWarning("Missing message type");
			finish();
			return message;
		}
		switch (messageType) {
		case PLAIN:
			message = getString(R.string.session_interrupted_by_offer);
			break;
		case INFO:
			message = getString(R.string.session_interrupted_by_request);
			String description = getIntent().getExtras().getString("message");
			if (StringUtils.isNotEmpty(description)) {
				message += getString(R.string.specific_requests)+description;
			}
			break;
		default:
			logWarning("Inavlid message type "+messageType.toString());
			finish();
			break;
		}
		// The remote contact has not been switched yet, so CURRENT names the running session's
		// contact while NEW names the interrupting one.
		return message.replace("NEW", srcName).replace("CURRENT", getRemoteContact().getName());
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The receiver exists only after an INFO approval and may already have unregistered itself
		// in onReceive, so a second unregister's exception is swallowed.
		if (mResponseReceiver != null) {
			try {
				unregisterReceiver(mResponseReceiver);
			} catch (Exception e) {
			}
		}
	}

	@Override
	protected void onApproval() {
		// first abort current session
		Intent abortIntent = new Intent(SessionInterruptActivity.this, SenderService.class);
		abortIntent.setAction("com.zaltatra.alpha.SendAbort");
		// Read before setRemoteContact below, so the abort targets the session being replaced;
		// interruptAccepted marks it as caused by accepting the interrupt.
		Contact dst = getRemoteContact();
		abortIntent.putExtra("dstId", dst.getId());
		abortIntent.putExtra("dstName", dst.getName());
		abortIntent.putExtra("interruptAccepted", true);
		startService(abortIntent);
		
		// From here on getRemoteContact returns the interrupting contact.
		setRemoteContact(sourceContact);
		
		saveLastSessionActivityTime();
		
		// now process the new session
		Intent sendIntent = new Intent(SessionInterruptActivity.this, SenderService.class);
		sendIntent.putExtra("dstId", sourceContact.getId());
		sendIntent.putExtra("dstName", sourceContact.getName());

		switch (messageType) {
		case PLAIN:
			setMyState(ZikkApplication.State.TARGET_SYSTEM_INFORMATION_SENT);
			sendIntent.setAction("com.zaltatra.alpha.SendInfo");
			startService(sendIntent);
			showClosingMessage(getString(R.string.target_accepted_offer_message).replace("NAME", sourceContact.getName()), null);
			break;
		case INFO:
			setMyState(ZikkApplication.State.ADMIN_SYSTEM_INFORMATION_RECEIVED);
			// The dialog is indeterminate and not cancelable, so it stays until ResponseReceiver
			// cancels it.
			showProgressDialog(ProgressDialog.show(SessionInterruptActivity.this, null, getString(R.string.connecting), true, false));
			IntentFilter statusIntentFilter = new IntentFilter("com.zaltatra.alpha.MESSAGE_SENT");
			statusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			mResponseReceiver = new ResponseReceiver();
			// Registered before GetInfo is started so the MESSAGE_SENT broadcast cannot arrive
			// before anyone listens.
			registerReceiver(mResponseReceiver, statusIntentFilter);

			sendIntent.setAction("com.zaltatra.alpha.GetInfo");
			sendIntent.putExtra("messageId", messageId);
			startService(sendIntent);
			break;
		default:
			logWarning("Invalid message type");
			finish();
			break;
		}
	}
	
	@Override
	protected void onRestoreInstanceState(
			Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		if (savedInstanceState != null) {
			// Only the id is restored; type and source contact are re-read from the intent by
			// getMessage.
			messageId = savedInstanceState.getLong("messageId", -1);
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putLong("messageId", messageId);
		super.onSaveInstanceState(outState);
	}
	
	@Override
	protected Contact getDst() {
		// Before approval the remote contact is still the old session, so the destination is the
		// interrupting contact instead.
		return sourceContact;
	}
	
	public class ResponseReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			cancelProgressDialog();

			// One-shot: the receiver removes itself on the first broadcast.
			try {
				unregisterReceiver(mResponseReceiver);
			} catch (Exception e) {
			}
			boolean success = false;
			try {
				Bundle extras = intent.getExtras();
				// Only HttpStatus.OK counts as success; null extras, a missing status or a failed
				// cast all end in the error message.
				HttpStatus status = (HttpStatus)extras.getSerializable("com.zaltatra.alpha.Status");
				if (status == HttpStatus.OK) {
					success = true;
					startActivity(new Intent(SessionInterruptActivity.this, RemoteManagementListActivity.class));
					finish();
				}
			} catch (Exception e) {
				logError("ResponseReceiver", e);
			}
			if (!success) {
				showClosingMessage(getString(R.string.default_error_message), getString(R.string.error));
			}
		}
	}
}

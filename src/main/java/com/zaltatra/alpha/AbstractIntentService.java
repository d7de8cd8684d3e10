/*
 * Gives the app's background services one way to reach the state they share: the private
 * preferences file prefernces_file (user id, session id, state, push sequence number, last session
 * activity time) and the fields held by ZikkApplication. The getters read the file on every call
 * and never cache, so a value committed elsewhere is seen at once, for example by
 * CheckMessagesReceiver or ZikkApplication. The preference setters use commit, which writes before
 * it returns. Message URLs are built from the stored server URL.
 */
package com.zaltatra.alpha;

import android.app.IntentService;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.zaltatra.alpha.db.Contact;
import com.zaltatra.alpha.settings.Info;
import com.zaltatra.alpha.settings.Setup;
import com.zaltatra.alpha.util.MessageUtils.MessageType;

import java.util.Locale;

/**
 * Base of the app's services: the same preferences as AbstractActivity, and the server's URLs.
 */
public abstract class AbstractIntentService extends IntentService {

	/**
	 * The name handed to the IntentService worker, reused as the log tag.
	 */
	protected final String tag;

	public AbstractIntentService(String name) {
		super(name);
		tag = name;
	}

	public SharedPreferences getMyPrefernces() {
		return getSharedPreferences("prefernces_file", MODE_PRIVATE);
	}

	public long getMyUserId() {
		// -1 until a user id has been stored.
		return getMyPrefernces().getLong("myUserId", -1);
	}

	public String getMySessionId() {
		return getMyPrefernces().getString("mySessionId", "");
	}

	/**
	 * The server's base URL, from the setting serverUrl; the default is the string server_url.
	 */
	public static String getServerUrl(Context context) {
		return context.getSharedPreferences("prefernces_file", MODE_PRIVATE).getString("serverUrl",
				context.getString(R.string.server_url));
	}

	public static String getUrlForMessage(Context context, MessageType messageType) {
		// The base and the lowercased enum name are joined with nothing between them, so
		// MessageType.CHECK gives the server URL followed directly by check.
		return getServerUrl(context) + messageType.name().toLowerCase(Locale.US);
	}

	public String getUrlForMessage(MessageType messageType) {
		return getUrlForMessage(this, messageType);
	}

	public void setRemoteContact(Contact remoteContact) {
		((ZikkApplication) getApplicationContext()).setRemoteContact(remoteContact);
	}

	public void setRemoteInfo(Info remoteInfo) {
		((ZikkApplication) getApplicationContext()).setRemoteInfo(remoteInfo);
	}

	public void setSetup(Setup setup) {
		((ZikkApplication) getApplicationContext()).setSetup(setup);
	}

	public ZikkApplication.State getMyState() {
		// The state is stored as its ordinal; with nothing stored, ordinal 0 maps to NULL.
		return ZikkApplication.stateArray.get(getMyPrefernces().getInt("myState",
				ZikkApplication.State.NULL.ordinal()));
	}

	public void setMyState(ZikkApplication.State myState) {
		Log.d(tag, "Changing myState from " + getMyState() + " to " + myState);
		getMyPrefernces().edit().putInt("myState", myState.ordinal()).commit();
	}

	public long getPushSequenceNumber() {
		return getMyPrefernces().getLong("pushSequenceNumber", 0);
	}

	public void setPushSequenceNumber(long pushSequenceNumber) {
		getMyPrefernces().edit().putLong("pushSequenceNumber", pushSequenceNumber).commit();
	}

	public long getLastSessionActivityTime() {
		return getMyPrefernces().getLong("lastSessionActivityTime", 0);
	}

	public void saveLastSessionActivityTime() {
		getMyPrefernces().edit().putLong("lastSessionActivityTime", System.currentTimeMillis()).commit();
	}

	/**
	 * Back to REGISTERED with no remote contact, as AbstractActivity.clearSessionInfo.
	 */
	protected void clearSessionInfo() {
		setMyState(ZikkApplication.State.REGISTERED);
		setRemoteContact(null);
		saveLastSessionActivityTime();
	}
}

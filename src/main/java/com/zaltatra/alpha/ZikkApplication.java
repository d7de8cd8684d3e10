package com.zaltatra.alpha;

import android.app.Application;
import android.content.SharedPreferences;

import com.zaltatra.alpha.db.Contact;
import com.zaltatra.alpha.db.ContactsDatabaseHelper;
import com.zaltatra.alpha.settings.Info;
import com.zaltatra.alpha.settings.Setup;
import com.zaltatra.alpha.settings.SharedFile;

import java.util.Arrays;
import java.util.List;

/**
 * Holds what the app's components share while it runs: the pending or received setup, the other
 * phone's info, the other user and the shared file.
 */
public class ZikkApplication extends Application {

	/**
	 * Stored by ordinal in the preferences, so the order stays as it is.
	 */
	public static enum State {
		NULL, REGISTERED, ADMIN_OFFER_SENT, ADMIN_SYSTEM_INFORMATION_RECEIVED, ADMIN_ACTIONS_SENT,
		TARGET_OFFER_RECEIVED, TARGET_SYSTEM_INFORMATION_SENT, TARGET_REQUEST_APPROVED,
		TARGET_ACTIONS_RECEIVED
	}

	public static final List<State> stateArray = Arrays.asList(State.values());

	private Setup setup;
	private Info remoteInfo;
	private Contact remoteContact;
	private SharedFile sharedFile;

	public Setup getSetup() {
		return setup;
	}

	public void setSetup(Setup setup) {
		this.setup = setup;
	}

	public Info getRemoteInfo() {
		return remoteInfo;
	}

	public void setRemoteInfo(Info remoteInfo) {
		this.remoteInfo = remoteInfo;
	}

	public Contact getRemoteContact() {
		return remoteContact;
	}

	/**
	 * A contact that the server confirmed (it carries its device) is kept among the recent
	 * contacts; every contact's id is stored as remoteId. Null ends the session's contact.
	 */
	public void setRemoteContact(Contact remoteContact) {
		this.remoteContact = remoteContact;
		if (remoteContact != null) {
			if (remoteContact.getDevice() != null) {
				new ContactsDatabaseHelper(this).addOrUpdateContact(remoteContact);
			}
			SharedPreferences.Editor editor = getSharedPreferences("prefernces_file", MODE_PRIVATE).edit();
			editor.putLong("remoteId", remoteContact.getId());
			editor.commit();
		}
	}

	public SharedFile getSharedFile() {
		return sharedFile;
	}

	public void setSharedFile(SharedFile sharedFile) {
		this.sharedFile = sharedFile;
	}
}

/*
 * Handles incoming push messages delivered as intents. It reads the sender, sequence number, type,
 * data and message id from the extras, and drops repeated or untyped messages. It then either
 * opens the session-interrupt screen or advances the session state and starts the next screen. For
 * setup and info messages it fetches the full body from the server with a GET message built from
 * the session id and message id. For quick actions it may download a shared file into the app's
 * files directory, and it stores the action in a local database. The session state and last
 * activity time are kept in shared preferences, and the remote contact in the application object.
 */
package com.zaltatra.alpha;

import static com.zaltatra.alpha.util.MessageUtils.QUICK_ACTIONS_MAP;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.zaltatra.alpha.ZikkApplication.State;
import com.zaltatra.alpha.db.Contact;
import com.zaltatra.alpha.db.QuickActionData;
import com.zaltatra.alpha.db.QuickActionsDatabaseHelper;
import com.zaltatra.alpha.msg.DownloadMessage;
import com.zaltatra.alpha.msg.GetMessage;
import com.zaltatra.alpha.msg.NewSetupMessage;
import com.zaltatra.alpha.msg.SharedFileInfo;
import com.zaltatra.alpha.msg.SysInfoMessage;
import com.zaltatra.alpha.net.Downloader;
import com.zaltatra.alpha.net.PostForInfoSender;
import com.zaltatra.alpha.net.PostForSetupSender;
import com.zaltatra.alpha.remote.RemoteManagementListActivity;
import com.zaltatra.alpha.settings.Info;
import com.zaltatra.alpha.settings.Setup;
import com.zaltatra.alpha.settings.SharedFile;
import com.zaltatra.alpha.util.MessageUtils;
import com.zaltatra.alpha.util.MessageUtils.InfoMessageType;
import com.zaltatra.alpha.util.MessageUtils.MessageType;
import com.zaltatra.alpha.util.MessageUtils.QuickAction;
import com.zaltatra.alpha.util.MessageUtils.SimpleMessageType;
import com.zaltatra.alpha.util.StringUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

public class PushMessageHandler extends AbstractIntentService {

    /**
     * 1000 * 60 * 60 * 10 = 36,000,000 ms, which fits in int arithmetic before widening.
     * isSessionValid treats any session idle for this long or longer as over.
     */
    private static final long MAX_SESSION_AGING = 1000 * 60 * 60 * 10; // 10 hours in milliseconds
    /**
     * Sentinel used when the sequence number, message id or quick-action database id is absent or
     * not yet known.
     */
    protected static final int UNITIALIZED_NUMBER = -1;
	
	public PushMessageHandler() {
		super(PushMessageHandler.class.toString());
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		
		Log.d(tag, "Message received: " + extras);
		
		// A push without a sender id is dropped before any state, including the stored sequence
		// number, is touched.
		String srcIdString = extras.getString("srcId");
		if (srcIdString == null) {
			return;
		}
		
		long srcId = Long.valueOf(srcIdString);
		String sequenceNumberString = extras.getString("sequenceNumber");
		// A missing or empty sequence number stays -1, so the message passes the duplicate check
		// below only if the stored number is below -1.
		long sequenceNumber = UNITIALIZED_NUMBER;
		if (StringUtils.isNotEmpty(sequenceNumberString)) {
			sequenceNumber = Long.valueOf(sequenceNumberString);
		}
		String messageTypeString = extras.getString("messageType");
		MessageType messageType = null;
		try {
			messageType = MessageType.valueOf(messageTypeString);
		} catch (Exception e) {
			// unknown or missing type: the message is ignored below
		}
		
		String data = extras.getString("data");
		String messageIdString = extras.getString("messageId");
		long messageId = UNITIALIZED_NUMBER;
		if (StringUtils.isNotEmpty(messageIdString)) {
			messageId = Long.valueOf(messageIdString);
		}
		String srcName = extras.getString("srcName");
		String srcDevice = extras.getString("srcDevice");
		
		// Avoid duplication of push messages
		long oldSequenceNumber = getPushSequenceNumber();
		boolean doProcess = (sequenceNumber > oldSequenceNumber && messageType != null);
		// The stored number is overwritten before the check, even for a dropped message. For
		// example, with 5 stored, an incoming 3 is ignored but 3 is stored, so a later 4 would be
		// processed.
		setPushSequenceNumber(sequenceNumber);
		if (!doProcess) {
			Log.d(tag, "messageType=" + messageType + ", oldSequenceNumber=" + oldSequenceNumber + 
							", newSequenceNumber=" + sequenceNumber + " --> ignoring push message");
			return;
		}
		
		// A message can only interrupt while a session is in progress, meaning the state is
		// anything but REGISTERED.
		boolean isInterrupt = getMyState() != State.REGISTERED;
		if (isInterrupt) {
			switch (messageType) {
				case PLAIN:
					// Only an OFFER interrupts; any other data, including an unknown or missing
					// one, is handled below.
					isInterrupt = SimpleMessageType.OFFER.name().equals(data);
					break;
				case INFO:
					// Unlike the PLAIN case, an unknown or missing data value here throws out of
					// valueOf instead of being ignored.
					InfoMessageType sysInfoMsgType = InfoMessageType.valueOf(data);
					isInterrupt = sysInfoMsgType == InfoMessageType.REQUEST;
					break;
				default:
					isInterrupt = false;
					Log.d(tag, "messageType=" + messageType + ", no interrupt");
					break;
			}
		}
		
		// If a message would interrupt but the session has expired or has no remote contact, it
		// falls through to normal handling and starts a new session with this sender.
		if (isInterrupt & isSessionValid()) {
			Intent sessionInterruptedIntent = new Intent(this, SessionInterruptActivity.class);
			sessionInterruptedIntent.putExtras(extras);
			sessionInterruptedIntent.putExtra("playLongSound", true);
			if (messageType == MessageType.INFO) {
				// The interrupting request's description (optional field "00") shows on the screen.
				ResponseEntity<SysInfoMessage> infoResponse = new PostForInfoSender(getUrlForMessage(MessageType.GET))
						.execute(MessageUtils.createGetMessage(getMySessionId(), messageId));
				if (infoResponse != null) {
					sessionInterruptedIntent.putExtra("message", getDescription(infoResponse.getBody()));
				}
			}
			// NEW_TASK is needed to start an activity from a service context. CLEAR_TOP and
			// REORDER_TO_FRONT reuse an existing instance of the screen.
			sessionInterruptedIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivity(sessionInterruptedIntent);
			
		} else {
			// The state is read once here, before the switch may change it. ACCEPT and REJECT
			// therefore branch on the state the message arrived in.
			State state = getMyState();
			String message = null;
			if (messageType != null ) {
				boolean isQuickAction = messageType.equals(MessageType.QUICK_ACTION);
				int quickActionId = UNITIALIZED_NUMBER;
				// Quick actions leave the remote contact and the activity time alone, so they
				// neither start nor extend a session.
				if (!isQuickAction) {
					setRemoteContact(new Contact(srcId, srcName, srcDevice));
					saveLastSessionActivityTime();
				}
				boolean playShortSound = false;
				boolean playLongSound = false;
				boolean adminSessionEnded = false;
				Info receivedInfo = null;
				Class<?> nextActivityClass = null;
				
				switch (messageType){
					case SETUP:
						// The state is set before the fetch. On a failed or non-OK response it
						// stays TARGET_ACTIONS_RECEIVED, and no screen opens.
						setMyState(State.TARGET_ACTIONS_RECEIVED);
						GetMessage getForSetupListMessage = MessageUtils.createGetMessage(getMySessionId(), messageId);
						ResponseEntity<NewSetupMessage> setupResponse = 
									new PostForSetupSender(getUrlForMessage(MessageType.GET)).execute(getForSetupListMessage);
						if (setupResponse != null) {
							HttpStatus status = setupResponse.getStatusCode();
							switch (status) {
								case OK:
									NewSetupMessage msg = setupResponse.getBody();
									Log.d(tag, msg.toString());
									setSetup(Setup.fromMessage(msg));
									
									playLongSound = true;
									nextActivityClass = DisplaySetupActivity.class; 
									break;
								default:
									Log.w(tag, "Failed to receive message");
									break;
							}
						} else {
							Log.w(tag, "response == null");
						}
						break;
					case PLAIN:
						SimpleMessageType plainMsgType;
						try {
							plainMsgType = SimpleMessageType.valueOf(data);
						} catch (Exception e) {
							// unknown or missing subtype: the message is ignored
							Log.w(tag, "Invalid plain message: " + data);
							break;
						}
						switch (plainMsgType) {
						case OFFER:
							setMyState(State.TARGET_OFFER_RECEIVED);
							
							playLongSound = true;
							nextActivityClass = SimpleDisplayMessageActivity.class; 
							break;
						case ACCEPT:
							switch (state) {
							case TARGET_SYSTEM_INFORMATION_SENT:
								setMyState(State.TARGET_REQUEST_APPROVED);
								playShortSound = true;
								// This branch and the others that use replace insert the sender
								// name at a literal NAME in the string. The other ACCEPT and
								// REJECT messages pass it as a format argument instead.
								message = getString(R.string.status_request_approved).replace("NAME", srcName);
								nextActivityClass = StatusActivity.class;
								break;
							case ADMIN_ACTIONS_SENT:
								playShortSound = true;
								adminSessionEnded = true;
								message = getString(R.string.status_actions_approved, srcName); 
								nextActivityClass = StartPageActivity.class;
								clearSessionInfo();
								break;
							default:
								// Invalid
								Log.w(tag, "Accept message received in state " + state);
								break;
							}
							break;
						case REJECT:
							switch (state) {
							case ADMIN_OFFER_SENT:
								nextActivityClass = StatusActivity.class;
								message = getString(R.string.status_offer_rejected).replace("NAME", srcName);
								break;
							case TARGET_SYSTEM_INFORMATION_SENT:
								nextActivityClass = StatusActivity.class;
								message = getString(R.string.status_request_declined).replace("NAME", srcName);
								break;
							case ADMIN_ACTIONS_SENT:
								adminSessionEnded = true;
								nextActivityClass = StartPageActivity.class;
								message = getString(R.string.status_actions_rejected, srcName); 
								break;
							default:
								// Invalid
								Log.w(tag, "Reject message received in state " + state);
								break;
							}
							// Only the three recognised states set a message, so the session is
							// cleared and a sound played only for those. A REJECT in any other
							// state changes nothing.
							if (message != null) {
								clearSessionInfo();
								playShortSound = true;
							}
							
							break;
						case ABORT:
							playShortSound = true;
							message = getString(R.string.session_aborted).replace("NAME", srcName);
							nextActivityClass = StatusActivity.class;
							clearSessionInfo();
							break;
						
						default:
							break;	
						}
						break;
						
					case INFO:
						
						// The state changes before the subtype is checked. Both REQUEST and
						// RESPONSE fetch the full info, and the chosen screen is kept only when
						// that fetch returns OK.
						setMyState(State.ADMIN_SYSTEM_INFORMATION_RECEIVED);
						InfoMessageType sysInfoMsgType = InfoMessageType.valueOf(data);
						
						GetMessage getForInfoMessage = MessageUtils.createGetMessage(getMySessionId(), messageId);
						switch (sysInfoMsgType) {
							
							case REQUEST:
								playLongSound = true;
								nextActivityClass = SimpleDisplayMessageActivity.class;
								break;
							case RESPONSE:
								playShortSound = true;
								nextActivityClass = RemoteManagementListActivity.class;
								break;
							default:
								Log.e(tag, "Invalid system information message type");
								break;
							
						}
						
						if(nextActivityClass != null) {
							boolean success = false;
							ResponseEntity<SysInfoMessage> infoResponse = 
									new PostForInfoSender(getUrlForMessage(MessageType.GET)).execute(getForInfoMessage);
							if (infoResponse != null) {
								HttpStatus status = infoResponse.getStatusCode();
								switch (status) {
									case OK:
										SysInfoMessage msg = infoResponse.getBody();
										Log.i(tag, msg.toString());
										// The decoded remote info is stored for the next screen,
										// and the request description, if present, becomes its
										// message.
										receivedInfo = Info.getRemoteInfo(msg, getApplicationContext());
										setRemoteInfo(receivedInfo);
										success = true;
										message = getDescription(msg);
										break;
									default:
										Log.w(tag, "Failed to receive message");
										break;
								}
							} else {
								Log.w(tag, "response == null");
							}
							
							if (!success) {
								nextActivityClass = null;
							}
							
						} else {
							Log.e(tag, "Invalid system information message type: " + sysInfoMsgType);
						}
						
						break;
					case QUICK_ACTION:
						// The first two characters are the action code looked up in
						// QUICK_ACTIONS_MAP, and the rest is its payload. Data of two characters
						// or fewer, or with an unknown code, is ignored with no sound, screen or
						// database entry.
						if (data != null && data.length() > 2) {
							QuickAction quickAction = QUICK_ACTIONS_MAP.get(data.substring(0, 2));
							if (quickAction != null) {
								switch (quickAction) {
								
								case SHARE_FILES:
	                                SharedFileInfo info = SharedFileInfo.decode(data.substring(2));
	                                // keep only the last path segment so the file stays inside the files dir
	                                String fileName = new File(info.getName()).getName();
	                                long fileId = info.getId();
									
									int i = 0;
									File outputFile = new File(getApplicationContext().getFilesDir(), fileName);
									// create a different name in case the file already exists
									int dotIntex = fileName.lastIndexOf(".");
									String prefix = fileName;
									String suffix = "";
									if (dotIntex > 0) {
										prefix = fileName.substring(0, dotIntex);
										suffix = fileName.substring(dotIntex);
									}
									
									while (outputFile.exists()) {
										String alternativeFileName = prefix + "-" + i + suffix;
										i++;
										outputFile = new File(getApplicationContext().getFilesDir(), alternativeFileName);
									}
									
									// The name is set before re-encoding, so the stored action and
									// the intent extra carry the name actually used on disk.
									// SharedFile still receives the name as sent.
									info.setName(outputFile.getName());
									
									// re-encode the shared file quick action with the final file name
									data = "02" + info.encode();
									Log.d(tag, "Saved file in " + outputFile.getAbsolutePath());
									DownloadMessage downloadMsg = MessageUtils.createDownloadMessage(getMySessionId(), fileId);
									Downloader downloader = new Downloader(getUrlForMessage(MessageType.DOWNLOAD));
									// If the download returns null, no screen opens, but the
									// action is still stored in the database below.
									byte[] bytes = downloader.start(downloadMsg);
									if (bytes != null) {
										try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(outputFile))) {
											bos.write(bytes);
											bos.flush();
											// The try-with-resources closes the stream again on
											// exit. An IOException or OutOfMemoryError during
											// writing leaves nextActivityClass null, so no screen
											// opens.
											bos.close();
											ZikkApplication app = (ZikkApplication)getApplication();
											app.setSharedFile(new SharedFile(outputFile, info.getTitle(), fileName, info.getId()));
										
											nextActivityClass = PerformQuickActionActivity.class;
										} catch (IOException e) {
											Log.e(tag, "IOException", e);
										} catch (OutOfMemoryError e) {
											Log.e(tag, "OutOfMemoryError", e);
										}
									}
									
									break;
								default:
									nextActivityClass = PerformQuickActionActivity.class;
									break;
								
								}
								
								QuickActionsDatabaseHelper dbHelper = new QuickActionsDatabaseHelper(getApplicationContext());
								// The id passed in is 0. The returned id is what the next screen
								// receives as quickActionDbId.
								quickActionId = dbHelper.addQuickAction(new QuickActionData(0, srcId, data));
								playShortSound = true;
							}
						}

						break;
					default:
						Log.w(tag, "Invalid message type for push: " + messageType);
						break;
						
				}
				
                // A null class means the message was invalid, a fetch failed or nothing needs
                // showing. The state changes and stored data above remain in place.
                if (nextActivityClass != null) {
                	
                	Intent nextActivityIntent = new Intent(getBaseContext(), nextActivityClass);
					nextActivityIntent.putExtra("playLongSound", playLongSound);
					nextActivityIntent.putExtra("playShortSound", playShortSound);
					// displayAds is true only when an ACCEPT or REJECT ends a session in
					// ADMIN_ACTIONS_SENT.
					nextActivityIntent.putExtra("displayAds", adminSessionEnded);
					if (StringUtils.isNotEmpty(message)) {
						nextActivityIntent.putExtra("message", message);
					}
					
					if (isQuickAction) {
						// The data passed on is the re-encoded value for shared files, not the one
						// received.
						nextActivityIntent.putExtra("encodedQuickAction", data);
						nextActivityIntent.putExtra("remoteName", srcName);
						nextActivityIntent.putExtra("quickActionDbId", quickActionId);
					}
					
					nextActivityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
							| Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    startActivity(nextActivityIntent);
                }
                
			} else {
				Log.w(tag, "type == null");
			}
		}
	}

	@Override
	public void saveLastSessionActivityTime() {
		long lastSessionActivityTime = System.currentTimeMillis();
		// debug
		Log.d(tag, "Changing lastSessionActivityTime from " + getLastSessionActivityTime() + 
									" to " + lastSessionActivityTime);
		SharedPreferences.Editor editor = getMyPrefernces().edit();
		editor.putLong("lastSessionActivityTime", lastSessionActivityTime);
		// commit writes synchronously, so the time is stored before the handler goes on to start
		// the next screen.
		editor.commit();
	}

	/**
	 * The help request's description, which optional field "00" carries, or null.
	 */
	private String getDescription(SysInfoMessage msg) {
		try {
			return MessageUtils.decodeOptionalFields(msg.getExtras()).get("00");
		} catch (Exception e) {
			Log.d(tag, "failed to decode request help description", e);
			return null;
		}
	}

    /**
     * Both conditions must hold. For example, a last activity time eleven hours ago fails the age
     * test even with a remote contact set.
     */
    private boolean isSessionValid() {
        return System.currentTimeMillis() - getLastSessionActivityTime() < MAX_SESSION_AGING &&
                   getRemoteContact() != null;
    }
    
    private Contact getRemoteContact() {
        ZikkApplication zikkApplication = (ZikkApplication)getApplicationContext();
        return zikkApplication.getRemoteContact(); 
    }
	
	@Override
	protected void clearSessionInfo() {
		// Resets the state to REGISTERED and stamps the activity time with now rather than
		// clearing it. Clearing the remote contact alone makes isSessionValid false.
		SharedPreferences.Editor editor = getMyPrefernces().edit();
    	editor.putInt("myState", State.REGISTERED.ordinal());
    	editor.putLong("lastSessionActivityTime", System.currentTimeMillis());
        editor.commit();
        
        setRemoteContact(null);
	}
}

/*
 * Runs the network request named by each incoming intent's action and reports the outcome to the
 * rest of the app. onHandleIntent maps each action to one private method, which builds a message
 * with MessageUtils, posts it through a sender or FileUploader, and stores what the reply carries
 * (login credentials in preferences, the remote contact, remote info or uploaded file ids). Most
 * methods end with a MESSAGE_SENT broadcast whose STATUS extra holds the HttpStatus, and a missing
 * response counts as INTERNAL_SERVER_ERROR. Nearly every send reads "mySessionId", which only a
 * successful sendLoginMessage writes here, so before login an empty id is sent.
 */
package com.zaltatra.alpha;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.zaltatra.alpha.db.Contact;
import com.zaltatra.alpha.msg.GetMessage;
import com.zaltatra.alpha.msg.LoginMessage;
import com.zaltatra.alpha.msg.NewSetupMessage;
import com.zaltatra.alpha.msg.SimpleMessage;
import com.zaltatra.alpha.msg.SysInfoMessage;
import com.zaltatra.alpha.msg.UserCredentials;
import com.zaltatra.alpha.msg.UserData;
import com.zaltatra.alpha.net.FileUploader;
import com.zaltatra.alpha.net.PostForCredentialsSender;
import com.zaltatra.alpha.net.PostForInfoSender;
import com.zaltatra.alpha.net.PostForStringSender;
import com.zaltatra.alpha.net.PostForUserDataSender;
import com.zaltatra.alpha.settings.Info;
import com.zaltatra.alpha.settings.MediaFileInfo;
import com.zaltatra.alpha.settings.Setup;
import com.zaltatra.alpha.settings.SharedFile;
import com.zaltatra.alpha.util.MessageUtils;
import com.zaltatra.alpha.util.MessageUtils.InfoMessageType;
import com.zaltatra.alpha.util.MessageUtils.MessageType;
import com.zaltatra.alpha.util.MessageUtils.SimpleMessageType;
import com.zaltatra.alpha.util.StringUtils;

import java.io.File;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

public class SenderService extends AbstractIntentService {
		
	/**
	 * Actions accepted by onHandleIntent; any other action is only logged.
	 */
	public static final String LOGIN = "com.zaltatra.alpha.Login";
	public static final String HELP_SOMEONE = "com.zaltatra.alpha.HelpSomeone";
	public static final String REQUEST_HELP = "com.zaltatra.alpha.RequestHelp";
	public static final String SEND_ACCEPT = "com.zaltatra.alpha.SendAccept";
	public static final String SEND_REJECT = "com.zaltatra.alpha.SendReject";
	public static final String SEND_ABORT = "com.zaltatra.alpha.SendAbort";
	public static final String SEND_SETUP = "com.zaltatra.alpha.SendSetup";
	public static final String ACCEPT_SETUP = "com.zaltatra.alpha.AcceptSetup";
	public static final String SEND_INFO = "com.zaltatra.alpha.SendInfo";
	public static final String GET_INFO = "com.zaltatra.alpha.GetInfo";
	public static final String FEATURED_APPS_REQUEST = "com.zaltatra.alpha.FeaturedAppsRequest";
	public static final String SEND_QUICK_ACTION = "com.zaltatra.alpha.SendQuickAction";
	public static final String SHARE = "com.zaltatra.alpha.SendQuickShare";
	
	/**
	 * Action of the result broadcast; STATUS names its HttpStatus extra and FEATURED_APPS_DATA the
	 * featured apps body.
	 */
	public static final String MESSAGE_SENT = "com.zaltatra.alpha.MESSAGE_SENT";
	public static final String STATUS = "com.zaltatra.alpha.Status";
	public static final String FEATURED_APPS_DATA = "com.zaltatra.alpha.FeaturedAppsData";
			
    public SenderService() {
        // The superclass receives this class's toString text as its name.
        super(SenderService.class.toString());
    }
    
    @Override
   	protected void onHandleIntent(Intent intent) {
       	String action = intent.getAction();
       	// A missing "dstId" extra gives 0 and a missing "dstName" gives null; LOGIN and
       	// FEATURED_APPS_REQUEST ignore both.
       	long dstId = intent.getLongExtra("dstId", 0);
       	String dstName = intent.getStringExtra("dstName");
       	
       	if (LOGIN.equals(action)) {
    		sendLoginMessage(intent);
    	} else if (HELP_SOMEONE.equals(action)){
    		// The last argument of sendSimpleMessage decides whether it broadcasts, so
    		// HELP_SOMEONE and ACCEPT_SETUP report back while SEND_ACCEPT, SEND_ABORT and
    		// SEND_REJECT do not; of the two ACCEPT actions only ACCEPT_SETUP clears the session.
    		sendSimpleMessage(intent, SimpleMessageType.OFFER, dstId, dstName, true);
    	} else if (REQUEST_HELP.equals(action)) {
    		// REQUEST_HELP and SEND_INFO both send this device's info and differ only in the info
    		// type, REQUEST versus RESPONSE.
    		sendInfo(intent, dstId, dstName, InfoMessageType.REQUEST);
    	} else if (SEND_ACCEPT.equals(action)) {
    		sendSimpleMessage(intent, SimpleMessageType.ACCEPT, dstId, dstName, false);
    	} else if (SEND_ABORT.equals(action)) {
    		sendSimpleMessage(intent, SimpleMessageType.ABORT, dstId, dstName, false);
    	} else if (SEND_REJECT.equals(action)){
    		sendSimpleMessage(intent, SimpleMessageType.REJECT, dstId, dstName, false);
    	} else if (SEND_SETUP.equals(action)) {
    		sendNewSetup(dstId, dstName);
    	} else if (ACCEPT_SETUP.equals(action)) {
    		sendSimpleMessage(intent, SimpleMessageType.ACCEPT, dstId, dstName, true);
    	} else if (SEND_INFO.equals(action)) {
    		sendInfo(intent, dstId, dstName, InfoMessageType.RESPONSE);
    	} else if (GET_INFO.equals(action)) {
    		getInfo(intent, dstId, dstName);
    	} else if (FEATURED_APPS_REQUEST.equals(action)) {
    		sendFeaturedAppsRequest();
    	} else if (SEND_QUICK_ACTION.equals(action)) {
    		sendQuickActionMessage(intent, dstId, dstName);
    	} else if (SHARE.equals(action)) {
    		share(intent, dstId, dstName);
    	} else {
    		// Unknown actions produce no broadcast, so a listener waiting on MESSAGE_SENT gets
    		// nothing back.
    		Log.e(tag, "invalid action: " + action);
    	}
   	}
    
    private void share(Intent intent, long dstId, String dstName) {
    	
    	// The path ends in this user's id, e.g. user id 42 posts to the server URL followed by
    	// "share/42".
    	final String POST_FILE_URL =
    			getServerUrl(this) + "share/" + getMyUserId();
    	
    	// This value is reported when there is no shared file or no answer from the server.
    	HttpStatus status = HttpStatus.INTERNAL_SERVER_ERROR;
    	
    	// When this is null, the upload and deletion are skipped and only the broadcast below
    	// runs.
    	SharedFile sharedFile = getSharedFile();
    	
    	if (sharedFile != null){
    		SharedPreferences sharedPreferences = this.getMyPrefernces();
    		
            String sessionId = sharedPreferences.getString("mySessionId", "");
    		
    		// The upload is addressed to dstId from the intent, unlike sendNewSetup, which uses
    		// the stored "remoteId".
    		FileUploader fileUploader =
    				new FileUploader(sessionId, dstId, POST_FILE_URL);
    		
			ResponseEntity<Long> responseEntity = fileUploader.upload(sharedFile);
			// The server's answer is reported: 400, a destination it does not know, shows invalid_dst.
			if (responseEntity != null) {
				status = responseEntity.getStatusCode();
			}
			
    		// Only the log line depends on the status; the broadcast below carries status
    		// unchanged.
    		if (status == HttpStatus.OK) {
    			Log.d(tag, "Share status: " + status);
    		} else {
    			Log.e(tag, "Failed to share file: " + sharedFile);
    		}
    		
    		// only files stored in the app's private directory are removed
    		File file = sharedFile.getFile();
        	// The test is a substring match of the path against getFilesDir() and runs whether or
        	// not the upload succeeded, so a failed share also loses its private copy.
        	if (file.getPath().contains(this.getFilesDir().toString())) {
        		file.delete();
        	}
    	}
    	
    	Intent broadcastIntent = new Intent();
   		broadcastIntent.setAction(MESSAGE_SENT);
   		// An intent filter must list every category the broadcast carries, so receivers of
   		// MESSAGE_SENT need CATEGORY_DEFAULT in their filter.
   		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
   		broadcastIntent.putExtra(STATUS, status);
    	this.sendBroadcast(broadcastIntent);
	}
    
    private void sendLoginMessage(Intent intent) {
    	SharedPreferences sharedPreferences = this.getMyPrefernces();
    	
    	String myName = sharedPreferences.getString("myName", "");
    	// The login carries only the stored display name, or "" if none was saved.
    	LoginMessage loginMessage = MessageUtils.createLoginMessage(myName);
		
    	PostForCredentialsSender loginSender =
    			new PostForCredentialsSender(getUrlForMessage(MessageType.LOGIN));
		
		ResponseEntity<UserCredentials> responseEntity =
				loginSender.execute(loginMessage);
		
		HttpStatus httpStatus = null;
		if (responseEntity != null) {
			httpStatus = responseEntity.getStatusCode();
		} else {
			httpStatus = HttpStatus.INTERNAL_SERVER_ERROR;
		}
		
		if (httpStatus != null && httpStatus == HttpStatus.OK) {			
			Log.d(tag, "login message sent. status=" + httpStatus);
			
			UserCredentials userCredentials = responseEntity.getBody();
			
			// On OK the returned user id and session id become the identity that all later sends
			// read, the state becomes REGISTERED and the push counter restarts at 0.
			SharedPreferences.Editor spe = sharedPreferences.edit();
			
			spe.putLong("myUserId", userCredentials.getUserId());
			spe.putString("mySessionId", userCredentials.getSessionId());
			// The state is stored as its ordinal, so reordering ZikkApplication.State would change
			// the meaning of values already saved.
			spe.putInt("myState", ZikkApplication.State.REGISTERED.ordinal());
			spe.putLong("pushSequenceNumber", 0);
			
			// Any saved phone number is reset to "" after a new login; when it is already empty,
			// no write is queued.
			if (!sharedPreferences.getString("myPhoneNumber", "").equals("")) {
				spe.putString("myPhoneNumber", "");
			}
			
			// commit writes the preferences before returning, so they are in place when the
			// broadcast below reaches listeners.
			spe.commit();
		} else {
			Log.e(tag, "Failed to send login message. status=" + httpStatus);
		}
		
		Intent broadcastIntent = new Intent();
   		broadcastIntent.setAction(MESSAGE_SENT);
   		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
   		broadcastIntent.putExtra(STATUS, httpStatus);
   		
    	this.sendBroadcast(broadcastIntent);
    }
    
    private void sendFeaturedAppsRequest() {
    	SharedPreferences sharedPreferences = this.getMyPrefernces();
    	String sessionId = sharedPreferences.getString("mySessionId", "");
    	// With no stored user id, the URL ends in "featured_apps/-1".
    	Long myUserId = sharedPreferences.getLong("myUserId", -1);
    	
    	PostForStringSender<String> featuredAppsSender =
    			new PostForStringSender<String>(
    					getServerUrl(this) + "featured_apps/" + myUserId);
    	
    	// The request body is just the session id string.
    	ResponseEntity<String> responseEntity =
    			featuredAppsSender.execute(sessionId);
    	
    	HttpStatus httpStatus = null;
		if (responseEntity != null) {
			httpStatus = responseEntity.getStatusCode();
		} else {
			httpStatus = HttpStatus.INTERNAL_SERVER_ERROR;
		}
		
		// data stays "" on failure or on an empty body, so the FEATURED_APPS_DATA extra is never
		// null.
		String data = "";
		if (httpStatus != null && httpStatus == HttpStatus.OK) {			
			Log.d(tag, "Featured apps request sent. status=" + httpStatus);
			
			data = responseEntity.getBody();
			if (data == null) {
				data = "";
			}
		} else {
			// A failure is logged at debug level, and the broadcast still goes out with the non-OK
			// status and empty data.
			Log.d(tag, "Failed to send featured. status=" + httpStatus);
		}
		
		Intent broadcastIntent = new Intent();
   		broadcastIntent.setAction(MESSAGE_SENT);
   		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
   		broadcastIntent.putExtra(STATUS, httpStatus);
   		broadcastIntent.putExtra(FEATURED_APPS_DATA, data);
   		
    	this.sendBroadcast(broadcastIntent);
    }
    
	private void sendSimpleMessage(Intent intent, SimpleMessageType msgType,
			long dstId, String dstName, boolean acceptSetup) {	
    	SharedPreferences sharedPreferences = this.getMyPrefernces();
        String sessionId = sharedPreferences.getString("mySessionId", "");
        
        SimpleMessage simpleMessage =
        		MessageUtils.createSimpleMessage(sessionId, dstId, dstName, msgType);
        
		// Clearing rules: ACCEPT clears only with acceptSetup, REJECT clears unless
		// interruptDeclined is true (it then only tells the newcomer), ABORT clears unless
		// interruptAccepted is true, and OFFER never clears. Clearing happens before sending, so it
		// holds even if the send fails.
		boolean interruptDeclined = intent.getBooleanExtra("interruptDeclined", false);
		// Trace for SEND_REJECT with "interruptDeclined" true: clearSession = !true = false, so
		// the session is kept and, below, an OK reply is not stored as the contact.
		boolean clearSession = false;
		switch (msgType) {
		case ACCEPT:
			clearSession = acceptSetup;
			break;
		case REJECT:
			clearSession = !interruptDeclined;
			break;
		// This branch works out to clearSession = !interruptAccepted.
		case ABORT:
			if (intent.getBooleanExtra("interruptAccepted", false)) {
				clearSession = false;
			} else {
				clearSession = true;
			}
			break;
		default:
			break;
		}
		
		if (clearSession) {
			clearSessionInfo();
		}
		
        PostForUserDataSender<SimpleMessage> postMsgSender =
        		new PostForUserDataSender<SimpleMessage>(
        				getUrlForMessage(MessageType.PLAIN));
        
		// Starts as INTERNAL_SERVER_ERROR so that a null response still gives the broadcast a
		// status.
		HttpStatus httpStatus = HttpStatus.INTERNAL_SERVER_ERROR;
        ResponseEntity<UserData> responseEntity = postMsgSender.execute(simpleMessage);
		if (responseEntity != null) {
			httpStatus = responseEntity.getStatusCode();
			if (httpStatus == HttpStatus.OK) {
				UserData userData = responseEntity.getBody();
				Log.d(tag, "plain message sent. user data=" + userData);
				
				// On OK the reply names the remote user and device, which are stored as the
				// contact for dstId, unless a declined newcomer leaves the running session alone.
				if (!interruptDeclined) {
					setRemoteContact(new Contact(dstId, userData.getName(), userData.getDevice()));
				}
			} else {
				Log.e(tag, "Failed to send plain message. status=" + httpStatus);
			}
		}
		
		// Only callers that pass acceptSetup true get a broadcast; getInfo relies on this so that
		// it sends just its own single broadcast after calling here.
		if (acceptSetup) {
			Intent broadcastIntent = new Intent();
	   		broadcastIntent.setAction(MESSAGE_SENT);
	   		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	   		broadcastIntent.putExtra(STATUS, httpStatus);
	   		
	    	this.sendBroadcast(broadcastIntent);
		}
       	
	}
	
	
    private void sendQuickActionMessage(Intent intent, long dstId, String dstName) {	
    	SharedPreferences sharedPreferences = this.getMyPrefernces();
        String sessionId = sharedPreferences.getString("mySessionId", "");
        
        // The encoded quick action is passed to MessageUtils as received, or as null if the extra
        // is missing.
        String encodedQuickAction = intent.getStringExtra("encodedQuickAction");
        
        SimpleMessage simpleMessage =
        		MessageUtils.createQuickActionMessage(sessionId, dstId, dstName, encodedQuickAction);
        
        PostForUserDataSender<SimpleMessage> postMsgSender =
        		new PostForUserDataSender<SimpleMessage>(
        				getUrlForMessage(MessageType.QUICK_ACTION));
        
		HttpStatus httpStatus = HttpStatus.INTERNAL_SERVER_ERROR;
        ResponseEntity<UserData> responseEntity = postMsgSender.execute(simpleMessage);
		if (responseEntity != null) {
			httpStatus = responseEntity.getStatusCode();
			if (httpStatus == HttpStatus.OK) {
				UserData userData = responseEntity.getBody();
				Log.d(tag, "plain message sent. user data=" + userData);
				
				// Unlike sendSimpleMessage, every OK reply here updates the remote contact and
				// every call broadcasts its status.
				setRemoteContact(new Contact(dstId, userData.getName(), userData.getDevice()));
			} else {
				Log.e(tag, "Failed to send plain message. status=" + httpStatus);
			}
		}

		Intent broadcastIntent = new Intent();
   		broadcastIntent.setAction(MESSAGE_SENT);
   		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
   		broadcastIntent.putExtra(STATUS, httpStatus);
   		
    	this.sendBroadcast(broadcastIntent);
	}
    	
	private void sendInfo(Intent intent, long dstId, String dstName, InfoMessageType infoType) {
    	SharedPreferences sharedPreferences = this.getMyPrefernces();
        String sessionId = sharedPreferences.getString("mySessionId", "");
        
        // The message carries this device's info as Info.getLocalInfo reports it at send time.
        SysInfoMessage sysInfoMessage = MessageUtils.createSysInfoMessage(sessionId,
        		dstId, dstName, infoType, Info.getLocalInfo(this.getApplicationContext()));
        
        String optionalFields = null;
        // getExtras can return null, hence the check; an absent or empty "optionalFields" adds no
        // extra to the message.
        Bundle extras = intent.getExtras();
        if (extras != null) {
        	optionalFields = extras.getString("optionalFields");
        }
        if (StringUtils.isNotEmpty(optionalFields)) {
        	// The optional fields are encoded by MessageUtils and stored under the extra key "00".
        	sysInfoMessage.putExtra("00", MessageUtils.encodeOptionalField(optionalFields));
        }
        
    	PostForUserDataSender<SysInfoMessage> postMsgSender =
        		new PostForUserDataSender<SysInfoMessage>(
        				getUrlForMessage(MessageType.INFO));
        
		HttpStatus httpStatus = HttpStatus.INTERNAL_SERVER_ERROR;
        ResponseEntity<UserData> responseEntity =
        		postMsgSender.execute(sysInfoMessage);
		if (responseEntity != null) {
			httpStatus = responseEntity.getStatusCode();
			if (httpStatus == HttpStatus.OK) {
				UserData userData = responseEntity.getBody();
				Log.d(tag, "System information sent. user data=" + userData);
				
				setRemoteContact(new Contact(dstId, userData.getName(), userData.getDevice()));
			} else {
				Log.e(tag, "Failed to send system information. status=" + httpStatus);
			}
		}
		
		Intent broadcastIntent = new Intent();
   		broadcastIntent.setAction(MESSAGE_SENT);
   		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
   		broadcastIntent.putExtra(STATUS, httpStatus);
    	this.sendBroadcast(broadcastIntent);
	}
	
	private void getInfo(Intent intent, long dstId, String dstName) {
    	SharedPreferences sharedPreferences = this.getMyPrefernces();
        String sessionId = sharedPreferences.getString("mySessionId", "");
        
        // A missing "messageId" extra gives 0, which is sent as is.
        long messageId = intent.getLongExtra("messageId", 0);
        
        GetMessage getMessage = MessageUtils.createGetMessage(sessionId, messageId);
        
        // PostForInfoSender reads the GET reply as a SysInfoMessage.
        PostForInfoSender getSysInfoMessageSender =
        		new PostForInfoSender(getUrlForMessage(MessageType.GET));
        
		HttpStatus httpStatus = HttpStatus.INTERNAL_SERVER_ERROR;
        ResponseEntity<SysInfoMessage> responseEntity = getSysInfoMessageSender.execute(getMessage);
		if (responseEntity != null) {
			httpStatus = responseEntity.getStatusCode();
			if (httpStatus == HttpStatus.OK) {
				SysInfoMessage infoMsg = responseEntity.getBody();
				Log.d(tag, "Received: " + infoMsg);
				
				// On OK the fetched message is converted by Info.getRemoteInfo and handed to
				// setRemoteInfo; on any other status nothing is stored.
				setRemoteInfo(Info.getRemoteInfo(infoMsg, this.getApplicationContext()));
				
			} else {
				Log.e(tag, "Failed to receive info. status=" + httpStatus);
			}
		}
		
		// The ACCEPT is sent whatever the fetch returned; with acceptSetup false it neither clears
		// the session nor broadcasts, so the broadcast below reports only the fetch status.
		sendSimpleMessage(intent, MessageUtils.SimpleMessageType.ACCEPT, dstId, dstName, false);
		
		Intent broadcastIntent = new Intent();
   		broadcastIntent.setAction(MESSAGE_SENT);
   		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
   		broadcastIntent.putExtra(STATUS, httpStatus);
   		
    	this.sendBroadcast(broadcastIntent);
	}
    
    private void sendNewSetup(long dstId, String dstName) {

		// The wallpaper and ringtone infos must be non-null; a null file in either one skips that
		// upload.
		Setup setup = getSetup();
		
		final MediaFileInfo wallpaperInfo = setup.getWallpaperInfo();
		File wallpaperFile = wallpaperInfo.getFile();
		
		final MediaFileInfo ringtoneInfo = setup.getRingtoneInfo();
		File ringtoneFile = ringtoneInfo.getFile();
		
		SharedPreferences sharedPreferences = this.getMyPrefernces();
		
		// Uploads go to "upload/" plus this user's id, e.g. user 42 posts to the server URL
		// followed by "upload/42".
		final String POST_FILE_URL =
    			getServerUrl(this) + "upload/" + getMyUserId();
		
		
		// ### upload wallpaper ###
		if (wallpaperFile != null) {
			
			String sessionId = sharedPreferences.getString("mySessionId", "");
			// Files are addressed to the stored "remoteId" (0 if unset), not to the dstId that the
			// setup message uses.
			long remoteId = sharedPreferences.getLong("remoteId", 0);
    		FileUploader fileUploader =
    				new FileUploader(sessionId, remoteId, POST_FILE_URL);
    		
			ResponseEntity<Long> responseEntity = fileUploader.upload(wallpaperFile);
			
    		if (responseEntity != null &&
    				responseEntity.getStatusCode() == HttpStatus.OK) {
    			// The returned id is written into the setup, so the message built afterwards
    			// refers to the uploaded file; a failed upload leaves the info's file id
    			// unchanged.
    			setup.getWallpaperInfo().setFileId(responseEntity.getBody());
    			Log.d(tag, "Uploaded wallpaper file. wallpaperFile: " + wallpaperFile);
    		} else {
    			Log.e(tag, "Failed to uploaded wallpaper file. wallpaperFile: " + wallpaperFile);
    		}
    		
    		
    		// The private copy is deleted after the attempt, whether or not it succeeded; the same
    		// holds for the ringtone below.
    		if (wallpaperFile.getPath().contains(this.getFilesDir().toString())) {
    			Log.d(tag, "Deleting file: " + wallpaperFile);
    			wallpaperFile.delete();
    		}
		}
		
		// ### upload ringtone ###
		if (ringtoneFile != null) {
			
			String sessionId = sharedPreferences.getString("mySessionId", "");
			long remoteId = sharedPreferences.getLong("remoteId", 0);
    		FileUploader fileUploader =
    				new FileUploader(sessionId, remoteId, POST_FILE_URL);
    		
			ResponseEntity<Long> responseEntity = fileUploader.upload(ringtoneFile);
			
    		if (responseEntity != null &&
    				responseEntity.getStatusCode() == HttpStatus.OK) {
    			setup.getRingtoneInfo().setFileId(responseEntity.getBody());
    			Log.d(tag, "Uploaded ringtone file. ringtoneFile: " + ringtoneFile);
    		} else {
    			Log.e(tag, "Failed to uploaded ringtoneFile file. ringtoneFile: " + ringtoneFile);
    		}
    		
    		if (ringtoneFile.getPath().contains(this.getFilesDir().toString())) {

    			Log.d(tag, "Deleting file: " + ringtoneFile);
    			ringtoneFile.delete();
    		}
		}
		
		String sessionId = sharedPreferences.getString("mySessionId", "");
    	// The setup message must be built after both uploads, so that it carries any file ids they
    	// returned.
    	NewSetupMessage msg =
        		MessageUtils.createSetupMessage(sessionId, dstId, dstName, setup);
		
		PostForStringSender<NewSetupMessage> postMsgSender =
				new PostForStringSender<NewSetupMessage>(
						getUrlForMessage(MessageType.SETUP));
		
		// No broadcast follows; the outcome of a setup send is only logged.
		ResponseEntity<String> responseEntity = postMsgSender.execute(msg);
		
		if (responseEntity != null && responseEntity.getStatusCode() == HttpStatus.OK) {
			Log.d(tag, "setup sent.");
		} else {
			Log.e(tag, "Failed to send setup. stringResponse=" + responseEntity);
		}
	}
    
    
    /***************************************************************************
     * 
     * retrieving application objects
     * 
     * 
     **************************************************************************/
    
    public Setup getSetup(){
    	// Both getters cast the application context to ZikkApplication and return the object it
    	// holds, so the app must run as that class.
    	ZikkApplication application = (ZikkApplication) getApplicationContext();
		return application.getSetup();
    }
    
    public SharedFile getSharedFile() {
		ZikkApplication application = (ZikkApplication) getApplicationContext();
		return application.getSharedFile();
	}
    
}

/*
 * Lets the user send a quick action to a contact: an app list or contact list returned by a
 * sub-activity, or a ringtone, wallpaper image or any file picked from a system chooser. Every
 * entry point sets requestCode first. onActivityResult then either stores the encoded action
 * string or resolves the picked Uri through handleFileUri into a local File, which is registered
 * on the application as its SharedFile. Success opens ContactSelectDialog. Choosing a contact
 * there registers ResponseReceiver, starts SenderService with an action chosen from requestCode
 * and shows a progress dialog, which the receiver closes when the MESSAGE_SENT broadcast arrives.
 * An ACTION_SEND intent from another app enters the same flow straight from onCreate.
 */
package com.zaltatra.alpha.remote;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.util.Log;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zaltatra.alpha.AbstractActivity;
import com.zaltatra.alpha.R;
import com.zaltatra.alpha.SenderService;
import com.zaltatra.alpha.ZikkApplication;
import com.zaltatra.alpha.db.Contact;
import com.zaltatra.alpha.db.ContactsDatabaseHelper;
import com.zaltatra.alpha.settings.SharedFile;
import com.zaltatra.alpha.util.AnalyticsUtils;
import com.zaltatra.alpha.util.KeyUtils;
import com.zaltatra.alpha.util.ViewUtils;
import com.zaltatra.alpha.view.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.springframework.http.HttpStatus;

/**
 * Activity used for the use case in which the user will
 * send quick actions to a given contact.
 * 
 */
public class QuickActionsActivity extends AbstractActivity {

	/**
	 * Buttons whose text is rescaled in onCreate; each id must exist in the quick_actions layout,
	 * because the findViewById result is used without a null check.
	 */
	private static final int[] BUTTON_IDS = {  R.id.btn_download_apps, 
											   R.id.btn_add_contacts, 
											   R.id.btn_send_ringtone, 
											   R.id.btn_send_wallpaper, 
											   R.id.btn_share_files,
											   R.id.btn_info
											};
	
	/**
	 * Class.toString() prefixes the name with "class ", so this tag reads "class
	 * com.zaltatra.alpha.remote.QuickActionsActivity".
	 */
	public static final String TAG = QuickActionsActivity.class.toString();
	/**
	 * The request codes also go into the requestCode field to remember which action is in
	 * progress. onContactSelected later switches on them to choose between sending a quick action
	 * and sharing a file, so the values must stay distinct.
	 */
	private static final int ADD_CONTACTS_REQUEST_CODE = 1;
	private static final int DOWNLOAD_APPS_REQUEST_CODE = 2;
	private static final int SHARE_FILES_REQUEST_CODE = 5;
	private static final int SEND_WALLPAPER_REQUEST_CODE = 3;
	private static final int SEND_RINGTONE_REQUEST_CODE = 4;
	
	/**
	 * 10 * 1024 * 1024 = 10,485,760 bytes; handleFileUri accepts only files strictly smaller than
	 * this.
	 */
	private static final long MAX_MEDIA_FILE_SIZE = 10 * 1024 * 1024;
	
	/**
	 * Maps request codes to analytics event labels; get returns null for a code that is not in the
	 * map.
	 */
	private static final SparseArray<String> REQUEST_CODE_TO_EVENT_MAP;
	
	static {		
		REQUEST_CODE_TO_EVENT_MAP = new SparseArray<String>();
		REQUEST_CODE_TO_EVENT_MAP.put(ADD_CONTACTS_REQUEST_CODE, "ADD_CONTACTS");
		REQUEST_CODE_TO_EVENT_MAP.put(DOWNLOAD_APPS_REQUEST_CODE, "DOWNLOAD_APPS");
		REQUEST_CODE_TO_EVENT_MAP.put(SEND_WALLPAPER_REQUEST_CODE, "SEND_WALLPAPER");
		REQUEST_CODE_TO_EVENT_MAP.put(SEND_RINGTONE_REQUEST_CODE, "SEND_RINGTONE");
		REQUEST_CODE_TO_EVENT_MAP.put(SHARE_FILES_REQUEST_CODE, "SHARE_FILES");
	}

	/**
	 * Created and registered anew for each send in onContactSelected, and unregistered either when
	 * the reply broadcast arrives or in onDestroy.
	 */
	private ResponseReceiver mResponseReceiver;
	
	/**
	 * The action in progress, set by each button handler or by onCreate for external shares and
	 * read when a contact is chosen. It is not the parameter of the same name in onActivityResult,
	 * which never writes to this field.
	 */
	private int requestCode;
    /**
     * Filled from the sub-activity result for the apps and contacts actions, and passed to
     * SenderService only for those two.
     */
    private String encodedQuickAction;
    
    /**
     * True only when another app opened this activity with ACTION_SEND and a MIME type. On a
     * failed send the receiver then finishes with RESULT_OK.
     */
    private boolean externalStart;
    
    // Share file and related variables
    private File file;
    /**
     * handleFileUri resets these names, together with file, on every call. When a provider
     * supplies neither, both fall back to the file's own name before they go into SharedFile.
     */
    private String fileName;
    private String fileTitle;
    
    /**
     * Built in onContactSelected from the chosen id and name; the receiver reads its name for the
     * confirmation message.
     */
    private Contact remoteContact;
    
    @Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.quick_actions);   
        
        Resources res = getResources();
		for (int buttonId : BUTTON_IDS)
		{
			Button btn = (Button)findViewById(buttonId);
			ViewUtils.scaleTextSize(res, btn);
		}
		
		externalStart = false;
		Intent intent = getIntent();
		String action = intent.getAction();

		// Only ACTION_SEND with a non-null MIME type starts the share flow; any other launch just
		// shows the buttons. The type is matched by substring, so image/png takes the wallpaper
		// path, audio/mpeg the ringtone path and application/pdf the generic file share.
		if ((action != null) && action.equals(Intent.ACTION_SEND)) {
			String type = intent.getType();

			if (type != null) {
				externalStart = true;
				if (type.indexOf("image/") != -1) {
					requestCode = SEND_WALLPAPER_REQUEST_CODE;
				}
				else if (type.indexOf("audio/") != -1) {
					requestCode = SEND_RINGTONE_REQUEST_CODE;
				}
				else {
					requestCode = SHARE_FILES_REQUEST_CODE;
				}
				
				AnalyticsUtils.trackEvent(this, "quick_actions", "external_app", "share");
				// The stream Uri is resolved the same way as a chooser result. The contact dialog
				// opens only if a file under the size limit was registered; otherwise
				// handleFileUri has already shown a toast.
				if (handleFileUri((Uri)intent.getParcelableExtra(Intent.EXTRA_STREAM)))
				{
					showCustomDialog(new ContactSelectDialog());
				}
			}
		}
	}
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	getMenuInflater().inflate(R.menu.options_menu_help, menu);
    	return true;
    }

    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
    	boolean handled = false;
    	switch(item.getItemId()) {
    	// The help item shows the same message as the info button; any other item is left to the
    	// superclass.
    	case R.id.option_help:
    		showMessage(this.getString(R.string.qa_info_msg), this.getString(R.string.qa_info), null);
    		handled = true;
    		break;
    	default:
    		handled = super.onOptionsItemSelected(item);
    		break;
    	}
    	return handled;
	}
    
    
    /**
     * Every launch from this activity carries the slideIn extra and uses the slide-in transition.
     */
    @Override
	public void startActivity(Intent intent) {
		intent.putExtra("slideIn", true);
		super.startActivity(intent);
		overridePendingTransition(R.anim.slide_in_right, R.anim.fade_out);
	}
    
    /**
     * The same applies to results-based launches, including the chooser built in createFileChooser
     * and both list sub-activities.
     */
    @Override
	public void startActivityForResult(Intent intent, int requestCode) {
		intent.putExtra("slideIn", true);
		super.startActivityForResult(intent, requestCode);
		overridePendingTransition(R.anim.slide_in_right, R.anim.fade_out);
	}
    
    /**
     * List adapter for stored contacts, showing each row as the name followed by the device in
     * parentheses, in the title bar colour.
     */
    private class ContactSelectAdapter extends ArrayAdapter<Contact> {
    	public ContactSelectAdapter(List<Contact> contacts) {
			super(QuickActionsActivity.this, android.R.layout.simple_list_item_1, contacts);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View rowView = inflater.inflate(android.R.layout.simple_list_item_1, parent, false);
		    TextView tv1 = (TextView)rowView.findViewById(android.R.id.text1);
		    tv1.setTextColor(getResources().getColor(R.color.title_bar));
		    Contact contact = getItem(position);
		    tv1.setText(contact.getName() + " (" + contact.getDevice() + ")");
		    
		    return rowView;
		}

		@Override
		public long getItemId(int position) {
			Contact contact = getItem(position);
			return contact.getId();
		}
		
		@Override
		public boolean hasStableIds() {
			return true;
		}
    }
    
	/**
	 * Lets the user choose a recipient, either from the stored contacts or by typing a name and a
	 * numeric display key that KeyUtils converts to the real id. Each choice ends in
	 * onContactSelected.
	 */
	private class ContactSelectDialog extends Dialog {
		private List<Contact> contactList;
		private EditText etName, etKey;
		public ContactSelectDialog() {
			super(QuickActionsActivity.this);
		}
		
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.contact_select_dialog);

			ContactsDatabaseHelper contactsDb = new ContactsDatabaseHelper(getApplicationContext());
			contactList  = contactsDb.getAllContacts();
			ListView listView = (ListView)findViewById(R.id.lv_recent);
			// With no stored contacts the list is hidden and only manual entry remains.
			if (contactList.size() > 0) {			
				listView.setAdapter(new ContactSelectAdapter(contactList));
				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		            public void onItemClick(AdapterView<?> parent, final View view,
		                int position, long id) {
		              // A listed contact already holds its real id, so no key conversion happens
		              // on this path.
		              Contact contact = (Contact)parent.getItemAtPosition(position);
		              onContactSelected(contact.getId(), contact.getName());
		            }

		        });
			}
			else {
				listView.setVisibility(View.GONE);
			}	

			ViewUtils.resizeDialog(this, 0f, 0.95f);
			
			etName  = (EditText) findViewById(R.id.et_enter_name);
			
			etName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					// This editor action on the name field only consumes the event when the name
					// is not blank; it sends nothing itself.
					if (actionId == EditorInfo.IME_FLAG_NAVIGATE_NEXT) {
						try {			
							String dstName  = v.getText().toString().trim();
							if (dstName != null && dstName.length() > 0) {
								return true;
							}
						} catch (Exception e) {
							logError("Failed to parse input", e);
						}	
					}	
					return false;
				}
			});
			
			
			etKey  = (EditText) findViewById(R.id.et_enter_key);
			etKey.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					// Pressing done on the key field sends at once when a name is present. The key
					// must parse as a long: 12345 is passed to KeyUtils.getRealKey, while 12a
					// shows the invalid-destination message. With a blank name the event is left
					// unconsumed.
					if (actionId == EditorInfo.IME_ACTION_DONE) {						
						try {			
							String dstName  = etName.getText().toString().trim();
							if (dstName != null && dstName.length() > 0) {
								try {
									long displayKey = Long.parseLong(v.getText().toString().trim());
									long dst = KeyUtils.getRealKey(displayKey);

									onContactSelected(dst, dstName);
								} catch (NumberFormatException ne) {
									// Show error message
									showMessage(getString(R.string.invalid_dst), getString(R.string.error), null);
								}

								return true;
							}
						} catch (Exception e) {
							logError("Failed to parse input", e);
						}
					} 
					
					return false;
				}
			});
			
			Button bOk = (Button) findViewById(R.id.button_ok);    	    
			// OK closes the dialog before parsing, so an unparseable key shows its error after the
			// dialog is gone. A blank name does nothing and leaves the dialog open.
			bOk.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {	
					try {			
						String dstName  = etName.getText().toString().trim();
						if (dstName != null && dstName.length() > 0) {
							cancelDialog();
							try {
								long displayKey = Long.parseLong(etKey.getText().toString().trim());
								long dst = KeyUtils.getRealKey(displayKey);

								onContactSelected(dst, dstName);
							} catch (NumberFormatException ne) {
								// Show error message
								showMessage(getString(R.string.invalid_dst), getString(R.string.error), null);
							}
						}
					} catch (Exception e) {
						logError("Failed to parse input", e);
					}
				}

			});
			
			Button bCancel = (Button) findViewById(R.id.button_cancel);    	    
			bCancel.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {						
					cancelDialog();
				}
			});
			
		}
		
		/**
		 * Closes the dialog, builds remoteContact from the id and name, and refuses the user's own
		 * id with an error message. For any other id it registers the receiver before starting the
		 * service, so that the reply broadcast has a listener.
		 */
		private void onContactSelected(long dst, String dstName) {
			cancelDialog();

			remoteContact = new Contact();
			remoteContact.setId(dst);
			remoteContact.setName(dstName);
			if(remoteContact.getId() != getMyUserId())
			{
				String name = remoteContact.getName();
				// A listed contact's name can be null; the display key then stands in for it, but
				// only in the waiting text, while remoteContact keeps the null name.
				if(name == null)
				{
					name = String.valueOf(KeyUtils.getDisplayKey(remoteContact.getId()));
				}
				AnalyticsUtils.trackEvent(QuickActionsActivity.this, "quick_actions", "menu", REQUEST_CODE_TO_EVENT_MAP.get(requestCode));
				//open listener
				IntentFilter filter = new IntentFilter("com.zaltatra.alpha.MESSAGE_SENT");
			    filter.addCategory(Intent.CATEGORY_DEFAULT);
			    mResponseReceiver = new ResponseReceiver();
			    registerReceiver(mResponseReceiver, filter);
				
				String text = null;
				Intent intent = new Intent(QuickActionsActivity.this, SenderService.class);
				// Apps and contacts send the stored encoded action and say they are trying to
				// reach the contact. Every other code sends a quick share, whose file travels
				// through the application object rather than this intent.
				switch (requestCode)
				{
					case ADD_CONTACTS_REQUEST_CODE:
					case DOWNLOAD_APPS_REQUEST_CODE:
						// The literal NAME in the try_to_reach text is replaced, so for a contact
						// called Sam the text names Sam.
						text = getString(R.string.try_to_reach).replace("NAME", name);
						intent.setAction("com.zaltatra.alpha.SendQuickAction");
						intent.putExtra("encodedQuickAction", encodedQuickAction);
						break;
					default:
						text = getString(R.string.please_wait);
						intent.setAction("com.zaltatra.alpha.SendQuickShare");
				}
				
				// The service receives the real id and the name as given, which may be null.
				intent.putExtra("dstId", remoteContact.getId());
				intent.putExtra("dstName", remoteContact.getName());
				
				// start sender service
				startService(intent); 
				// show progress dialog
				showProgressDialog(ProgressDialog.show(QuickActionsActivity.this, null, text, true, true));
			}
			else
			{
				showMessage(getString(R.string.user_entered_his_own_key), getString(R.string.error), null);
			}
		}
	}
	
	/**
	 * Builds one GET_CONTENT intent per resolving package not on excludeList. The last becomes the
	 * chooser's main intent and the rest go in as initial intents. If nothing resolves, or only
	 * excluded packages do, nothing is launched.
	 */
	private void createFileChooser(String type, String category, String title) {

		  // Packages left out when listing pick targets.
		  String[] excludeList = { 
					"com.google.android.apps.docs",
					"com.quickoffice.android" };

		  List<Intent> targetShareIntents = new ArrayList<Intent>();
		  Intent shareIntent = new Intent(Intent.ACTION_GET_CONTENT);
		  shareIntent.setType(type);
		  if(category != null) {
			  shareIntent.addCategory(category);
		  }

		  // The generic intent is resolved once only to learn which packages can handle it; each
		  // kept package gets its own targeted copy with the same type and category.
		  List<ResolveInfo> resInfo = this.getPackageManager().queryIntentActivities(shareIntent, 0);
		  if (!resInfo.isEmpty()) {
			  for (ResolveInfo resolveInfo : resInfo) {
	
				  String packageName = resolveInfo.activityInfo.packageName;
				  boolean exclude = false;

				  for (String excludeItem : excludeList) {
					  if (excludeItem.equals(packageName)) {
						  exclude = true;
						  break;
					  }			
				  }

				  if (!exclude) {
					  Intent targetedShareIntent = new Intent(Intent.ACTION_GET_CONTENT);
				      targetedShareIntent.setType(type);
				      if(category != null) {
				    	  targetedShareIntent.addCategory(category);
				      }
					  targetedShareIntent.setPackage(packageName);
					  targetShareIntents.add(targetedShareIntent);
				  }
			  }
			  if (targetShareIntents.isEmpty()) {
				  return;
			  }
		    			  
			  // With kept targets A, B and C, C becomes the main intent and A and B the initial
			  // intents. Removing C first keeps it from being listed twice.
			  Intent chooserIntent = Intent.createChooser(targetShareIntents.remove(targetShareIntents.size()-1), title);
			  // Add rest of intents
			  chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetShareIntents.toArray(new Parcelable[] {}));
			  // The result comes back under the requestCode that the calling button handler set
			  // just before.
			  startActivityForResult(chooserIntent, requestCode);
		  }
	}
    
    public void downloadApps(View v) {
		// Each handler records its code in the field first, because onContactSelected reads the
		// field rather than the code the result came back with.
		requestCode = DOWNLOAD_APPS_REQUEST_CODE;
		AnalyticsUtils.trackEvent(this, "quick_actions", "menu", REQUEST_CODE_TO_EVENT_MAP.get(requestCode));
    	// The list activity is expected to return encodedQuickAction in its result intent.
    	startActivityForResult(new Intent(this, QuickDownloadAppsListActivity.class), DOWNLOAD_APPS_REQUEST_CODE);
    }
    
    public void addContacts(View v) {
		requestCode = ADD_CONTACTS_REQUEST_CODE;
		AnalyticsUtils.trackEvent(this, "quick_actions", "menu", REQUEST_CODE_TO_EVENT_MAP.get(requestCode));
    	startActivityForResult(new Intent(this, QuickAddContactsListActivity.class), ADD_CONTACTS_REQUEST_CODE);
    }
    
    public void sendRingtone(View v) {
		requestCode = SEND_RINGTONE_REQUEST_CODE;
		AnalyticsUtils.trackEvent(this, "quick_actions", "menu", REQUEST_CODE_TO_EVENT_MAP.get(requestCode));
		createFileChooser("audio/*", null, getString(R.string.qa_ringtone_chooser_title));
    }
    
    public void sendWallpaper(View v) {
		requestCode = SEND_WALLPAPER_REQUEST_CODE;
		AnalyticsUtils.trackEvent(this, "quick_actions", "menu", REQUEST_CODE_TO_EVENT_MAP.get(requestCode));
		createFileChooser("image/*", null, getString(R.string.qa_wallpaper_chooser_title));
    }
    
    public void shareFiles(View v) {
		requestCode = SHARE_FILES_REQUEST_CODE;
		AnalyticsUtils.trackEvent(this, "quick_actions", "menu", REQUEST_CODE_TO_EVENT_MAP.get(requestCode));
		// Only the generic file pick adds CATEGORY_OPENABLE, limiting results to content that can
		// be opened as a stream.
		createFileChooser("*/*", Intent.CATEGORY_OPENABLE, getString(R.string.qa_wallpaper_chooser_title));
    }
    
    public void info(View v) {
    	showMessage(this.getString(R.string.qa_info_msg), this.getString(R.string.qa_info), null);
    }
    
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// check which request we are responding to
		boolean success = false;
	    
	    // A cancelled pick or a missing data intent leaves success false, and nothing further
	    // happens.
	    if (resultCode == RESULT_OK && data != null) {
			switch (requestCode) {
				case ADD_CONTACTS_REQUEST_CODE:
				case DOWNLOAD_APPS_REQUEST_CODE:
					encodedQuickAction = data.getStringExtra("encodedQuickAction");
					// An apps or contacts result counts only when the string is present and is not
					// "00".
					success = (encodedQuickAction != null) && !"00".equals(encodedQuickAction);
					break;
					
				case SHARE_FILES_REQUEST_CODE:
				case SEND_WALLPAPER_REQUEST_CODE:
				case SEND_RINGTONE_REQUEST_CODE:	
					
					if (resultCode == RESULT_OK && data != null) {
						// handleFileUri also registers the file and shows the failure toast
						// itself.
						success = handleFileUri(data.getData());
					}
					else {
						logWarning("resultCode=" + resultCode + " ,data =" + data);
					}
					break;
			}
		}
				
		if (success) {
			showCustomDialog(new ContactSelectDialog());
		}
	}

	/**
	 * Turns a picked or shared Uri into a local File and records it, with its title and name, as
	 * the application's SharedFile. It returns whether that worked, and on failure shows a toast:
	 * the size message for a file that is too big, otherwise the generic pick failure.
	 */
	@SuppressLint("NewApi")
	private boolean handleFileUri(Uri uri) {
		boolean success = false;
		int failureMessageId = R.string.file_pick_failed;

		// Shared state is cleared first, so that nothing from an earlier pick survives a failed
		// one.
		fileName = null;
		String fileLegalName = null;
		file = null;
		fileTitle = null;
		
		// Handle the returned Uri
		String path = null;

		Cursor cursor = null;
		boolean fileCopied = false;
		String column = "_data";
		String titleColumn = "title";
		String displayNameColumn = "_display_name";
		// DocumentsContract exists only from KitKat on, hence the version check and the
		// SuppressLint on the method.
		final boolean isKitKat = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;

		try {
			// Document Uris are mapped to a filesystem path by provider authority and are always
			// used in place, never copied.
			if (isKitKat && DocumentsContract.isDocumentUri(this, uri)) { // DocumentProvider
				if ("com.android.externalstorage.documents".equals(uri.getAuthority())) { // ExternalStorageProvider
					String docId = DocumentsContract.getDocumentId(uri);
					// External storage ids take the form volume:relative path; primary:Music/a.mp3
					// becomes the external storage directory plus /Music/a.mp3. Any other volume
					// leaves path null, so the pick fails.
					String[] split = docId.split(":");
					String type = split[0];

					if ("primary".equalsIgnoreCase(type)) {
						path = Environment.getExternalStorageDirectory() + "/" + split[1];
					}
				} 
				else if ("com.android.providers.downloads.documents".equals(uri.getAuthority())) { // DownloadsProvider
					String id = DocumentsContract.getDocumentId(uri);
					// The downloads document id must be numeric to be appended to the public
					// downloads Uri. A non-numeric id throws, and the outer catch turns that into
					// a failed pick.
					Uri contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.valueOf(id));
					try {
						cursor = getContentResolver().query(contentUri, new String[]{column,titleColumn}, "_id=?", new String[]{id}, null);
						if (cursor != null && cursor.moveToFirst()) {
							path = cursor.getString(cursor.getColumnIndexOrThrow(column));
							fileTitle = cursor.getString(cursor.getColumnIndexOrThrow(titleColumn));
						}
					}
					finally {
						if (cursor!=null) {
							cursor.close();
						}
					}
				}
				else if ("com.android.providers.media.documents".equals(uri.getAuthority())) { // MediaProvider

					String docId = DocumentsContract.getDocumentId(uri);
					// Media ids take the form type:row id; image:42 queries row 42 of the external
					// images table.
					String[] split = docId.split(":");
					String type = split[0];

					Uri contentUri = null;
					if ("image".equals(type)) {
					    contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
					} 
					else if ("video".equals(type)) {
					    contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
					}
					else if ("audio".equals(type)) {
					    contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
					}

					try {
						cursor = getContentResolver().query(contentUri, new String[]{column, titleColumn}, "_id=?", new String[]{ split[1] }, null);
						if (cursor != null && cursor.moveToFirst()) {
							path = cursor.getString(cursor.getColumnIndexOrThrow(column));
							fileTitle = cursor.getString(cursor.getColumnIndexOrThrow(titleColumn));
						}
					} finally {
						if (cursor!=null){
							cursor.close();
						}
					}
				}

				// Paths that resolve inside the app's data directory are rejected here too,
				// leaving file null.
				if (path != null && !isInAppDataDir(path)) {
			   		file = new File(path);
				}
			}
			else {
				// Other Uris are queried for the data path, the title and the display name.
				String[] projection = { column, titleColumn, displayNameColumn };

	 			cursor = getContentResolver().query(uri, projection, null, null, null);

	 			if (cursor != null) {
			     	int columnIndex = cursor.getColumnIndexOrThrow(titleColumn);
					cursor.moveToFirst();
					fileTitle = cursor.getString(columnIndex);
			     	columnIndex = cursor.getColumnIndexOrThrow(column);
					cursor.moveToFirst();
					path = cursor.getString(columnIndex);
					
					// Strip any scheme prefix from the path
					if (path != null) {
						final String schemePrefix = "://";
						if (path.contains(schemePrefix)) {
							int index = path.indexOf(schemePrefix) + schemePrefix.length();
							path = path.substring(index);
						}
					}
	 			}
	 			else {
	 				// Without a cursor the Uri's own path is used, and the title is the name up to
	 				// its first dot, so photo.v2.jpg gives photo.
	 				path = uri.getPath();
	 				fileTitle = FileUtils.getFileName(path);
	 				int dot = fileTitle.indexOf('.');
	 				if (dot != -1) {
	 					fileTitle = fileTitle.substring(0, dot);
	 				}
	 			}
	 			
	 			if (path != null) {
	 				fileName = FileUtils.getFileName(path);
	 				fileLegalName = FileUtils.createLegalFileName(fileName);
	 			}
	 			
				// The picked file is used in place only when its name is already legal and it lies
				// outside the app's data dir. A path inside the app's data dir is never sent: file
				// stays null and the pick fails. Otherwise its content is copied through the
				// resolver into getFilesDir()/media under the legal name. Only copies are marked
				// fileCopied, so only copies are ever deleted.
				boolean inAppDataDir = (path != null) && isInAppDataDir(path);
				if (fileLegalName!=null && fileLegalName.equals(fileName) && !inAppDataDir) {
					file = new File(path);
				}
				else if (!inAppDataDir) {
				 	// Copy file to local directory and use it
					fileCopied = true;
					
					InputStream inputStream = null;
					OutputStream outputStream = null;

					// With no path the display name names the copy; getName drops any directory
					// part, so a/b.txt becomes b.txt.
					if (fileLegalName == null) {
			 			int columnIndex = cursor.getColumnIndexOrThrow(displayNameColumn);
						cursor.moveToFirst();
						fileLegalName = cursor.getString(columnIndex);
						if (fileLegalName != null) {
							fileLegalName = new File(fileLegalName).getName();
						}
					}

					try {
						// The copy goes to getFilesDir()/media, created when needed, and is
						// streamed through the resolver in 1024-byte chunks.
						String dstPath = getFilesDir() + "/media";
						File dstDir = new File(dstPath);
						dstDir.mkdirs();
						file = new File(dstDir, fileLegalName); 
						
				        outputStream = new FileOutputStream(file);

				        // Open a stream from the URI
			            inputStream = getContentResolver().openInputStream(uri);
			            byte[] bytesIn = new byte[1024];
			            int read = 0;
			            
			            while ((read = inputStream.read(bytesIn)) != -1) {
			                outputStream.write(bytesIn, 0, read);
			            }
					}
					catch (Exception e) {
						Log.e("TAG", e.getClass().toString(), e);
						// A failed copy clears file, so the pick ends with the generic failure
						// message.
						file = null;
					}
					finally {
						if (inputStream != null) {
							try {
								inputStream.close();
							} 
							catch (IOException e) {
								logError("inputStream.close() resulted in IOException", e);
							}
						}
						
						if (outputStream != null) {
							try {
								outputStream.close();
							} 
							catch (IOException e) {
								logError("outputStream.close() resulted in IOException", e);
							}
						}
					}
				}
			}

		    if (file!=null) {
		    	// Check file size
		    	long fileSize = file.length();
		    	// A file of exactly 10,485,760 bytes is rejected; one byte less passes.
		    	if (fileSize < MAX_MEDIA_FILE_SIZE) {
		    		if (fileTitle == null) {
		    			// Find title
		    			fileTitle = file.getName();
 		 				// The fallback title cuts at the last dot, and only past the first
 		 				// character, so song.final.mp3 gives song.final and .hidden stays .hidden.
 		 				int dot = fileTitle.lastIndexOf('.');
 		 				if (dot > 0) {
 		 					fileTitle = fileTitle.substring(0, dot);
 		 				}
		    		}
		    		
		    		if (fileName == null) {
		    			// Find file name
		    			fileName = file.getName();
		    		}

		    		logDebug("file= " + file.getAbsolutePath() + ", " + 
	    					 "fileName=" + fileName + ", " +
	    					 "fileTitle=" + fileTitle);

		    		// The file reaches the sender through the application object, since the
		    		// service intent carries only the destination id and name.
		    		ZikkApplication app = ((ZikkApplication)getApplicationContext());
		    		SharedFile sharedFile = new SharedFile(file, fileTitle, fileName, 0L);
			 		app.setSharedFile(sharedFile);
			 		
			 		success = true;
		    	}
		    	else {
		    		failureMessageId = R.string.file_too_big;
		    		// Only a copy made here is deleted; a file used in place is left untouched.
		    		if (fileCopied) {
		    			file.delete();
		    		}
		    	}
		    }
		}
		catch (Exception e) {
			// Any exception during resolution, such as a malformed document id, ends as a failed
			// pick with the generic message.
			logError("onActivityResult", e);
		}
		finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		if (!success) {
			Toast.makeText(this, getString(failureMessageId), Toast.LENGTH_SHORT).show();
		}
		
		return success;
	}

	private boolean isInAppDataDir(String path) {
		try {
			// Canonical paths resolve symlinks and .. segments before the prefix test.
			String target = new File(path).getCanonicalPath();
			String[] bases = { getApplicationInfo().dataDir, getFilesDir().getParent() };
			for (String base : bases) {
				if (base == null) {
					continue;
				}
				String basePath = new File(base).getCanonicalPath();
				// A path matches when it equals a base or lies under the base plus a separator, so
				// /data/data/appx does not match the base /data/data/app.
				if (target.equals(basePath) || target.startsWith(basePath + File.separator)) {
					return true;
				}
			}
			return false;
		} catch (IOException e) {
			// If a canonical path cannot be computed, the path counts as inside, and callers then
			// refuse it.
			return true;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Covers a send whose reply never arrived. The exception from an already unregistered
		// receiver is ignored.
		if (mResponseReceiver != null) {
			try {
				unregisterReceiver(mResponseReceiver);
			} catch (Exception e) {}
		}
	}
	
	/**
	 * Handles the reply to one send. It unregisters itself first, so the next send registers a
	 * fresh receiver, then closes the progress dialog and reports on the HttpStatus found in the
	 * extra.
	 */
	public class ResponseReceiver extends BroadcastReceiver {
		 @Override
		  public void onReceive(Context context, Intent intent) {	
			 try {
				unregisterReceiver(mResponseReceiver);
			 } catch (Exception e) {}
			 try {
				 cancelProgressDialog();
				 // A missing extras bundle or status throws, at the getSerializable call or the
				 // switch, and is only logged.
				 HttpStatus response = (HttpStatus) intent.getExtras().getSerializable("com.zaltatra.alpha.Status");
				 // OK shows the sent message with the contact's name, BAD_REQUEST the
				 // invalid-destination message, and any other status a toast. Only in that last
				 // case does an externally started activity set RESULT_OK and finish, sliding out
				 // when the inherited slideOut flag is set.
				 switch(response) {
					 case OK:
						 showMessage(getString(R.string.qa_msg_sent, remoteContact.getName()), null, null);
						 break;
					 case BAD_REQUEST:
						showMessage(getString(R.string.invalid_dst), getString(R.string.error), null);
						break;
					 default:
						 Toast.makeText(QuickActionsActivity.this, R.string.error, Toast.LENGTH_LONG).show();
						 if(externalStart) {
							 QuickActionsActivity.this.setResult(RESULT_OK);
							 finish();
							 
							 if(slideOut) {
								 overridePendingTransition(R.anim.fade_in, R.anim.slide_out_right);
						     }
						 }
						 break;
				 }	  
			 } catch (Exception e) {
				 logError("ResponseReceiver", e);
			 }    
		 }
	}
}

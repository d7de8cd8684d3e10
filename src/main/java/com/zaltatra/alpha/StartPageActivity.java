/*
 * Start screen that shows the user's name and displayed key and routes to helping someone,
 * requesting help, phone setup or premium-gated quick actions. Picking a contact in
 * ContactSelectDialog leads to helpSomeone, or through EnterDescriptionDialog to requestHelp; each
 * sets a waiting state, registers ResponseReceiver, starts SenderService and shows a progress
 * dialog. The broadcast reply goes to processSendResult, which either waits up to 20 seconds for
 * the other side or resets the state to REGISTERED. Premium status comes from the old-user check
 * or from the billing chain setup, then inventory query, then purchase callbacks. mAlertDialogType
 * records which alert is open so the shared positive, negative and back handlers know what to do.
 */
package com.zaltatra.alpha;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.text.Editable;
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

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.zaltatra.alpha.ZikkApplication.State;
import com.zaltatra.alpha.db.Contact;
import com.zaltatra.alpha.db.ContactsDatabaseHelper;
import com.zaltatra.alpha.db.QuickActionsDatabaseHelper;
import com.zaltatra.alpha.iap.IabHelper;
import com.zaltatra.alpha.iap.IabResult;
import com.zaltatra.alpha.iap.Inventory;
import com.zaltatra.alpha.iap.PremiumFeatures;
import com.zaltatra.alpha.iap.Purchase;
import com.zaltatra.alpha.local.LocalManagementListActivity;
import com.zaltatra.alpha.remote.QuickActionsActivity;
import com.zaltatra.alpha.remote.QuickActionsInboxListActivity;
import com.zaltatra.alpha.util.AdUtils;
import com.zaltatra.alpha.util.AnalyticsUtils;
import com.zaltatra.alpha.util.EmailUtils;
import com.zaltatra.alpha.util.KeyUtils;
import com.zaltatra.alpha.util.StringUtils;
import com.zaltatra.alpha.util.ViewUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.springframework.http.HttpStatus;

public class StartPageActivity extends AbstractActivity implements View.OnClickListener,
		IabHelper.OnIabSetupFinishedListener, IabHelper.QueryInventoryFinishedListener, IabHelper.OnIabPurchaseFinishedListener {
	/**
	 * Appended after the app name in the text built by sendNameAndKey.
	 */
	private static final String ZIKK_URL = "http://app.example/download";
	/**
	 * Passed to launchPurchaseFlow and matched in onActivityResult, which hands that result to
	 * mHelper; it must differ from VIDEO_REQUEST_CODE because both are case labels in the same
	 * switch.
	 */
	private static final int PREMIUM_FEATURES_REQUEST_CODE = 4;

    /**
     * Package names that filter share targets: sendNameAndKey offers five of the messaging apps,
     * and share recognises all ten.
     */
    private final static String ANDROID_MMS_PACKAGE_NAME = "com.android.mms";
    private final static String FACEBOOK_PACKAGE_NAME = "com.facebook.katana";
    private final static String GMAIL_PACKAGE_NAME = "com.google.android.gm";
    private final static String TWITTER_PACKAGE_NAME = "com.twitter.android";
    private final static String FACEBOOK_MESSENGER_PACKAGE_NAME = "com.facebook.orca";
    private final static String GOOGLE_PLUS_PACKAGE_NAME = "com.google.android.apps.plus";
    private final static String GOOGLE_HANGOUTS_PACKAGE_NAME = "com.google.android.talk";
    private final static String LINKEDIN_PACKAGE_NAME = "com.linkedin.android";
    private final static String WHATSAPP_PACKAGE_NAME = "com.whatsapp";
    private final static String VIBER_PACKAGE_NAME = "com.viber.voip";

    /**
     * Kept as a field so setQuickActionButtonText can relabel it whenever mIsPremium changes after
     * billing answers.
     */
    private Button mBtnQuickActions;

	/**
	 * Created anew by helpSomeone and requestHelp, and unregistered by processSendResult and again
	 * in onDestroy.
	 */
	private ResponseReceiver mResponseReceiver;
	/**
	 * Only created for users who are not old users, so it stays null whenever mIsOldUser is true.
	 */
	private IabHelper mHelper;
	/**
	 * Cached at the end of onCreate and read by loadInterstitial.
	 */
	private boolean mIsGooglePlayServicesAvailable;
	/**
	 * True for old users, otherwise restored from saved state and then corrected by the inventory
	 * query or a purchase; it drives the button label, the options menu, quick-action access and
	 * ads.
	 */
	private boolean mIsPremium;
	private boolean mIsOldUser;

	/**
	 * Passed to AdUtils.showInterstitial by loadInterstitial.
	 */
	private static final String INTERSTITIAL_AD_UNIT_ID = "ca-app-pub-0000000000000000/0000000000";

	/**
	 * Which alert is currently shown; NONE means no alert is being tracked.
	 */
	private enum AlertDialogType {
		NONE,
		SESSION_INTERRUPT,
		SHARE_OR_RATE,
		INBOX,
		DEMO
	}

	/**
	 * Set by showAlert before the alert appears, read by the button and back handlers, and reset
	 * to NONE after each one.
	 */
	private AlertDialogType mAlertDialogType;

	/**
	 * Registered for the "com.zaltatra.alpha.MESSAGE_SENT" action and hands the HttpStatus carried
	 * under "com.zaltatra.alpha.Status" to processSendResult.
	 */
	public class ResponseReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Missing extras or a value of another type throw, are logged, and skip
			// processSendResult, so the waiting state set by helpSomeone or requestHelp stays in
			// place.
			try {
				HttpStatus httpStatus = (HttpStatus)intent.getExtras().getSerializable("com.zaltatra.alpha.Status");
				processSendResult(httpStatus);
			}
			catch (Exception e) {
				logError("ResponseReceiver", e);
			}
		}
	}

	/**
	 * Lets the user pick a saved contact or type a name and key, and in both cases ends in
	 * onContactSelected.
	 */
	private class ContactSelectDialog extends Dialog {
		private EditText etName;
		private EditText etKey;
		private List<Contact> contactList;

		public ContactSelectDialog() {
			super(StartPageActivity.this);
		}

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.contact_select_dialog);

			// The contact list is read from the database each time the dialog is created, so newly
			// deleted contacts no longer appear.
			ContactsDatabaseHelper contactDb = new ContactsDatabaseHelper(getApplicationContext());
			contactList = contactDb.getAllContacts();

			ListView listView = (ListView)findViewById(R.id.lv_recent);

			// With no saved contacts the list is hidden and only the manual name and key fields
			// remain.
			if (contactList.size() > 0) {
				listView.setAdapter(new ContactSelectAdapter(contactList));
				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						// The adapter holds Contact objects, so the item at the tapped position is
						// the contact itself.
						onContactSelected((Contact)parent.getItemAtPosition(position));			}
				});
			}
			else {
				listView.setVisibility(View.GONE);
			}
			ViewUtils.resizeDialog(this, 0.0f, 0.95f);

			etName = (EditText)findViewById(R.id.et_enter_name);
			etName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					// The action is consumed only when the name field holds non-blank text;
					// otherwise false lets the default editor handling run.
					if (actionId == EditorInfo.IME_FLAG_NAVIGATE_NEXT) {
						try {
							String dstName = v.getText().toString().trim();
							if ((dstName != null) && (dstName.length() > 0)) {
								return true;
							}
						}
						catch (Exception e) {
							logError("Failed to parse input", e);
						}
					}
					return false;
				}
			});

			etKey = (EditText)findViewById(R.id.et_enter_key);
			etKey.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					// On Done the name must be non-blank; the typed key is parsed as a long,
					// converted from its displayed form by KeyUtils.getRealKey, and wrapped in a
					// new Contact. For example, a key of "abc" throws NumberFormatException and
					// shows invalid_dst, while a blank name returns false and nothing happens.
					if (actionId == EditorInfo.IME_ACTION_DONE) {
						try {
							String dstName = etName.getText().toString().trim();
							if ((dstName != null) && (dstName.length() > 0)) {
								try {
									long displayedKey = Long.parseLong(v.getText().toString().trim());
									long dst = KeyUtils.getRealKey(displayedKey);
									Contact contact = new Contact();
									contact.setId(dst);
									contact.setName(dstName);
									onContactSelected(contact);
								}
								catch (NumberFormatException e) {
									showMessage(getString(R.string.invalid_dst), getString(R.string.error), null);
								}
								// True is returned even after a parse error, so the keyboard
								// action counts as handled either way.
								return true;
							}
						}
						catch (Exception e) {
							logError("Failed to parse input", e);
						}
					}
					return false;
				}
			});

			Button bOk = (Button)findViewById(R.id.button_ok);
			bOk.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Same parsing as the Done action; with a blank name nothing happens and the
					// dialog stays open.
					try {
						String dstName = etName.getText().toString().trim();
						if ((dstName != null) && (dstName.length() > 0)) {
							// The dialog is closed before the key is parsed, so an invalid key
							// shows its error with the dialog already gone.
							cancelDialog();
							try {
								long displayedKey = Long.parseLong(etKey.getText().toString().trim());
								long dst = KeyUtils.getRealKey(displayedKey);
								Contact contact = new Contact();
								contact.setId(dst);
								contact.setName(dstName);
								onContactSelected(contact);
							}
							catch (NumberFormatException e) {
								showMessage(getString(R.string.invalid_dst), getString(R.string.error), null);
							}
						}
					}
					catch (Exception e) {
						logError("Failed to parse input", e);
					}
				}
			});

			Button bCancel = (Button)findViewById(R.id.button_cancel);
			bCancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					cancelDialog();
				}
			});
		}

		/**
		 * Refuses the user's own id, otherwise stores the contact as the remote contact.
		 * requestCode, set in onClick before this dialog opened, picks the path:
		 * REQUEST_HELP_PICK_REQUEST asks for a description and then calls requestHelp; any other
		 * value calls helpSomeone directly.
		 */
		private void onContactSelected(Contact contact) {
			if (contact.getId() != getMyUserId()) {
				setRemoteContact(contact);
				if (requestCode == REQUEST_HELP_PICK_REQUEST) {
					showCustomDialog(new EnterDescriptionDialog());
				}
				else {
					helpSomeone();
				}
			}
			else {
				showMessage(getString(R.string.user_entered_his_own_key), getString(R.string.error), null);
			}
		}
	}

	/**
	 * Asks for an optional text that requestHelp sends along with the help request.
	 */
	private class EnterDescriptionDialog extends Dialog {
		private EditText editText;

		public EnterDescriptionDialog() {
			super(StartPageActivity.this);
		}

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.enter_description_dialog);

			// Touching outside does not dismiss it, so the user must press Send.
			setCanceledOnTouchOutside(false);

			editText = (EditText)findViewById(R.id.edittext_description);

			Button bSend = (Button)findViewById(R.id.button_send);
			bSend.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// description stays null when there is no Editable and becomes an empty string
					// when the text is blank; requestHelp attaches it only when
					// StringUtils.isNotEmpty accepts it.
					String description = null;
					Editable editable = editText.getText();
					if (editable != null)
						description = editable.toString().trim();
					requestHelp(description);
				}
			});

			ViewUtils.resizeDialog(this, 0.0f, 0.95f);
		}
	}

    /**
     * Built by processSendResult after a successful send and shown by the delayed runnable when
     * the wait ends.
     */
    private String timeoutMessage;
	/**
	 * Which start button led to the contact picker; it is reset to INVALID_PICK_REQUEST at the
	 * start of every onClick and when the session-interrupt alert is declined.
	 */
	private int requestCode;
	private static final int INVALID_PICK_REQUEST = -1;
    private static final int HELP_SOMEONE_PICK_REQUEST = 1;
    private static final int REQUEST_HELP_PICK_REQUEST = 2;
    private static final int VIDEO_REQUEST_CODE = 3;
    /**
     * Turned into 20000 ms by TimeUnit.SECONDS.toMillis for the wait in processSendResult.
     */
    private static final int WAIT_FOR_RESPONSE_SECONDS = 20;

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_start_page);

        mAlertDialogType = AlertDialogType.NONE;

		// This action is broadcast every time the activity is created, including recreation after
		// a configuration change.
		Intent intent = new Intent("com.zaltatra.alpha.CHECK_FOR_MESSAGES");
		sendBroadcast(intent);

		Typeface tfTitle = Typeface.createFromAsset(getAssets(), "Roboto-Bold.ttf");
        Button btnDetails = (Button)this.findViewById(R.id.btn_details);
        SharedPreferences prefs = getMyPrefernces();
        String name = prefs.getString("myName", "");
        long id = getMyUserId();
        // The stored name defaults to an empty string, and the id is shown through
        // KeyUtils.getDisplayKey rather than raw.
        btnDetails.setText(getString(R.string.id_container, name, KeyUtils.getDisplayKey(id)));
        btnDetails.setTypeface(tfTitle);

        Button bHelpSomeone = (Button)this.findViewById(R.id.button_help_someone);
        bHelpSomeone.setOnClickListener(this);

        Button bRequestHelp = (Button)this.findViewById(R.id.button_request_help);
        bRequestHelp.setOnClickListener(this);

		Button bSetupMyPhone = (Button)this.findViewById(R.id.button_setup_my_phone);
		bSetupMyPhone.setOnClickListener(this);

        mBtnQuickActions = (Button)this.findViewById(R.id.button_quick_actions);

		// After recreation both flags come from the saved bundle; on a fresh start only mIsOldUser
		// is computed and mIsPremium stays false until billing answers.
		if (savedInstanceState != null) {
			mIsPremium = savedInstanceState.getBoolean("isPremium", false);
			mIsOldUser = savedInstanceState.getBoolean("oldUser", false);
		}
		else {
			mIsOldUser = PremiumFeatures.isOldUser(this);
		}

		// Old users get premium without billing. Everyone else starts setup with this activity as
		// listener, which chains to onIabSetupFinished, then queryInventoryAsync, then
		// onQueryInventoryFinished.
		if (mIsOldUser) {
			mIsPremium = true;
		}
		else {
			mHelper = new IabHelper(this, PremiumFeatures.constructKey());
			mHelper.startSetup(this);
		}

		// Labelled now from the current flag; premiumStateChanged relabels it if billing later
		// changes mIsPremium.
		setQuickActionButtonText();
        mBtnQuickActions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsUtils.trackEvent(StartPageActivity.this, "start_page", "start_menu", "quick_actions");
                // Network comes first; a non-premium user is sent into the purchase flow instead
                // of QuickActionsActivity.
                if (checkNetworkConnectivity()) {
					if (mIsPremium) {
						Intent intent = new Intent(StartPageActivity.this, QuickActionsActivity.class);
						startActivity(intent);
					}
					else {
						launchPurchaseFlow();
					}
				}
				else {
					showMessage(getString(R.string.no_network_connection), getString(R.string.error), null);
				}
			}
        });

        ViewUtils.scaleTextSize(getResources(), btnDetails, bHelpSomeone, bRequestHelp, bSetupMyPhone,
				mBtnQuickActions );

        // Startup alert choice: if eula.show() returns true, nothing is chosen here and only the
        // accept listener of a first-time user may show DEMO. Otherwise a displayAds extra shows
        // SHARE_OR_RATE; else, with network, stored quick actions show INBOX, and failing that a
        // first-time user gets DEMO. For example, a returning user with two stored quick actions
        // and network sees INBOX.
        Bundle extras = getIntent().getExtras();
        Eula eula = new Eula(this);
        if ((extras != null) && extras.getBoolean("firstTimeUser")) {
            eula.setListener(new Eula.OnAcceptListener() {
                @Override
                public void onAccept() {
                    if (checkNetworkConnectivity()) {
                        showAlert(AlertDialogType.DEMO);
                    }
                }
            });
        }
        if  (!eula.show()) {
            if ((extras != null) && extras.getBoolean("displayAds") ) {
                showAlert(AlertDialogType.SHARE_OR_RATE);
            }
            else {
				if (checkNetworkConnectivity()) {
					QuickActionsDatabaseHelper db = new QuickActionsDatabaseHelper(this);
					if (db.getQuickActionsCount() > 0) {
						showAlert(AlertDialogType.INBOX);
					} else if ((extras != null) && extras.getBoolean("firstTimeUser")) {
						showAlert(AlertDialogType.DEMO);
					}
				}
            }
        }

		// Cached once per creation and read later when deciding whether to show an interstitial.
		mIsGooglePlayServicesAvailable = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this) ==
				ConnectionResult.SUCCESS;
    }

	/**
	 * On success the inventory is queried for the single premium SKU, purchases included; on
	 * failure only a warning is logged and mIsPremium keeps its current value.
	 */
	@Override
	public void onIabSetupFinished(IabResult result) {
		if (result.isSuccess()) {
			List<String> additionalSkuList = new ArrayList<String>();
			additionalSkuList.add("zikk_premium_features_v1.0");
			mHelper.queryInventoryAsync(true, additionalSkuList, this);
		}
		else {
			logWarning("Problem setting up In-app Billing: " + result);
		}
	}

	/**
	 * The flag is flipped only when the owned state differs, so premiumStateChanged runs once per
	 * real change in either direction, for example when a restored true is not backed by a
	 * purchase.
	 */
	@Override
	public void onQueryInventoryFinished(IabResult result, Inventory inv) {
		if (result.isFailure()) {
			logWarning("Inventory query failed: " + result);
		}
		else {
			boolean premium = inv.hasPurchase("zikk_premium_features_v1.0");
			if (premium != mIsPremium) {
				mIsPremium = !mIsPremium;
				premiumStateChanged();
			}
		}
	}

	/**
	 * Only a successful purchase of the premium SKU sets the flag; other SKUs and failures leave
	 * it alone.
	 */
	@Override
	public void onIabPurchaseFinished(IabResult result, Purchase info) {
		if (result.isFailure()) {
			logWarning("Error purchasing: " + result);
		}
		else if (info.getSku().equals("zikk_premium_features_v1.0")) {
			mIsPremium = true;
			premiumStateChanged();
		}
	}

	/**
	 * Relabels the quick-actions button and rebuilds the options menu; invalidateOptionsMenu is
	 * called only above API level 10, where it exists.
	 */
	@SuppressLint("NewApi")
	private void premiumStateChanged() {
		setQuickActionButtonText();
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
			invalidateOptionsMenu();
		}
	}

	/**
	 * Runs after onCreate and repeats its flag reads, so the saved values win until a later
	 * billing callback changes them.
	 */
	@Override
	protected void onRestoreInstanceState(android.os.Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		mIsPremium = savedInstanceState.getBoolean("isPremium", false);
		mIsOldUser = savedInstanceState.getBoolean("oldUser", false);
	}

	@Override
	protected void onSaveInstanceState(android.os.Bundle outState) {
		// Saved so that a recreated activity keeps premium status before billing answers again.
		outState.putBoolean("isPremium", mIsPremium);
		outState.putBoolean("oldUser", mIsOldUser);
		super.onSaveInstanceState(outState);
	}

	@Override
    protected void onDestroy() {
        // The receiver may already have been unregistered by processSendResult, which makes
        // unregisterReceiver throw, so any exception here is ignored.
        if (mResponseReceiver != null) {
            try {
              unregisterReceiver(mResponseReceiver); 
            }
            catch ( Exception ignored ) {}
        }
		// Disposed and nulled so the billing helper is not used after the activity is gone.
		if (mHelper != null) {
			mHelper.dispose();
			mHelper = null;
		}
        super.onDestroy();
    }
    
    /**
     * The type is stored before the alert is shown so the shared button handlers can act on it.
     * SESSION_INTERRUPT puts the remote contact's name in place of NAME, and SHARE_OR_RATE takes
     * its text from the "message" extra.
     */
    protected void showAlert(AlertDialogType alertDialogType) {
        mAlertDialogType = alertDialogType;
        switch (mAlertDialogType) {
            case SESSION_INTERRUPT:
                 showAlert(
                    getString(R.string.session_interrupt_warning).replace("NAME", getRemoteContact().getName()),
                    null,
                    getString(R.string.yes),
                    getString(R.string.no),
                    true
                    );
                break;

            case SHARE_OR_RATE:
                // Only reached from onCreate when the launch extras carried displayAds, so
                // getExtras is non-null here.
                showAlert(
                    getIntent().getExtras().getString("message"),
                    null,
                    getString(R.string.share),
                    getString(R.string.rate),
                    false
                    );
                break;
                
            case INBOX:
                showAlert(
                      getString(R.string.qa_inbox_alert),
                      getString(R.string.qa_inbox_title),
                      getString(R.string.qa_inbox_title),
                      getString(R.string.cancel),
                      false
                      );
                break;

            case DEMO:
                showAlert(getString(R.string.watch_demo_prompt), null, getString(R.string.yes), getString(R.string.no),
						false);
                break;

            default:
                break;
        }
    }
    
    /**
     * When a progress dialog is showing with no other dialog and the state is no longer one of the
     * two waiting states set by helpSomeone or requestHelp, the progress dialog is cancelled and
     * the activity finishes.
     */
    @Override
    protected void onResume() {
        super.onResume();
        
        State state = getMyState();
        if ( !isDialogShowing() && isProgressDialogShowing() &&
             ( state != State.ADMIN_OFFER_SENT ) &&
             ( state != State.TARGET_SYSTEM_INFORMATION_SENT ) ) {
            cancelProgressDialog();
            finish();
        }        
    }
    
    /**
     * Declining a session interrupt forgets the pick request. Choosing rate on SHARE_OR_RATE opens
     * the market URI and falls back to the web store page when no activity handles it.
     */
    @Override
    public void onNegativeButtonClick( View v ) {
        cancelDialog();
        switch ( mAlertDialogType ) {
            case SESSION_INTERRUPT:
                requestCode = INVALID_PICK_REQUEST;
                break;

            case SHARE_OR_RATE:
                AnalyticsUtils.trackEvent(this, "start_page", "end_of_session", "rate");
                try {
                    Intent rateIntent = new Intent( Intent.ACTION_VIEW );
                    rateIntent.setData( Uri.parse( "market://details?id=com.zaltatra.alpha" ) );
                    startActivity(rateIntent);
                }
                catch ( ActivityNotFoundException anfe ) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.zaltatra.alpha")));
                }
                break;
                
            default:
                break;
        }
        
        mAlertDialogType = AlertDialogType.NONE;
    }

    /**
     * Accepting a session interrupt sends SendAbort to SenderService for the current remote
     * contact, then reopens the picker with the requestCode set by onClick; the other types share,
     * open the inbox or play the demo.
     */
    @Override
    public void onPositiveButtonClick(View v) {
        cancelDialog();

        switch ( mAlertDialogType ) {
            case SESSION_INTERRUPT:
            {
                Contact remoteContact = getRemoteContact();
                if (remoteContact != null) {
                    Intent sendIntent = new Intent(this, SenderService.class);
                    sendIntent.setAction("com.zaltatra.alpha.SendAbort");
                    sendIntent.putExtra("dstId", remoteContact.getId());
                    sendIntent.putExtra("dstName", remoteContact.getName());
                    startService(sendIntent);
                }
                showCustomDialog(new ContactSelectDialog());
                break;
            }

            case SHARE_OR_RATE:
                AnalyticsUtils.trackEvent(this, "start_page", "end_of_session", "share");
                share();
                break;

            case INBOX:
                Intent intent = new Intent(this, QuickActionsInboxListActivity.class);
                startActivity(intent);
                break;

			case DEMO:
                AnalyticsUtils.trackEvent(this, "start_page", "dialog", "watch_demo");
                watchDemo();
                break;

            default:
                break;
        }
        
        mAlertDialogType = AlertDialogType.NONE;
    }
    
    /**
     * Closing a SHARE_OR_RATE alert with back may show an interstitial ad; any tracked alert is
     * then forgotten and dismissed.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if ( mAlertDialogType != AlertDialogType.NONE ) {
            if ( mAlertDialogType == AlertDialogType.SHARE_OR_RATE ) {
                loadInterstitial();
            }
            mAlertDialogType = AlertDialogType.NONE;
            cancelDialog();
        }
    }

    /**
     * Any Throwable raised while starting the demo is logged and shown as an error toast, so the
     * start page stays open.
     */
    private void watchDemo() {
        try {
            startActivityForResult(new Intent(this, AppDemoActivity.class), VIDEO_REQUEST_CODE);
        }
        catch (Throwable tr) {
			logError("Video start failed", tr);
            Toast.makeText(this, getString(R.string.error), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Demo results are ignored, and purchase results go to mHelper. Code 4 only arrives after
     * launchPurchaseFlow succeeded, which needs mHelper to exist. Any other code closes with an
     * unexpected-error message.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);

        switch(requestCode) {
            case VIDEO_REQUEST_CODE:
                break;

			case PREMIUM_FEATURES_REQUEST_CODE:
				mHelper.handleActivityResult(requestCode, resultCode, imageReturnedIntent);
				break;

            default:
                logWarning("onActivityResult: Invalid requestCode=" + requestCode);
                showClosingMessage(getString(R.string.unexpected_error), getString(R.string.error));
                break;
        }
    }

	/**
	 * Every start from this activity, including the share choosers, gets the slideIn extra and the
	 * slide-in animation.
	 */
	@Override
	public void startActivity(Intent intent) {
		intent.putExtra("slideIn", true);
		super.startActivity(intent);
		overridePendingTransition( R.anim.slide_in_right, R.anim.fade_out);
	}

	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		intent.putExtra("slideIn", true);
		super.startActivityForResult(intent, requestCode);
		overridePendingTransition( R.anim.slide_in_right, R.anim.fade_out);
	}

	/**
	 * requestCode is reset first so a stale value never survives. The two help buttons only set
	 * it; setup opens LocalManagementListActivity at once, and an unknown id closes with an error.
	 */
	@Override
    public void onClick(View v) {
        int id = v.getId();
        requestCode = INVALID_PICK_REQUEST;
        switch (v.getId()) {
            case R.id.button_help_someone:
                requestCode = HELP_SOMEONE_PICK_REQUEST;
                AnalyticsUtils.trackEvent(this, "start_page", "start_menu", "help_someone");
                break;

            case R.id.button_request_help:
                requestCode = REQUEST_HELP_PICK_REQUEST;
                AnalyticsUtils.trackEvent(this, "start_page", "start_menu", "request_help");
                break;

            case R.id.button_setup_my_phone:
                AnalyticsUtils.trackEvent(this, "start_page", "start_menu", "my_settings");
				Intent intent = new Intent(this, LocalManagementListActivity.class);
				startActivity(intent);
				break;

            default:
                logWarning("onClick: Invalid buttonId=" + id);
                showClosingMessage(getString(R.string.unexpected_error), getString(R.string.error));
                break;
        }

        // Only pick requests continue. If the state is not REGISTERED, a valid session shows
        // SESSION_INTERRUPT instead of the picker, and an invalid one is cleared before the picker
        // opens. For example, ADMIN_OFFER_SENT with a valid session shows the alert.
        if (requestCode != INVALID_PICK_REQUEST) {
            if (checkNetworkConnectivity()) {
                boolean showContactSelectDialog = true;

                State state = getMyState();
                if ( state != State.REGISTERED ) {
                    logDebug("onClick: State=" + state);
                    if (isSessionValid()) {
                        showContactSelectDialog = false;
                        showAlert(AlertDialogType.SESSION_INTERRUPT);
                    }
                    else {
                        clearSessionInfo();
                    }
                }

                if (showContactSelectDialog) {
                    showCustomDialog(new ContactSelectDialog());
                }
            }
            else {
                showMessage(getString(R.string.no_network_connection), getString(R.string.error), null);
            }
		}
    }

	/**
	 * Ads are shown only when Play services are available and the user is not premium.
	 */
	private void loadInterstitial() {
		if (mIsGooglePlayServicesAvailable && !mIsPremium) {
			AdUtils.showInterstitial(StartPageActivity.this, INTERSTITIAL_AD_UNIT_ID);
		}
	}

	/**
	 * Shows saved contacts in the picker and reports each contact's id as its item id.
	 */
	private class ContactSelectAdapter extends ArrayAdapter<Contact> {

		public ContactSelectAdapter(List<Contact> contactList) {
			super(StartPageActivity.this, android.R.layout.simple_list_item_1, contactList);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Each row shows the contact as "name (device)" in the title-bar colour.
			View rowView = inflater.inflate(android.R.layout.simple_list_item_1, parent, false);

			TextView tv1 = (TextView)rowView.findViewById(android.R.id.text1);
			tv1.setTextColor(getResources().getColor(R.color.title_bar));

			Contact contact = getItem(position);
			tv1.setText(contact.getName() + " (" + contact.getDevice() + ")");

			return rowView;
		}

		/**
		 * Returns the contact id; hasStableIds declares these ids stable across data changes.
		 */
		@Override
		public long getItemId(int position) {
			Contact item = getItem(position);
			return item.getId();
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}
	}

	/**
	 * Non-premium users see a second line holding the premium string in parentheses under the
	 * quick-actions label.
	 */
	private void setQuickActionButtonText() {
		String text = getString(R.string.quick_actions);
		if (!mIsPremium) {
			text += "\n(" + getString(R.string.premium) + ")";
		}

		mBtnQuickActions.setText(text);
	}

	/**
	 * The receiver is unregistered first so only one reply is handled. Success requires a waiting
	 * state and HTTP OK; BAD_REQUEST deletes the remote contact and reports invalid_dst, and any
	 * other status or state gives the default error. Every failure resets the state to REGISTERED
	 * and clears the remote contact.
	 */
	private void processSendResult(HttpStatus httpStatus) {
		try { unregisterReceiver(mResponseReceiver); }
		catch (Exception ignored) {}

		int msgStringId = R.string.default_error_message;
		boolean success = false;
		State state = getMyState();
		switch (state) {
			case ADMIN_OFFER_SENT:
			case TARGET_SYSTEM_INFORMATION_SENT:
				switch (httpStatus) {
					case OK:
						success = true;
						changeProgressDialogMessage(getString(R.string.wait_for_response));
						int resStringId =
								(state == State.ADMIN_OFFER_SENT) ? R.string.instructions_for_administrator_initialized :
								R.string.instructions_for_sys_info_sent;
						Contact remoteContact = getRemoteContact();
						timeoutMessage = getString(resStringId).replace("NAME", remoteContact.getName());
						Handler handler = new Handler();
						handler.postDelayed(new Runnable() {
							public void run() {
								// After 20 seconds a true result from cancelProgressDialog shows
								// the instructions as a closing message; a false result finishes
								// the activity directly.
								if (cancelProgressDialog()) {
									showClosingMessage(timeoutMessage, null);
								}
								else {
									finish();
								}
							}
						}, TimeUnit.SECONDS.toMillis(WAIT_FOR_RESPONSE_SECONDS));
						break;

					case BAD_REQUEST:
						// Contact not registered
						ContactsDatabaseHelper db = new ContactsDatabaseHelper(this);
						db.deleteContact(getRemoteContact());
						msgStringId = R.string.invalid_dst;
						break;

					default:
						logWarning("status=" + httpStatus);
						break;
				}
				break;

			default:
				logWarning("Invalid state: " + state);
				break;
		}

		if (!success) {
			setMyState(State.REGISTERED);
			setRemoteContact(null);
			showMessage(getString(msgStringId), null, null);
		}
	}

	/**
	 * The state is set before the service starts so processSendResult sees ADMIN_OFFER_SENT. A
	 * contact without a name is shown by its displayed key, and the progress dialog is
	 * indeterminate and cannot be cancelled.
	 */
	private void helpSomeone() {
		setMyState(State.ADMIN_OFFER_SENT);
		Contact remoteContact = getRemoteContact();
		String name = remoteContact.getName();
		if (name == null) {
			name = String.valueOf(KeyUtils.getDisplayKey(remoteContact.getId()));
		}
		String message = getString(R.string.try_to_reach).replace("NAME", name);

		// The receiver is registered before SenderService starts so the MESSAGE_SENT reply cannot
		// arrive unheard.
		IntentFilter filter = new IntentFilter("com.zaltatra.alpha.MESSAGE_SENT");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		mResponseReceiver = new ResponseReceiver();
		registerReceiver(mResponseReceiver, filter);

		Intent sendIntent = new Intent(StartPageActivity.this, SenderService.class);
		sendIntent.setAction("com.zaltatra.alpha.HelpSomeone");
		sendIntent.putExtra("dstId", remoteContact.getId());
		sendIntent.putExtra("dstName", remoteContact.getName());
		startService(sendIntent);

		showProgressDialog(ProgressDialog.show(StartPageActivity.this, null, message, true, false));
	}

	/**
	 * Same flow as helpSomeone, but with TARGET_SYSTEM_INFORMATION_SENT and the RequestHelp
	 * action.
	 */
	private void requestHelp(String description) {
		setMyState(State.TARGET_SYSTEM_INFORMATION_SENT);
		Contact remoteContact = getRemoteContact();
		String name = remoteContact.getName();
		if (name == null) {
			name = String.valueOf(KeyUtils.getDisplayKey(remoteContact.getId()));
		}
		String message = getString(R.string.try_to_reach).replace("NAME", name);

		IntentFilter filter = new IntentFilter("com.zaltatra.alpha.MESSAGE_SENT");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		mResponseReceiver = new ResponseReceiver();
		registerReceiver(mResponseReceiver, filter);

		Intent sendIntent = new Intent(StartPageActivity.this, SenderService.class);
		sendIntent.setAction("com.zaltatra.alpha.RequestHelp");
		sendIntent.putExtra("dstId", remoteContact.getId());
		sendIntent.putExtra("dstName", remoteContact.getName());

		// A non-empty description travels as "optionalFields" and is also recorded as the
		// analytics label.
		if (StringUtils.isNotEmpty(description)) {
			sendIntent.putExtra("optionalFields", description);
			AnalyticsUtils.trackEvent(this, "start_page", "specific_requests", description);
		}
		startService(sendIntent);

		showProgressDialog(ProgressDialog.show(StartPageActivity.this, null, message, true, false));
	}

	/**
	 * The menu resource is chosen from mIsPremium, and premiumStateChanged rebuilds it when that
	 * flag changes.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if (mIsPremium) {
			getMenuInflater().inflate(R.menu.options_menu_start_page, menu);
		}
		else {
			getMenuInflater().inflate(R.menu.options_menu_start_page_premium, menu);
		}

		return true;
	}

	/**
	 * Handled items return true; unknown ids fall through to the superclass result.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;

		switch (item.getItemId()) {
			case R.id.option_premium:
				launchPurchaseFlow();
				break;
			case R.id.option_share:
                AnalyticsUtils.trackEvent(this, "start_page", "options_menu", "share");
                share();
			    break;

			case R.id.option_feedback:
				AnalyticsUtils.trackEvent(this, "start_page", "options_menu", "feedback");
				// When EmailUtils.sendEmail returns false, a message asking the user to make
				// contact is shown instead.
				if (!EmailUtils.sendEmail(this, "Feedback", "")) {
					showMessage(getString(R.string.please_contact), getString(R.string.feedback), null);
				}
				break;

			case R.id.option_demo:
				AnalyticsUtils.trackEvent(this, "start_page", "options_menu", "watch_demo");
				watchDemo();
				break;

			case R.id.option_send_details:
                AnalyticsUtils.trackEvent(this, "start_page", "options_menu", "send_details");
                sendNameAndKey(null);
                break;

			default:
				ret = super.onOptionsItemSelected(item);
				break;
		}

		return ret;
	}

	/**
	 * v is non-null when called from a view click and null from the options menu; only the view
	 * path records analytics. The text carries the user's name, displayed key and the app download
	 * URL.
	 */
	public void sendNameAndKey(View v) {
        if (v != null) {
            AnalyticsUtils.trackEvent(this, "start_page", "start_menu", "send_details");
        }
	    List<Intent> targetedShareIntents = new ArrayList<Intent>();

	    Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
	    shareIntent.setType("text/plain");

	    List<ResolveInfo> resInfo = getPackageManager().queryIntentActivities(shareIntent, 0);
	    if (!resInfo.isEmpty()){
            SharedPreferences prefs = getMyPrefernces();
            String name = prefs.getString("myName", "");
            long key = KeyUtils.getDisplayKey(getMyUserId());

	    	String message =
                    getString(R.string.name) + ": " + name +
                    "\n" + getString(R.string.key) + ": " + key +
                    "\n" + getString(R.string.app_name) + " - " + ZIKK_URL;

	        // One targeted ACTION_SEND intent is built per matching messaging app; all other apps
	        // are skipped.
	        for (ResolveInfo resolveInfo : resInfo){
	            String packageName = resolveInfo.activityInfo.packageName;

                // Offer only messaging apps.
                if (FACEBOOK_MESSENGER_PACKAGE_NAME.equals(packageName) ||
                    ANDROID_MMS_PACKAGE_NAME.equals(packageName) ||
                    WHATSAPP_PACKAGE_NAME.equals(packageName) ||
                    VIBER_PACKAGE_NAME.equals(packageName) ||
                    GOOGLE_HANGOUTS_PACKAGE_NAME.equals(packageName) ) {

                    Intent targetedShareIntent = new Intent(android.content.Intent.ACTION_SEND);
                    targetedShareIntent.setType("text/plain");
                    targetedShareIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);
                    targetedShareIntent.setPackage(packageName);
                    targetedShareIntents.add(targetedShareIntent);
                }
	        }

		    // The last intent becomes the chooser's target and the rest go into
		    // EXTRA_INITIAL_INTENTS. For example, with two matching apps both are listed; with
		    // none, nothing is started.
		    if ( targetedShareIntents != null && targetedShareIntents.size() > 0 ) {
		        Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(targetedShareIntents.size() - 1), getString(R.string.send_name_and_key));

		        // Add remaining intents.
		        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[] {}));

		        startActivity(chooserIntent);
		    }
	    }
	}

	/**
	 * Offers the share message to known apps only: Facebook gets the URL, Gmail gets the message
	 * as subject and the URL as body, and the other listed apps get the message and URL joined
	 * directly.
	 */
	public void share() {
	    String message = getString(R.string.share_message);

	    List<Intent> targetedShareIntents = new ArrayList<Intent>();

	    Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
	    shareIntent.setType("text/plain");

	    List<ResolveInfo> resInfo = getPackageManager().queryIntentActivities(shareIntent, 0);
	    if (!resInfo.isEmpty()){
            String url = AnalyticsUtils.getShareUrl(this);

	        for (ResolveInfo resolveInfo : resInfo){
	            String packageName = resolveInfo.activityInfo.packageName;

                String subject = null;
                String text = null;

                // Apps matching none of these branches leave subject and text null and get no
                // intent.
                if (FACEBOOK_PACKAGE_NAME.equals(packageName)) {
                    text = url;
                }
                else if (GMAIL_PACKAGE_NAME.equals(packageName)) {
                    subject = message;
                    text = url;
                }
                else if (FACEBOOK_MESSENGER_PACKAGE_NAME.equals(packageName) ||
                        TWITTER_PACKAGE_NAME.equals(packageName) ||
                        GOOGLE_PLUS_PACKAGE_NAME.equals(packageName) ||
                        GOOGLE_HANGOUTS_PACKAGE_NAME.equals(packageName) ||
                        ANDROID_MMS_PACKAGE_NAME.equals(packageName) ||
                        WHATSAPP_PACKAGE_NAME.equals(packageName) ||
                        VIBER_PACKAGE_NAME.equals(packageName) ||
                        LINKEDIN_PACKAGE_NAME.equals(packageName)) {
                    text = message + url;
                }

                if (subject != null || text != null) {
                    Intent targetedShareIntent = new Intent(android.content.Intent.ACTION_SEND);
                    targetedShareIntent.setType("text/plain");
                    targetedShareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
                    targetedShareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                    targetedShareIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, R.drawable.zikk_white);
                    targetedShareIntent.setPackage(packageName);
                    targetedShareIntents.add(targetedShareIntent);
                }
	        }

	        if (targetedShareIntents.size() > 0) {
	            Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(targetedShareIntents.size() - 1), getString(R.string.share_title));

	            // Add remaining intents.
	            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[] {}));

	            startActivity(chooserIntent);
	        }
	    }
	}

	/**
	 * The result comes back through onActivityResult, then mHelper.handleActivityResult, then
	 * onIabPurchaseFinished. Any exception, including a missing mHelper for old users, only shows
	 * a short toast.
	 */
	private void launchPurchaseFlow() {
		try {
			mHelper.launchPurchaseFlow(StartPageActivity.this, "zikk_premium_features_v1.0",
					PREMIUM_FEATURES_REQUEST_CODE, this);
		}
		catch (Exception e) {
			Toast.makeText(StartPageActivity.this, R.string.premium, Toast.LENGTH_SHORT).show();
		}
	}
}

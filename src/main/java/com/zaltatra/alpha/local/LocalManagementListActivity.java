/*
 * Shows a settings screen as a list of shortcut rows, one per Item constant, plus one trailing ad
 * row for users who are not premium when Google Play Services is available. A row click opens
 * another activity, an inline control panel dialog, or a system screen. onActivityResult routes
 * each result by request code and counts results to decide when to show an interstitial ad.
 * Premium status comes from the saved instance state or PremiumFeatures, then is corrected by an
 * asynchronous billing chain (setup, inventory query, purchase) that redraws the list and menu. A
 * Bluetooth broadcast receiver, registered in onCreate and unregistered in onDestroy, keeps the
 * Bluetooth row current.
 */
package com.zaltatra.alpha.local;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.zaltatra.alpha.AbstractListActivity;
import com.zaltatra.alpha.R;
import com.zaltatra.alpha.iap.IabHelper;
import com.zaltatra.alpha.iap.IabResult;
import com.zaltatra.alpha.iap.Inventory;
import com.zaltatra.alpha.iap.PremiumFeatures;
import com.zaltatra.alpha.iap.Purchase;
import com.zaltatra.alpha.settings.AboutPhone;
import com.zaltatra.alpha.settings.BatterySaveModeConfiguration;
import com.zaltatra.alpha.settings.ContactInformation;
import com.zaltatra.alpha.settings.DisplaySettings;
import com.zaltatra.alpha.settings.ReminderInformation;
import com.zaltatra.alpha.settings.SoundSettings;
import com.zaltatra.alpha.settings.Volume;
import com.zaltatra.alpha.setup.AbstractBatterySaveModeControlPanel;
import com.zaltatra.alpha.util.AdUtils;
import com.zaltatra.alpha.util.AnalyticsUtils;
import com.zaltatra.alpha.util.BluetoothUtils;
import com.zaltatra.alpha.util.ContactsUtils;
import com.zaltatra.alpha.util.SoundUtils;
import com.zaltatra.alpha.util.ViewUtils;
import com.zaltatra.alpha.util.WallpaperUtils;
import com.zaltatra.alpha.view.FileUtils;
import com.zaltatra.alpha.view.SeekBarProgressUpdater;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class LocalManagementListActivity extends AbstractListActivity implements IabHelper.OnIabSetupFinishedListener, IabHelper.QueryInventoryFinishedListener, IabHelper.OnIabPurchaseFinishedListener {
	private static final String TAG = LocalManagementListActivity.class.getName();
	
	/**
	 * Declaration order is the row order: list position N maps to Item.values()[N]. Each constant
	 * needs a case in getView, which otherwise returns no row, and in onListItemClick to act on a
	 * click.
	 */
	public enum Item {
		WIFI_CONNECT, 
		DISPLAY_SETTINGS, 
		ADJUST_SOUND_VOLUMES, 
		DOWNLOAD_APPS, 
		BATTERY_SAVE_MODE, 
		FAVORITES, 
		LOCATION_SERVICES, 
		SET_WALLPAPER, 
		SET_RINGTONE, 
		SET_REMINDER, 
		ADD_CONTACTS, 
		UNINSTALL_APPS, 
		BLUETOOTH, 
		ABOUT_PHONE
	}
	
	/**
	 * Chooses how the shared alert's positive and negative buttons are handled once the alert is
	 * shown.
	 */
	private enum AlertDialogType { 
		DELETE_REMIDER, 
		LOCATION_SERVICES
	}
	/**
	 * Set only by showAlert(AlertDialogType) and read by both button handlers, so it must be set
	 * before the alert can be answered.
	 */
	private AlertDialogType mAlertDialogType;
	
	/**
	 * An interstitial can appear only on every third activity result, counted by
	 * mInterstitialCounter.
	 */
	private static final int AD_INTERSTITIAL_FREQUENCY = 3;
	private static final String AD_UNIT_ID = "YOUR_AD_UNIT_ID";
	private static final String AD_INTERSTITIAL_ID = "YOUR_INTERSTITIAL_AD_UNIT_ID";
	private AdView mAdView;
	private boolean mIsGooglePlayServicesAvailable;
	/**
	 * Counts every activity result since onCreate, including results that never show an ad, such
	 * as a successful contact add.
	 */
	private int mInterstitialCounter;
	private Item[] mItems;
	private LocalManagementListAdapter mAdapter;
	
	public static final int LOCAL_SETTINGS_ICON_ID = R.drawable.settings_icon;
	public static final String LOCAL_SETTINGS_ACTION = "com.zaltatra.alpha.action.LOCAL_SETTINGS";
	
	
	/**
	 * Request codes let onActivityResult tell which launch a result belongs to, so each value must
	 * stay distinct.
	 */
	private static final int DOWNLOAD_APPS_REQUEST_CODE = 1;
	private static final int UNINSTALL_APPS_REQUEST_CODE = 2;
	private static final int WIFI_CONNECT_REQUEST_CODE = 3;
	private static final int ADD_CONTACTS_REQUEST_CODE = 4;
	private static final int SET_WALLPAPER_REQUEST_CODE = 5;
	private static final int SET_RINGTONE_REQUEST_CODE = 6;
	private static final int SET_REMINDER_REQUEST_CODE = 7;
	private static final int FAVORITES_REQUEST_CODE = 8;
	private static final int FEATURED_APPS_REQUEST_CODE = 9;
	private static final int ABOUT_PHONE_REQUEST_CODE = 10;
	private static final int LOCATION_SERVICES_REQUEST_CODE = 11;
	private static final int PREMIUM_FEATURES_REQUEST_CODE = 12;
	
	/**
	 * Intent extra key holding an Item constant's name; onCreate reads it to open a dialog at
	 * launch.
	 */
	public static final String ITEM_STRING = "itemString";
	
	/**
	 * Upper end of the brightness seek bar, matching the 0 to 255 range of
	 * Settings.System.SCREEN_BRIGHTNESS.
	 */
	private static final int MAX_SCREEN_BRIGHTNESS = 255;
	/**
	 * Index-aligned with the volumes from SoundSettings and with SoundUtils.streams: index i on
	 * each array must refer to the same audio stream.
	 */
	private static final int[] seekBarIds = new int[] {R.id.sb_alarm_volume, R.id.sb_media_volume, 
		R.id.sb_ringtone_volume, R.id.sb_voice_call_volume};
	/**
	 * Screen-off timeouts in milliseconds, from 15 seconds to 30 minutes; entry i is the value for
	 * spinner position i of R.array.screen_off_timout_values, so both must keep the same order and
	 * length.
	 */
	private static final List<String> screenOffTimeoutValues = new ArrayList<String>();
	static { screenOffTimeoutValues.add("15000"); 
		screenOffTimeoutValues.add("30000"); 
		screenOffTimeoutValues.add("60000"); 
		screenOffTimeoutValues.add("120000"); 
		screenOffTimeoutValues.add("300000"); 
		screenOffTimeoutValues.add("600000"); 
		screenOffTimeoutValues.add("1800000");
	}

	
	/**
	 * Kept as a field so onDestroy can unregister the same instance that onCreate registered.
	 */
	private StateChangedReceiver mStateChangedReceiver;
	
	/**
	 * Builds the list, registers for Bluetooth state broadcasts, handles a launch extra naming an
	 * Item, then fixes premium status; billing setup starts only for users who are not old users.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_local_management);
		mItems = Item.values();
		mInterstitialCounter = 0;
		// Ads depend on Play Services, so without it mAdView stays null and getCount adds no ad
		// row.
		mIsGooglePlayServicesAvailable = (GooglePlayServicesUtil.isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS);
		if (mIsGooglePlayServicesAvailable) {
			mAdView = AdUtils.getAdView(this, AD_UNIT_ID);
		}
		// The adapter reads mItems, mIsPremium and mIsGooglePlayServicesAvailable, so it is
		// created only after those fields are set.
		mAdapter = new LocalManagementListAdapter();
		setListAdapter(mAdapter);
		// Every Bluetooth state broadcast redraws the list, so the Bluetooth row follows changes
		// made by the toggle or by other apps.
		this.mStateChangedReceiver = new StateChangedReceiver();
		IntentFilter intentFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
	    intentFilter.addCategory(Intent.CATEGORY_DEFAULT);	 
		registerReceiver(mStateChangedReceiver, intentFilter);
		
		String itemString = null;
		Bundle bundle = getIntent().getExtras();      	    	  
		if(bundle != null) {
			itemString = bundle.getString(ITEM_STRING);
		}
		
		// Item.valueOf throws for a name that is not a constant; the catch ignores that, so a bad
		// extra just opens the plain list. Only LOCATION_SERVICES opens an alert at launch.
		if (itemString != null) {
			try {
				switch(Item.valueOf(itemString)) {
				case LOCATION_SERVICES:
					showAlert(AlertDialogType.LOCATION_SERVICES);
					break;
				default:
					break;
				}
			} catch (Exception e) {}
		}
		// On recreation the saved flags are used as they stand; on a first start only the old-user
		// flag is read, and mIsPremium starts false.
		if (savedInstanceState != null) {
			this.mIsPremium = savedInstanceState.getBoolean("isPremium", false);
			this.mIsOldUser = savedInstanceState.getBoolean("oldUser", false);
		} else {
			this.mIsOldUser = PremiumFeatures.isOldUser(this);
		}
		// Old users are premium outright and get no IabHelper, so mHelper stays null for them;
		// everyone else gets the billing chain that ends in onQueryInventoryFinished.
		if (mIsOldUser) {
			this.mIsPremium = true;
		} else {
			this.mHelper = new IabHelper(this, PremiumFeatures.constructKey());
			this.mHelper.startSetup(this);
		}
	}
	
	/**
	 * Created in onCreate only for users who are not old users, disposed and cleared in onDestroy.
	 */
	private IabHelper mHelper;
	private boolean mIsOldUser;
	private boolean mIsPremium;
	
	// Called when the in-app billing setup has finished
	@Override
	public void onIabSetupFinished(IabResult result) {
	   // Only a successful setup goes on to the inventory query; on failure mIsPremium keeps the
	   // value onCreate gave it.
	   if (!result.isSuccess()) {
	      logWarning("Problem setting up In-app Billing: " + result);
	   } else {
		   List<String> additionalSkuList = new ArrayList<String>();
		   additionalSkuList.add("zikk_premium_features_v1.0");
	       // Asks for details on the premium SKU too; the result arrives in
	       // onQueryInventoryFinished on this same object.
	       mHelper.queryInventoryAsync(true, additionalSkuList, this);
	   }
	}

	// Listener that's called when we finish querying the items and subscriptions we own
	@Override
	public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
		if (result.isFailure()) {
			logWarning("Inventory query failed: " + result);
		} else {
			// Determine if the user has purchased the premium features
			boolean hasPurchased = inventory.hasPurchase("zikk_premium_features_v1.0");
			// Flipping only on a mismatch avoids a redraw when the stored status already matches;
			// for example, restored true with no purchase found makes it false and drops the ads.
			if (hasPurchased != mIsPremium) {
				mIsPremium = !mIsPremium;
				premiumStateChanged();
			}
		}
	}

	// Callback for when a purchase is finished
	@Override
	public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
		// Reached through mHelper.handleActivityResult for the PREMIUM_FEATURES_REQUEST_CODE
		// result; a successful purchase can only set premium on, never off.
		if (result.isFailure()) {
			logWarning("Error purchasing: " + result);
		} else {
			// Determine if the purchase of the premium features was successful
			if (purchase.getSku().equals("zikk_premium_features_v1.0")) {
				// Give the user the premium features
				mIsPremium = true;
				premiumStateChanged();
			}
		}
	}
	
	/**
	 * Refreshes everything that depends on mIsPremium: the adapter recounts rows, adding or
	 * removing the ad row, and the options menu is rebuilt.
	 */
	@SuppressLint("NewApi")
	private void premiumStateChanged() {
		mAdapter.notifyDataSetChanged();
		// invalidateOptionsMenu exists from API 11 on; on older versions the menu is not rebuilt
		// here.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
			invalidateOptionsMenu();
		}
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Restore UI state from the saved state since it won't be restored default.
		mIsPremium = savedInstanceState.getBoolean("isPremium", false);
		mIsOldUser = savedInstanceState.getBoolean("oldUser", false);
	}

	/**
	 * Premium and old-user flags are the only state kept across recreation; onCreate and
	 * onRestoreInstanceState both read them back.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Save the state so it can be restored.
		outState.putBoolean("isPremium", mIsPremium);
		outState.putBoolean("oldUser", mIsOldUser);
		super.onSaveInstanceState(outState);
	}

	/**
	 * Premium users get options_menu_my_settings; everyone else gets
	 * options_menu_my_settings_premium, which can hold option_premium to start a purchase.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if (mIsPremium) {
			getMenuInflater().inflate(R.menu.options_menu_my_settings, menu);
		} else {
			getMenuInflater().inflate(R.menu.options_menu_my_settings_premium, menu);
		}
		return true;
	}
	
	/**
	 * A click on option_premium starts the purchase flow, whose result comes back through
	 * onActivityResult and onIabPurchaseFinished.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.option_premium:
				launchPurchaseFlow();
				break;
			default:
				break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * The ad view is resumed after the activity and paused before it, matching the activity's own
	 * lifecycle order.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if (this.mAdView != null) {
			this.mAdView.resume();
		}
	}
	
	
	@Override
	protected void onPause() {
		if (this.mAdView != null) {
			this.mAdView.pause();
		}
		super.onPause();
	}
	
	/**
	 * Unregistering throws if the receiver is not registered; that case is ignored so the ad and
	 * the billing helper are still released.
	 */
	@Override 
	protected void onDestroy() {
		try {
			unregisterReceiver(mStateChangedReceiver);
		} catch (Exception e) {}
		if (this.mAdView != null) {
			this.mAdView.destroy();
		}
		// Disposing the helper ends its billing connection; clearing the field drops the
		// reference.
		if (this.mHelper != null) {
			this.mHelper.dispose();
			this.mHelper = null;
		}
		super.onDestroy();
	}
	
	/**
	 * Plays a fade-in and slide-out-right transition after the default back handling finishes the
	 * activity.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.fade_in, R.anim.slide_out_right);
	}

	
	/**
	 * Maps the clicked position to an Item and acts on it; every click is first recorded as an
	 * analytics event.
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// The ad row sits at position mItems.length, so this guard makes ad-row clicks do nothing
		// here.
		if (position < mItems.length) {
			Item item = mItems[position];
			AnalyticsUtils.trackEvent(this, "my_settings", "feature", item.toString());
			switch (item) {
			case WIFI_CONNECT:
				Intent wifiListIntent = new Intent(this, WifiListActivity.class);
				// The child screen is told to show ads under the same rule used for this list: not
				// premium and Play Services available.
				wifiListIntent.putExtra("showAds", (!this.mIsPremium && this.mIsGooglePlayServicesAvailable));
				startActivityForResult(wifiListIntent, WIFI_CONNECT_REQUEST_CODE);
				break;
			case DISPLAY_SETTINGS:
				new DisplaySettingsControlPanel().show();
				break;
			case ADJUST_SOUND_VOLUMES:
				new VolumesControlPanel().show();
				break;
			case DOWNLOAD_APPS:
				try {
					Intent storeIntent = getPackageManager().getLaunchIntentForPackage("com.android.vending");
					// Without the store app the launch intent is null: open the store's web page.
					if (storeIntent == null) {
						throw new ActivityNotFoundException();
					}
					startActivity(storeIntent);
				} catch (ActivityNotFoundException e) {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store")));
				}
				break;
			case BATTERY_SAVE_MODE:
				// Unlike the two panels above, this one is shown through showCustomDialog from the
				// base activity.
				showCustomDialog(new BatterySaveModeControlPanel());
				break;
			case FAVORITES:
				startActivityForResult(new Intent(this, ManageFavoritesActivity.class), FAVORITES_REQUEST_CODE);
				break;
			case LOCATION_SERVICES:
				try {
					startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), LOCATION_SERVICES_REQUEST_CODE);
				} catch (Exception e) {
					logError("LOCATION_SERVICES", e);
				}
				break;
			case SET_WALLPAPER:
				Intent wallpaperIntent = WallpaperUtils.getImageContentIntent();
				startActivityForResult(wallpaperIntent, SET_WALLPAPER_REQUEST_CODE);
				break;
			case SET_RINGTONE:
				Intent ringtoneIntent = SoundUtils.getAudioContentIntent();
				// Wrapped in a chooser so the user picks which app supplies the audio; the result
				// arrives under SET_RINGTONE_REQUEST_CODE.
				startActivityForResult(Intent.createChooser(ringtoneIntent, getString(R.string.select_ringtone)), SET_RINGTONE_REQUEST_CODE);
				break;
			case SET_REMINDER:
				// With a stored reminder the user is asked to edit or remove it; with none the
				// reminder screen opens directly.
				ReminderInformation reminderInformation = getCurrentReminderInformation();
				if (reminderInformation != null) {
					showAlert(AlertDialogType.DELETE_REMIDER);
				} else {
					Intent setReminderIntent = new Intent(this, LocalSetReminderActivity.class);
					ReminderInformation reminderInfo = getCurrentReminderInformation();
					if (reminderInfo != null) {
						setReminderIntent.putExtra("reminderInfo", reminderInfo);
					}
					startActivityForResult(setReminderIntent, SET_REMINDER_REQUEST_CODE);
				}
				break;
			case ADD_CONTACTS:
				Intent addContactsIntent = new Intent(this, ContactActivity.class);
				startActivityForResult(addContactsIntent, ADD_CONTACTS_REQUEST_CODE);
				break;
			case UNINSTALL_APPS:
				Intent uninstallAppsIntent = new Intent(this, UninstallAppsListActivity.class);
				uninstallAppsIntent.putExtra("showAds", (!this.mIsPremium && this.mIsGooglePlayServicesAvailable));
				startActivityForResult(uninstallAppsIntent, UNINSTALL_APPS_REQUEST_CODE);
				break;
			case BLUETOOTH:
				// Flips the adapter state; the row is redrawn when the resulting state broadcast
				// arrives, not here.
				BluetoothUtils.changeState(!BluetoothUtils.isBluetoothEnabled());
				break;
			case ABOUT_PHONE:
				Intent aboutPhoneListIntent = new Intent(this, AboutPhoneListActivity.class);
				// AboutPhone is built from this context and passed along as an intent extra.
				aboutPhoneListIntent.putExtra("aboutPhone", new AboutPhone(this));
				startActivityForResult(aboutPhoneListIntent, ABOUT_PHONE_REQUEST_CODE);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * The negative button of the reminder alert is labelled remove, so it cancels the stored
	 * reminder; the location alert's negative button does nothing more.
	 */
	@Override
	public void onNegativeButtonClick(View v) {
		super.onNegativeButtonClick(v);
		switch(mAlertDialogType) {
		case DELETE_REMIDER:
			cancelReminder();
			break;
		default:
			break;
		}
	}

	/**
	 * The positive button opens the reminder screen with the current reminder for editing, or
	 * opens the system location settings for the location alert.
	 */
	@Override
	public void onPositiveButtonClick(View v) {
		cancelDialog();
		switch(mAlertDialogType) {
		case DELETE_REMIDER:
			Intent setReminderIntent = new Intent(LocalManagementListActivity.this, LocalSetReminderActivity.class);
			setReminderIntent.putExtra("reminderInfo", getCurrentReminderInformation());
			startActivityForResult(setReminderIntent, SET_REMINDER_REQUEST_CODE);
			break;
		case LOCATION_SERVICES:
			startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), LOCATION_SERVICES_REQUEST_CODE);
			break;
		default:
			break;
		}
	}
	
	/**
	 * Handles each returned result by request code. showInterstitial marks results that may show
	 * an ad: mostly cancelled or plain returns, while a successful contact, wallpaper, ringtone or
	 * reminder action shows a toast instead.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Counted before routing, so results that never show an ad still move the cycle: if the
		// third result is a saved contact, the next chance is the sixth result.
		boolean showInterstitial = false;
		this.mInterstitialCounter++;
		switch(requestCode) {
		// Results from screens that only return, never reporting data, may always show an ad.
		case DOWNLOAD_APPS_REQUEST_CODE:
		case UNINSTALL_APPS_REQUEST_CODE:
		case WIFI_CONNECT_REQUEST_CODE:
		case ABOUT_PHONE_REQUEST_CODE:
		case LOCATION_SERVICES_REQUEST_CODE:
		case FAVORITES_REQUEST_CODE:
			showInterstitial = true;
			break;
		// The contact arrives as the serializable "contactInfo" extra; if reading or inserting it
		// throws, the error is logged and no toast appears.
		case ADD_CONTACTS_REQUEST_CODE:
			if (resultCode == RESULT_OK) {
				try {
					Bundle extras = intent.getExtras();    	  
					ContactInformation contactInfo = (ContactInformation) extras.getSerializable("contactInfo");
					ContactsUtils.addContact(contactInfo, getContentResolver());
					Toast.makeText(LocalManagementListActivity.this, getString(R.string.toast_contact_added), Toast.LENGTH_SHORT).show();
				} catch (Exception e) {
					logError("onActivityResult", e);
				}
			} else {
				showInterstitial = true;
			}
			break;
		case SET_WALLPAPER_REQUEST_CODE:
		case SET_RINGTONE_REQUEST_CODE:
			// The request code selects image or audio handling inside handleUri; a failure there,
			// such as a missing file, shows the file_pick_failed toast.
			if (resultCode == RESULT_OK && intent != null) {
			    try {
			    	handleUri(intent.getData(), (requestCode == SET_WALLPAPER_REQUEST_CODE));
			    } catch (Exception e) {
			    	Log.e(TAG, "onActivityResult", e);
			        Toast.makeText(getBaseContext(), getString(R.string.file_pick_failed), Toast.LENGTH_SHORT).show();
			    }
			} else {
				showInterstitial = true;
			}
			break;
		case SET_REMINDER_REQUEST_CODE:
			if (resultCode == RESULT_OK) { 	    	            
                Toast.makeText(LocalManagementListActivity.this, getString(R.string.toast_reminder_set), Toast.LENGTH_SHORT).show();
			} else {
				showInterstitial = true;
			}
			break;
		// Inverted from the other cases: a non-OK result shows an error toast, and only an OK
		// result may show an ad.
		case FEATURED_APPS_REQUEST_CODE:
			if (resultCode != RESULT_OK) {
				Toast.makeText(LocalManagementListActivity.this, getString(R.string.error), Toast.LENGTH_SHORT).show();
			} else {
				showInterstitial = true;
			}
			break;
		// The billing helper handles this result and calls onIabPurchaseFinished; showInterstitial
		// stays false.
		case PREMIUM_FEATURES_REQUEST_CODE:
			// Pass on the activity result to the helper for handling
			mHelper.handleActivityResult(requestCode, resultCode, intent);
			break;
		default: 
			showInterstitial = true;
			break;
		}
		// Example: with a count of 6 and showInterstitial set, 6 % 3 == 0 so the ad shows; counts
		// of 4 or 5 do not. Premium users never see it.
		if (!this.mIsPremium && showInterstitial && (this.mInterstitialCounter % AD_INTERSTITIAL_FREQUENCY == 0)) {
			AdUtils.showInterstitial(this, AD_INTERSTITIAL_ID);
		}
	}
	
	/**
	 * Turns a picked content URI into an input stream and a title, then sets it as wallpaper or
	 * hands it to SoundUtils as a ringtone. The image or audio MediaStore columns are chosen by
	 * isImageFile, and a file that cannot be opened throws FileNotFoundException to the caller.
	 */
	@SuppressLint("NewApi")
	private void handleUri(Uri uri, boolean isImageFile) throws FileNotFoundException {
	    InputStream inputStream = null;
	    String fileName = null;
	    // get the input stream and the file info
	    String columnNameData = (isImageFile ? MediaStore.Images.Media.DATA: MediaStore.Audio.Media.DATA);
	    String columnNameTitle = (isImageFile ? MediaStore.Images.Media.TITLE : MediaStore.Audio.Media.TITLE);
	    String columnNameDisplayName = (isImageFile ? MediaStore.Images.Media.DISPLAY_NAME : MediaStore.Audio.Media.DISPLAY_NAME);
	    String columnNameId = (isImageFile ? MediaStore.Images.Media._ID : MediaStore.Audio.Media._ID);
	    
	    // Determine the build version
		final boolean isKitKat = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT);
		
		// Document URIs from API 19 on are resolved to a file path per provider authority; other
		// URIs are read straight through the content resolver in the else branch.
		if (isKitKat && DocumentsContract.isDocumentUri(this, uri)) {
			String filePath = null;
	        // ExternalStorageProvider
	        if ("com.android.externalstorage.documents".equals(uri.getAuthority())) {
	            // The document id has the form "volume:relative/path"; for example,
	            // "primary:Pictures/a.jpg" becomes the external storage directory plus
	            // "/Pictures/a.jpg". Other volumes leave filePath null, so nothing is opened.
	            final String docId = DocumentsContract.getDocumentId(uri);
	            final String[] split = docId.split(":");
                final String type = split[0];
                if ("primary".equalsIgnoreCase(type)) {
                	filePath = Environment.getExternalStorageDirectory() + "/" + split[1];
                } 
	        }
	        // DownloadsProvider
	        else if ("com.android.providers.downloads.documents".equals(uri.getAuthority())) {
	            // The download id must be numeric: Long.valueOf throws for anything else, and the
	            // caller turns that into the file_pick_failed toast.
	            final String id = DocumentsContract.getDocumentId(uri);
	            final Uri contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.valueOf(id));
	            Cursor cursor = null;
	            try {
	                cursor = getContentResolver().query(contentUri, new String[] {columnNameData, columnNameTitle}, columnNameId + "=?", new String[] {id}, null);
	                if (cursor != null && cursor.moveToFirst()) {
	                    final int column_index = cursor.getColumnIndexOrThrow(columnNameData);
	                    filePath = cursor.getString(column_index);
	                    final int name_index = cursor.getColumnIndexOrThrow(columnNameTitle);
	                    fileName = cursor.getString(name_index);
	                }
	            } finally {
	                if (cursor != null) {
	                    cursor.close();
	                }
	            }
	        }
	        // MediaProvider
	        else if ("com.android.providers.media.documents".equals(uri.getAuthority())) {
	            // The id has the form "type:rowId", such as "image:42"; row 42 is looked up by _ID
	            // in the external image or audio table, which gives the file path and title.
	            final String docId = DocumentsContract.getDocumentId(uri);
	            final String[] split = docId.split(":");
	            final Uri mediaUri = (isImageFile ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI : 
	            	MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
	            Cursor cursor = null;
	            try {
	                cursor = getContentResolver().query(mediaUri, new String[] { columnNameData, columnNameTitle }, columnNameId + "=?", new String[] {split[1]}, null);
	                if (cursor != null && cursor.moveToFirst()) {	 
	                	final int column_index = cursor.getColumnIndexOrThrow(columnNameData);
	                    filePath = cursor.getString(column_index);
	                    final int name_index = cursor.getColumnIndexOrThrow(columnNameTitle);
	                    fileName = cursor.getString(name_index);
	                }
	            } finally {
	                if (cursor != null) {
	                    cursor.close();
	                }
	            }
	        }
	        // With no resolved path there is no stream, and the method ends without any wallpaper
	        // or ringtone change and without a toast.
	        if (filePath != null) {
	        	inputStream = new FileInputStream(filePath);
	        }
		} else {
			// For a plain content URI, the title column supplies fileName and the stream is opened
			// through the resolver.
			final String[] selectionColumns = { columnNameData, columnNameTitle, columnNameDisplayName};
			Cursor cursor = getContentResolver().query(uri, selectionColumns, null, null, null);
		    if (cursor != null) {
			    try {
				    int fileNameColumnIndex = cursor.getColumnIndexOrThrow(columnNameTitle);
				    cursor.moveToFirst();
				    fileName = cursor.getString(fileNameColumnIndex);
				    int filePathColumnIndex = cursor.getColumnIndexOrThrow(columnNameData);
				    cursor.moveToFirst();
				    cursor.getString(filePathColumnIndex);
			    } finally {
				    cursor.close();
			    }
		    } else {
		    	// Without a cursor the name comes from the URI path and is cut at its first dot;
		    	// for example, "song.final.mp3" becomes "song".
		    	fileName = FileUtils.getFileName(uri.getPath());
		    	int index = fileName.indexOf('.');
		    	if (index != -1) {
		    		fileName = fileName.substring(0, index);
		    	}
		    }
			inputStream = getContentResolver().openInputStream(uri);
		}
	    if (inputStream != null) {
	    	if (isImageFile) {
	    		// The progress dialog stays up until wallpaperSet runs on the main thread after
	    		// the background task ends.
	    		showProgressDialog(ProgressDialog.show(this, null, getString(R.string.progress_changing_wallpaper)));
	    		// Setting the wallpaper runs off the main thread; the task owns the stream and
	    		// closes it whether the call succeeds or throws.
	    		AsyncTask<InputStream, Integer, Boolean> asyncTask = new AsyncTask<InputStream, Integer, Boolean>() {
					@Override
					protected Boolean doInBackground(InputStream... params) {
						boolean success = false; 
						try {
				            WallpaperUtils.setImageAsWallpaper(LocalManagementListActivity.this, params[0]);
				            success = true;
				        } catch (Exception e) {
							logError("WallpaperUtils.setImageAsWallpaper (inputStream)", e);
						} finally {
							try {
								params[0].close();
							} catch (IOException e) {
								Log.e(TAG, "params[0].close()", e);
							}
						}
						return success;
					}
					
					@Override
					protected void onPostExecute(Boolean success) {
						wallpaperSet(success);
					}
				};
				asyncTask.execute(inputStream);
	    	} else {
	    		ByteArrayOutputStream bos = null;
	    		try {
					bos = new ByteArrayOutputStream();
					byte[] buffer = new byte[1024];
					int len = 0;
					while((len = inputStream.read(buffer)) != -1) {
						bos.write(buffer, 0, len);
					}
					// The whole audio file is buffered in memory in 1024-byte reads, then passed
					// with its title to SoundUtils.handleBytes, whose result picks the toast.
					if (SoundUtils.handleBytes(LocalManagementListActivity.this, 
							bos.toByteArray(), fileName)) {
						Toast.makeText(LocalManagementListActivity.this, 
								getString(R.string.toast_ringtone_changed), Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(LocalManagementListActivity.this, getString(R.string.error), Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Log.e(TAG, "onActivityResult", e);
				} catch (OutOfMemoryError e) {
					Log.e(TAG, "onActivityResult: OutOfMemoryError", e);
				} finally {
					try {
						inputStream.close();
					} catch (Exception e) {
						Log.e(TAG, "inputStream.close()", e);
					}
					try {
						bos.close();
					} catch (Exception e) {
						Log.e(TAG, "bos.close()", e);
					}
				}
	    	}
	    }
	}
	
	/**
	 * Runs from onPostExecute on the main thread, so it can close the progress dialog and show a
	 * toast.
	 */
	private void wallpaperSet(Boolean success) {
		cancelProgressDialog();
		if (success) {
			Toast.makeText(LocalManagementListActivity.this, getString(R.string.toast_wallpaper_changed), Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(LocalManagementListActivity.this, getString(R.string.file_pick_failed), Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Records the type for the button handlers, then shows the matching alert. The reminder alert
	 * prints the stored reminder, so callers must only pick DELETE_REMIDER when
	 * getCurrentReminderInformation returns non-null, as onListItemClick checks.
	 */
	protected void showAlert(AlertDialogType alertDialogType) {
		this.mAlertDialogType = alertDialogType;
		switch(alertDialogType) {
		case DELETE_REMIDER:
			showAlert(getCurrentReminderInformation().toString(), null, 
					getString(R.string.edit), getString(R.string.remove), false);
			break;
		case LOCATION_SERVICES:
			showAlert(getString(R.string.battery_low), getString(R.string.battery_save_mode_title), 
					getString(R.string.yes), getString(R.string.no), true);
			break;
		default:
			break;
		}
	}
	
	/**
	 * Registered only for BluetoothAdapter.ACTION_STATE_CHANGED; a redraw is all it does, since
	 * getView reads the live Bluetooth state.
	 */
	public class StateChangedReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			mAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Builds every row by hand from mItems; convertView is ignored, so each call inflates a fresh
	 * row and the ad view never stands in for a settings row.
	 */
	private class LocalManagementListAdapter extends ArrayAdapter<Object> {
		public LocalManagementListAdapter() {
			super(LocalManagementListActivity.this, R.layout.activity_local_management, mItems);
		}

		/**
		 * One extra slot for the ad row when Play Services is available and the user is not
		 * premium; for example, 14 items give 15 rows.
		 */
		@Override
		public int getCount() {
			int count = mItems.length;
			if (mIsGooglePlayServicesAvailable && !mIsPremium) {
				count++;
			}
			return count;
		}
		
		/**
		 * The last position returns the shared ad view; any other position builds the row for its
		 * Item.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View rowView = null;
			if (position == mItems.length) {
				rowView = mAdView;
			} else {
				Item item = mItems[position];
				LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				switch (item) {
				case WIFI_CONNECT:
					rowView = getSettingsMenuItem(inflater, parent, R.drawable.wifi_excellent, 
							R.string.wifi_connect_title, R.string.local_wifi_connect_content);
					break;
				case DISPLAY_SETTINGS:
					rowView = getSettingsMenuItem(inflater, parent, R.drawable.display, 
							R.string.display_settings_title, R.string.display_settings_content); 
					break;
				case ADJUST_SOUND_VOLUMES:
					rowView = getSettingsMenuItem(inflater, parent, R.drawable.sound, 
							R.string.adjust_sound_volumes_title, R.string.adjust_sound_volumes_content);
					break;
				case DOWNLOAD_APPS:
					rowView = getSettingsMenuItem(inflater, parent, R.drawable.download, 
							R.string.download_apps_title, R.string.local_download_apps_content);
					break;
				case BATTERY_SAVE_MODE:
					rowView = getSettingsMenuItem(inflater, parent, R.drawable.battery, 
							R.string.battery_save_mode_title, R.string.battery_save_mode_content);
					break;
				case FAVORITES:
					rowView = getSettingsMenuItem(inflater, parent, R.drawable.favorites, 
							R.string.favorites_title, R.string.local_favorites_content);
					break;
				case LOCATION_SERVICES:
					rowView = getSettingsMenuItem(inflater, parent, R.drawable.gps, 
							R.string.location_services_title, R.string.location_services_content);
					break;
				case SET_WALLPAPER:
					rowView = getSettingsMenuItem(inflater, parent, R.drawable.wallpaper, 
							R.string.set_wallpaper_title, R.string.local_set_wallpaper_content);
					break;
				case SET_RINGTONE:
					rowView = getSettingsMenuItem(inflater, parent, R.drawable.ringtone, 
							R.string.set_ringtone_title, R.string.local_set_ringtone_content);
					break;
				case SET_REMINDER:
					rowView = getSettingsMenuItem(inflater, parent, R.drawable.reminder, 
							R.string.set_reminder_title, R.string.local_set_reminder_content);
					break;
				case ADD_CONTACTS:
					rowView = getSettingsMenuItem(inflater, parent, R.drawable.contact, 
							R.string.add_contacts_title, R.string.local_add_contacts_content);
					break;
				case UNINSTALL_APPS:
					rowView = getSettingsMenuItem(inflater, parent, R.drawable.uninstall, 
							R.string.uninstall_apps_title, R.string.local_uninstall_apps_content);
					break;
				case BLUETOOTH:
					boolean doSetEnable = true;
					int actionStringId = 0;
					int stateStringId = 0;
					rowView = inflater.inflate(R.layout.on_off_menu_item, parent, false);
					ImageView imageView = (ImageView) rowView.findViewById(R.id.image_view);
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.bluetooth));
					final CheckedTextView ctvAction = (CheckedTextView) rowView.findViewById(R.id.ctv_action);
					final TextView tvState = (TextView) rowView.findViewById(R.id.tv_state);
					int textColor = getResources().getColor(R.color.black);
					// The on-state check mark is used for on, connected and disconnected;
					// STATE_OFF uses the off check mark.
					switch (BluetoothUtils.getCurrentBluetoothState()) {
					case BluetoothAdapter.STATE_DISCONNECTED:
					case BluetoothAdapter.STATE_CONNECTED:
					case BluetoothAdapter.STATE_ON:
						actionStringId = R.string.bluetooth_on_action; 
						stateStringId = R.string.bluetooth_on_state; 
						ctvAction.setCheckMarkDrawable(R.drawable.btn_check_on_holo_light);
						break;
					case BluetoothAdapter.STATE_OFF:
						actionStringId = R.string.bluetooth_off_action; 
						stateStringId = R.string.bluetooth_off_state; 
						ctvAction.setCheckMarkDrawable(R.drawable.btn_check_off_holo_light);
						break;
					// Any other state value shows the off texts in gray and disables the row.
					default:
						actionStringId = R.string.bluetooth_off_action; 
						stateStringId = R.string.bluetooth_off_state; 
						textColor = getResources().getColor(R.color.gray);		
						doSetEnable = false;
						break;
					}
					rowView.setEnabled(doSetEnable);
					ctvAction.setTextColor(textColor);
					tvState.setTextColor(textColor);
				    ctvAction.setText(getString(actionStringId));
				    tvState.setText(getString(stateStringId));
					break;
				case ABOUT_PHONE:
					rowView = getSettingsMenuItem(inflater, parent, R.drawable.about_phone, 
							R.string.about_phone_title, R.string.about_phone_content);
					break;
				default:
					break;
				}
			}
			return rowView;
		}
		
		/**
		 * Inflates a standard row and fills its icon, title and description from the given
		 * resource ids.
		 */
		private View getSettingsMenuItem(LayoutInflater inflater, ViewGroup parent, 
				int imageResourceId, int titleStringId, int contentStringId) {
			View rowView = inflater.inflate(R.layout.settings_menu_item, parent, false);
			ImageView imageView = (ImageView) rowView.findViewById(R.id.iv_image);
			imageView.setImageResource(imageResourceId);
			TextView tvTitle = (TextView) rowView.findViewById(R.id.tv_title);
			tvTitle.setText(getString(titleStringId));
			TextView tvContent = (TextView) rowView.findViewById(R.id.tv_content);
			tvContent.setText(getString(contentStringId));
			return rowView;
		}
	}
	
	/**
	 * Reads the stored reminder from the base activity's preferences, passing an empty default
	 * when none is stored, and decodes it; callers treat a null result as no reminder.
	 */
	public ReminderInformation getCurrentReminderInformation() {
		String rawRemiderInformation = getMyPrefernces().getString("currentReminderInformation", "");
		return ReminderInformation.decode(rawRemiderInformation);
	}
	
	/**
	 * If mHelper is null, as for old users, or the launch throws, the premium toast is shown
	 * instead of the purchase screen.
	 */
	private void launchPurchaseFlow() {
		try {
			mHelper.launchPurchaseFlow(this, "zikk_premium_features_v1.0", 
					PREMIUM_FEATURES_REQUEST_CODE, this);
		} catch (Exception e) {
			Toast.makeText(this, R.string.premium, Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Dialog with one seek bar per audio stream; moving a bar sets that stream's volume and plays
	 * a sample on the stream being changed.
	 */
	private class VolumesControlPanel implements SeekBarProgressUpdater {
		protected Dialog dialog;
		private int[] displayVolumes;
		private Ringtone mRingtone;
		
		/**
		 * Builds the dialog, fills each seek bar with its stream's current and maximum volume, and
		 * wires the OK button. The loops index seekBarIds by volume index, so at most four volumes
		 * can be shown.
		 */
		public VolumesControlPanel() {
			LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			View layout = inflater.inflate(R.layout.local_volumes_control_panel,
			                               (ViewGroup) findViewById(R.id.volumes_control_panel));
			dialog = new Dialog(LocalManagementListActivity.this);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(layout);
			ViewUtils.resizeDialog(dialog, 0.00F, 0.98F);
			// Stops any sample still playing when the dialog is cancelled; the OK button reaches
			// this too, because it cancels the dialog.
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
					if (mRingtone != null && mRingtone.isPlaying()) {
						mRingtone.stop();
					}
				}
			});
			// displayVolumes starts as a copy of each stream's current volume and is then updated
			// by updateProgress.
			Volume[] volumes = SoundSettings.getLocalSoundSettings(
					(AudioManager) getSystemService(Context.AUDIO_SERVICE)).getVolumes();
			
			displayVolumes = new int[volumes.length];
			for (int index = 0; index < displayVolumes.length; index++) {
				displayVolumes[index] = volumes[index].getCurrentValue();
			}
			for (int index = 0; index < volumes.length; index++) {
				ViewUtils.initSeekBar(layout, seekBarIds[index], volumes[index].getCurrentValue(), volumes[index].getMaxValue(), this);
			}
			
			// Text views are looked up only to scale their text size together; their order here
			// plays no part in stream mapping.
			int[] volumeTextViewIds = new int[] {R.id.tv_media_volume, R.id.tv_ringtone_volume, R.id.tv_alarm_volume, R.id.tv_voice_call_volume};
			TextView[] volumeTextViews = new TextView[volumeTextViewIds.length];
			for (int i = 0; i < volumeTextViewIds.length; i++) {
				volumeTextViews[i] = (TextView) layout.findViewById(volumeTextViewIds[i]);
			}
			ViewUtils.scaleTextSize(getResources(), volumeTextViews);
			Button bOk = (Button) layout.findViewById(R.id.button_ok);
			bOk.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mRingtone != null && mRingtone.isPlaying()) {
						mRingtone.stop();
					}
					mRingtone = null;
					dialog.cancel();
				}
			});
			mRingtone = null;
		}
	
		public void show() {
			dialog.show();
		}
	
		/**
		 * Finds the moved bar's index, sets that stream's volume without system UI or sound (flags
		 * 0), then decides whether the sample must change.
		 */
		@Override
		public void updateProgress(int seekBarId, int progress) {
			for (int index = 0; index < seekBarIds.length; index++) {
				if (seekBarId == seekBarIds[index]) {
					displayVolumes[index] = progress;
					int audioStreamType = SoundUtils.streams[index];
					// STREAM_VOICE_CALL is always treated as a change, and since it has no preview
					// ringtone, any playing preview stops.
					boolean streamTypeChanged =  (mRingtone == null || mRingtone.getStreamType() != audioStreamType || audioStreamType == AudioManager.STREAM_VOICE_CALL); 
					AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
					audioManager.setStreamVolume(audioStreamType, progress, 0);
					
					if (streamTypeChanged) {
						Ringtone newRingtone = null;
						// Music plays the sound SoundUtils returns for -1, ring and alarm use
						// their RingtoneManager types, and any other stream has no sample.
						switch(audioStreamType) {
                            case AudioManager.STREAM_MUSIC:
                            	newRingtone = SoundUtils.getRingtone(LocalManagementListActivity.this, -1);
                            	break;
                            case AudioManager.STREAM_RING:
                            	newRingtone = SoundUtils.getRingtone(LocalManagementListActivity.this, RingtoneManager.TYPE_RINGTONE);
                            	break;
							case AudioManager.STREAM_ALARM:
								newRingtone = SoundUtils.getRingtone(LocalManagementListActivity.this, RingtoneManager.TYPE_ALARM);
								break;	
							default:
								newRingtone = null;
								break;
						} 
						if (newRingtone != null) {
							newRingtone.setStreamType(audioStreamType);
						}
						// Trace: a ring sample is playing and the alarm bar moves, so the ring
						// sample stops and the alarm sample starts. Moving the voice-call bar
						// instead gives no new sample, so the playing one stops.
						if (mRingtone != null && mRingtone.isPlaying()) {
							if (newRingtone != null && mRingtone.getStreamType() != audioStreamType) {
								mRingtone.stop();
								mRingtone = null;
								mRingtone = newRingtone;
								try {
									mRingtone.play();
								} catch (NullPointerException e) {
								}
							} else if (newRingtone == null) {
								mRingtone.stop();
								mRingtone = null;
							}
						} else if (newRingtone != null) {
							// Nothing is playing, for example on the first move or after a sample
							// has ended, so the new sample starts.
							mRingtone = newRingtone;
							try {
								mRingtone.play();
							} catch (NullPointerException e) {
							}
						}
					}
				}	
			}
		}
	}
	
	/**
	 * Dialog controlling screen brightness, auto brightness and screen-off timeout; each change is
	 * written to Settings.System straight away and mirrored in mDisplaySettings.
	 */
	private class DisplaySettingsControlPanel implements SeekBarProgressUpdater {
		private DisplaySettings mDisplaySettings;
		private SeekBar sbScreenBrightness;
		private CheckBox cbAutoBrightness;
		private final Spinner spinner;
		
		public DisplaySettingsControlPanel() {
			LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			View layout = inflater.inflate(R.layout.local_display_settings_control_panel,
			                               (ViewGroup) findViewById(R.id.display_settings_control_panel));
			// Uses the activity's dialog field
			dialog = new Dialog(LocalManagementListActivity.this);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(layout);
			dialog.setTitle(R.string.display_settings_control_panel_title);
			ViewUtils.resizeDialog(dialog, 0.00F, 0.98F);
			
			// DisplaySettings reads the current values through the content resolver and gives the
			// starting position of each control.
			mDisplaySettings = new DisplaySettings(getContentResolver());
			
			sbScreenBrightness = ViewUtils.initSeekBar(layout, 
					R.id.sb_screen_brightness, mDisplaySettings.getScreenBrightness(), 
					MAX_SCREEN_BRIGHTNESS, this);
			// Manual brightness only applies when auto brightness is off, so the bar starts
			// disabled whenever auto is on.
			sbScreenBrightness.setEnabled(!mDisplaySettings.isAutoBrightness());
			
			spinner = ViewUtils.initSpinner(LocalManagementListActivity.this, layout, R.id.spinner_screen_off_timeout, R.array.screen_off_timout_values);
			// The stored timeout string is looked up in screenOffTimeoutValues to find its spinner
			// position, so only values present in that list match a position.
			spinner.setSelection(screenOffTimeoutValues.indexOf(mDisplaySettings.getScreenOffTimeout()));
			spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					// Example: position 2 maps to "60000", a one-minute timeout written as the
					// SCREEN_OFF_TIMEOUT setting.
					String newScreenOffTimeout = screenOffTimeoutValues.get(position);
					mDisplaySettings.setScreenOffTimeout(newScreenOffTimeout);
					Settings.System.putString(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, newScreenOffTimeout);
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {}
			});
			cbAutoBrightness = (CheckBox) layout.findViewById(R.id.cb_auto_brightness);
			cbAutoBrightness.setChecked(mDisplaySettings.isAutoBrightness());
			// Toggling auto brightness switches the system brightness mode and enables the bar
			// only in manual mode.
			cbAutoBrightness.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					mDisplaySettings.setAutoBrightness(isChecked);
					sbScreenBrightness.setEnabled(!isChecked);
					int brightnessMode = (isChecked ? Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC
							: Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
					Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, brightnessMode);
				}
			});
			Button bOk = (Button) layout.findViewById(R.id.button_ok);
			bOk.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			TextView tvScreenBrigtness = (TextView) layout.findViewById(R.id.tv_screen_brightness);
			TextView tvScreenOffTimout = (TextView) layout.findViewById(R.id.tv_screen_off_timeout);
			ViewUtils.scaleTextSize(getResources(), tvScreenBrigtness, tvScreenOffTimout);
		}
	
		public void show() {
			dialog.show();
		}
	
		/**
		 * Only one seek bar reports here, so seekBarId is not checked; progress 0 to 255 is
		 * written as the system brightness.
		 */
		@Override
		public void updateProgress(int seekBarId, int progress) {
			mDisplaySettings.setScreenBrightness(progress);
			Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, progress);
		}
	}
	
	/**
	 * Loads the saved battery save mode configuration for the shared panel and writes it back when
	 * the panel applies changes.
	 */
	private class BatterySaveModeControlPanel extends AbstractBatterySaveModeControlPanel {
		
		public BatterySaveModeControlPanel() {
			super(BatterySaveModeConfiguration.getConfiguration(getApplicationContext()), LocalManagementListActivity.this);
		}
			
		/**
		 * bsmConfig is the configuration held by the base panel, passed in by the constructor and
		 * edited by the panel.
		 */
		@Override
		protected void apply() {
			BatterySaveModeConfiguration.applyConfiguration(bsmConfig, getApplicationContext());
		}
	}
}

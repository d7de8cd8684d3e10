/*
 * Shows one row for each setting of the remote phone, lets the user stage changes in the base
 * class's Setup, and sends them on apply. The Setup starts as a copy built from the system
 * information the remote phone reported. Clicking a row opens a control panel, a dialog or a child
 * activity, and results come back through onActivityResult or a panel's apply method. Those write
 * into the Setup and call refresh, so getView rebuilds every row and grays the ones whose staged
 * value differs from the reported one. Rows flagged in IS_PREMIUM_ARRAY stay locked until the
 * billing query or a purchase sets mIsPremium. Choosing apply hands the Setup to SenderService,
 * and confirming Back sends an abort instead.
 */
package com.zaltatra.alpha.remote;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.Ringtone;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Vibrator;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.zaltatra.alpha.AbstractListActivity;
import com.zaltatra.alpha.R;
import com.zaltatra.alpha.SenderService;
import com.zaltatra.alpha.ZikkApplication;
import com.zaltatra.alpha.iap.IabHelper;
import com.zaltatra.alpha.iap.IabResult;
import com.zaltatra.alpha.iap.Inventory;
import com.zaltatra.alpha.iap.PremiumFeatures;
import com.zaltatra.alpha.iap.Purchase;
import com.zaltatra.alpha.settings.ApplicationInformation;
import com.zaltatra.alpha.settings.BatterySaveModeConfiguration;
import com.zaltatra.alpha.settings.ContactInformation;
import com.zaltatra.alpha.settings.DisplaySettings;
import com.zaltatra.alpha.settings.Info;
import com.zaltatra.alpha.settings.MediaFileInfo;
import com.zaltatra.alpha.settings.ReminderInformation;
import com.zaltatra.alpha.settings.Setup;
import com.zaltatra.alpha.settings.Volume;
import com.zaltatra.alpha.settings.WifiConnection;
import com.zaltatra.alpha.setup.AbstractBatterySaveModeControlPanel;
import com.zaltatra.alpha.util.AnalyticsUtils;
import com.zaltatra.alpha.util.FontUtils;
import com.zaltatra.alpha.util.SoundUtils;
import com.zaltatra.alpha.util.StringUtils;
import com.zaltatra.alpha.util.ViewUtils;
import com.zaltatra.alpha.util.WallpaperUtils;
import com.zaltatra.alpha.view.AbstractControlPanel;
import com.zaltatra.alpha.view.FileUtils;
import com.zaltatra.alpha.view.SeekBarProgressUpdater;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * A list activity that shows the system settings of the target phone and lets the user change them.
 */
public class RemoteManagementListActivity extends AbstractListActivity implements IabHelper.OnIabSetupFinishedListener,
        IabHelper.QueryInventoryFinishedListener, IabHelper.OnIabPurchaseFinishedListener {
    /**
     * Class.toString prefixes "class " to the full class name, so log entries carry that whole
     * string as their tag.
     */
    public static final String TAG = RemoteManagementListActivity.class.toString();

    /**
     * Display name of the remote contact. It replaces every "NAME" placeholder in row titles, row
     * contents and messages, and onSaveInstanceState keeps it across recreation.
     */
    private String targetName;
    /**
     * Favorites the remote phone had when the screen opened, copied in onCreate before any edit.
     * The FAVORITES row compares the current favorites against it to decide highlighting. It is
     * its own list, so adding to or removing from the Setup's list does not change it.
     */
    private List<ApplicationInformation> initialFavorites;
    /**
     * Items actually shown, in display order: either every Item or every Item except FONT_SIZE.
     * List positions index this array, not Item ordinals.
     */
    private Item mListItems[];
    /**
     * Lock flag per list position, kept parallel to mListItems. Position p is locked when
     * mPremiumPositions[p] is true and mIsPremium is false.
     */
    private boolean[] mPremiumPositions;
    /**
     * Billing helper. onCreate creates and starts it only for users who are not old users, and
     * otherwise leaves it null. onDestroy disposes of it and clears it.
     */
    private IabHelper mHelper;

    private RemoteManagementListAdapter mAdapter;
    /**
     * Title color for locked rows, read once in onCreate so getView does not look it up for each
     * row.
     */
    private int mPremiumTextColor;

    /**
     * Kind of confirmation dialog on screen. The positive and negative button handlers switch on
     * it to decide what a press means.
     */
    private enum AlertDialogType {
        DELETE_REMIDER, DELETE_WALLPAPER, EXIT;
    }

    /**
     * Set by showAlert just before a dialog is shown, and left at its last value after the dialog
     * closes.
     */
    private AlertDialogType mAlertDialogType;

    /**
     * Declaration order is the display order and also the index into IS_PREMIUM_ARRAY. Adding,
     * removing or reordering constants means changing that array entry for entry.
     */
    public enum Item {
        WIFI_CONNECT, DISPLAY_SETTINGS, ADJUST_SOUND_VOLUMES, BATTERY_SAVE_MODE, SET_REMINDER, ADD_CONTACTS, FAVORITES, SET_WALLPAPER, SET_RINGTONE, DOWNLOAD_APPS, UNINSTALL_APPS, FONT_SIZE, BLUETOOTH, ABOUT_PHONE;
    }

    /**
     * Request codes for startActivityForResult, which onActivityResult uses to tell which child
     * activity, picker or purchase returned. They must all differ. PREMIUM_FEATURES_REQUEST_CODE
     * goes to the billing helper rather than to an activity of this app.
     */
    private static final int DOWNLOAD_APPS_REQUEST_CODE = 1;
    private static final int UNINSTALL_APPS_REQUEST_CODE = 2;
    private static final int WIFI_CONNECT_REQUEST_CODE = 3;
    private static final int ADD_CONTACTS_REQUEST_CODE = 4;
    private static final int SET_WALLPAPER_REQUEST_CODE = 5;
    private static final int SET_RINGTONE_REQUEST_CODE = 6;
    private static final int SET_REMINDER_REQUEST_CODE = 7;
    private static final int FAVORITES_REQUEST_CODE = 8;
    private static final int ABOUT_PHONE_REQUEST_CODE = 9;
    private static final int PREMIUM_FEATURES_REQUEST_CODE = 10;

    /**
     * True when the premium product is owned or the user is an old user. It unlocks every row and
     * picks the options menu without the premium entry.
     */
    private boolean mIsPremium;
    /**
     * Old users get premium without any billing check. The flag comes from PremiumFeatures on
     * first creation and from the saved bundle after recreation.
     */
    private boolean mIsOldUser;

    /**
     * Builds the Setup from the reported system information, then the item list with its lock
     * flags and, when a font scale is known, the font dialog, and finally settles premium status.
     * A NullPointerException anywhere in this sequence, such as a null remote contact, is reported
     * to analytics, shown as an error toast, and ends the activity.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The flag only decides whether the approval instructions are shown; it is removed from
        // the intent after reading, so a recreated screen does not show them again.
        boolean remoteShortSound = false;
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            remoteShortSound = extras.getBoolean("playShortSound");
            getIntent().removeExtra("playShortSound");
        }
        try {
            targetName = getRemoteContact().getName();
            if (remoteShortSound) {
                String instructions = getString(R.string.instructions_for_target_approved_session).replace("NAME",
                        targetName);
                showMessage(instructions, null, null);
            }
            // The Setup must exist before the favorites snapshot, the font-scale check and the
            // adapter read it. Every later step reads the Setup, not the reported information.
            setSetup(Setup.fromSystemInformation(getRemoteSystemInformation()));
            setContentView(R.layout.list_activity_layout);

            // Each favorite is copied into a new list, so later edits to the Setup's list leave
            // this snapshot unchanged.
            initialFavorites = new LinkedList<ApplicationInformation>();
            Setup setup = getSetup();
            List<ApplicationInformation> favorites = setup.getFavorites();
            for (ApplicationInformation favorite : favorites) {
                initialFavorites.add(favorite);
            }
            Item[] values = Item.values();
            if (setup.getFontScale() == 0.0f) { // no font scale reported, so the font size item is left out
                mListItems = new Item[values.length - 1];
                mPremiumPositions = new boolean[values.length - 1];
                // FONT_SIZE has ordinal 11 and there are 14 values, so the reduced list has 13
                // entries. Positions 0 to 10 take values 0 to 10, and positions 11 and 12 take
                // values 12 and 13 (BLUETOOTH, ABOUT_PHONE). The lock flags skip the same entry,
                // so they stay aligned with positions.
                for (int i = 0; i < mListItems.length; i++) {
                    int index = (i < Item.FONT_SIZE.ordinal()) ? i : i + 1;
                    mListItems[i] = values[index];
                    mPremiumPositions[i] = IS_PREMIUM_ARRAY[index];
                }
                mAdapter = new RemoteManagementListAdapter();
            } else {
                // With the full list, ordinals and positions coincide, so IS_PREMIUM_ARRAY itself
                // serves as the position flags. fontDialog is built only in this branch; in the
                // other one it stays null, and no FONT_SIZE row exists to open it.
                mListItems = Item.values();
                mPremiumPositions = IS_PREMIUM_ARRAY;
                fontDialog = new Dialog(this);
                fontDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                fontDialog.setContentView(R.layout.font_size_control_panel);
                fontSizeRadioGroup = (RadioGroup) fontDialog.findViewById(R.id.rg_font_size);
                float fontScale = setup.getFontScale();
                // Looks for an exact float match of the reported scale in
                // FontUtils.FONT_SCALE_VALUES and checks the button with that index. With no
                // match, index 1 (rb_normal) is checked. The same index selects a button in
                // FONT_SIZE_RB_IDS and a scale in FONT_SCALE_VALUES, so the two arrays must be in
                // the same order.
                int position = 1;
                for (int i = 0; i < FontUtils.FONT_SCALE_VALUES.length; i++) {
                    if (fontScale == FontUtils.FONT_SCALE_VALUES[i]) {
                        position = i;
                        break;
                    }
                }
                ((RadioButton) fontSizeRadioGroup.findViewById(FONT_SIZE_RB_IDS[position])).setChecked(true);
                // Finds the index of the newly checked id and the index of the group's current
                // checked id in FONT_SIZE_RB_IDS; both stay 0 when nothing matches. It then
                // unchecks the second and checks the first, stages the scale with the first index,
                // closes the dialog and redraws. For example, choosing rb_large (index 2) stages
                // FONT_SCALE_VALUES[2].
                fontSizeRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(RadioGroup aGroup, int aCheckedId) {
						int checkedPosition = 0;
						int previouslyCheckedPosition = 0;
						int previouslyCheckedId = aGroup.getCheckedRadioButtonId();
						for (int i = 0; i < FONT_SIZE_RB_IDS.length; i++) {
							if (aCheckedId == FONT_SIZE_RB_IDS[i]) {
								checkedPosition = i;
							} else if (previouslyCheckedId == FONT_SIZE_RB_IDS[i]) {
								previouslyCheckedPosition = i;
							}
						}
						((RadioButton) fontSizeRadioGroup.findViewById(FONT_SIZE_RB_IDS[previouslyCheckedPosition])).setChecked(false);
						((RadioButton) fontSizeRadioGroup.findViewById(FONT_SIZE_RB_IDS[checkedPosition])).setChecked(true);
						getSetup().setFontScale(FontUtils.FONT_SCALE_VALUES[checkedPosition]);
						fontDialog.dismiss();
						// Redraws so the FONT_SIZE row shows the new size name and grays if it now
						// differs from the reported scale.
						mAdapter.notifyDataSetChanged();
					}

				});
                mAdapter = new RemoteManagementListAdapter();
            }
            mPremiumTextColor = getResources().getColor(R.color.deep_blue);
            // The adapter is attached only after mListItems and mPremiumPositions are final,
            // because getView indexes both by position.
            setListAdapter(mAdapter);

            // After recreation, both flags come from the bundle. On a fresh start only old-user
            // status is looked up, and mIsPremium stays false until billing answers.
            if (savedInstanceState != null) {
                mIsPremium = savedInstanceState.getBoolean("isPremium", false);
                mIsOldUser = savedInstanceState.getBoolean("oldUser", false);
            } else {
                mIsOldUser = PremiumFeatures.isOldUser(this);
            }
            // Old users skip billing entirely, so mHelper stays null for them. Everyone else
            // starts the helper, and onIabSetupFinished continues with an inventory query.
            if (mIsOldUser) {
                mIsPremium = true;
            } else {
                mHelper = new IabHelper(this, PremiumFeatures.constructKey());
                mHelper.startSetup(this);
            }
        } catch (NullPointerException e) {
            // Reached when any step above hits a null. The screen cannot work without the remote
            // contact and system information, so it closes after the toast.
            AnalyticsUtils.reportCaughtException(e, this);
            Toast.makeText(this, R.string.error, Toast.LENGTH_LONG).show();
            finish();
        }
    }

    /**
     * A successful setup asks for the inventory of the single premium product, with this activity
     * as the listener, so the answer arrives in onQueryInventoryFinished. A failed setup is only
     * logged, and locked rows stay locked.
     */
    @Override
    public void onIabSetupFinished(IabResult result) {
        if (!result.isSuccess()) {
            // Oh no, there was a problem.
            Log.d(TAG, "Problem setting up In-app Billing: " + result);
        } else {
            // Hooray, IAB is fully set up. Now, let's get an inventory of stuff
            // we own.
            List<String> listOfInAppProductIds = new ArrayList<String>();
            listOfInAppProductIds.add("zikk_premium_features_v1.0");
            mHelper.queryInventoryAsync(true, listOfInAppProductIds, this);
        }
    }

    /**
     * Brings mIsPremium into line with ownership in both directions. An owned product sets a false
     * flag to true, and a flag restored as true without a purchase becomes false. Only a real
     * change redraws. A failed query keeps the current value.
     */
    @Override
    public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
        if (result.isFailure()) {
            Log.w(TAG, "Inventory query failed: " + result);
        } else {
            if (inventory.hasPurchase("zikk_premium_features_v1.0") != mIsPremium) {
                mIsPremium = !mIsPremium;
                premiumStateChanged();
            }
        }
    }

    /**
     * A successful purchase of the premium product unlocks at once, without waiting for another
     * inventory query. Failures and other SKUs change nothing.
     */
    @Override
    public void onIabPurchaseFinished(IabResult result, Purchase info) {
        if (result.isFailure()) {
            Log.w(TAG, "Error purchasing: " + result);
        } else {
            if (info.getSku().equals("zikk_premium_features_v1.0")) {
                mIsPremium = true;
                premiumStateChanged();
            }
        }
    }

    /**
     * Redraws rows so lock suffixes and colors appear or disappear. On API 11 and later it also
     * invalidates the options menu, so onCreateOptionsMenu runs again and picks the menu for the
     * new state. invalidateOptionsMenu does not exist below API 11, hence the version check and
     * the lint suppression.
     */
    @SuppressLint("NewApi")
    private void premiumStateChanged() {
        mAdapter.notifyDataSetChanged();
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
            invalidateOptionsMenu();
        }
    }

    /**
     * The resource is chosen from mIsPremium when the menu is built. After a status change it
     * stays as it was until premiumStateChanged invalidates it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (mIsPremium) {
            getMenuInflater().inflate(R.menu.options_menu_positive, menu);
        } else {
            getMenuInflater().inflate(R.menu.options_menu_positive_premium, menu);
        }
        return true;
    }

    /**
     * The keys "remoteName", "isPremium" and "oldUser" are read back in onCreate and
     * onRestoreInstanceState, so all three places must use the same keys.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putString("remoteName", targetName);
        outState.putBoolean("isPremium", mIsPremium);
        outState.putBoolean("oldUser", mIsOldUser);
        super.onSaveInstanceState(outState);
    }

    /**
     * Runs after onCreate on recreation. An empty or missing saved name is fetched again from the
     * remote contact. The premium flags are read again and overwrite what onCreate set.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        targetName = savedInstanceState.getString("remoteName");
        if (!StringUtils.isNotEmpty(targetName)) {
            targetName = getRemoteContact().getName();
        }
        mIsPremium = savedInstanceState.getBoolean("isPremium", false);
        mIsOldUser = savedInstanceState.getBoolean("oldUser", false);
    }

    /**
     * dialog, showDialog, progressDialog and showProgressDialog are inherited. Dialogs flagged as
     * showing are shown again when the screen returns to the foreground. Any app state other than
     * ADMIN_SYSTEM_INFORMATION_RECEIVED closes the screen, for example ADMIN_ACTIONS_SENT, which
     * apply sets.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if ((dialog != null) && (showDialog)) {
            dialog.show();
        }
        if ((progressDialog != null) && (showProgressDialog)) {
            progressDialog.show();
        }
        if (getMyState() != ZikkApplication.State.ADMIN_SYSTEM_INFORMATION_RECEIVED) {
            finish();
        }
    }

    /**
     * Screen-off timeouts in milliseconds, as strings. Spinner position p stages get(p), and a
     * staged value becomes a position again through indexOf. This list and
     * R.array.screen_off_timout_values must therefore name the same seven durations in the same
     * order. For example, "120000" (2 minutes) is position 3.
     */
    private static final List<String> screenOffTimeoutValues = new ArrayList<String>();

    static {
        screenOffTimeoutValues.add("15000"); // 15 seconds
        screenOffTimeoutValues.add("30000"); // 30 secondes
        screenOffTimeoutValues.add("60000"); // 60 secondes
        screenOffTimeoutValues.add("120000"); // 2 minutes
        screenOffTimeoutValues.add("300000"); // 5 minutes
        screenOffTimeoutValues.add("600000"); // 10 minutes
        screenOffTimeoutValues.add("1800000"); // 30 minutes
    }

    /**
     * Index i selects both this radio button and FontUtils.FONT_SCALE_VALUES[i], both when the
     * dialog is preselected and when the listener stages a scale.
     */
    private static final int FONT_SIZE_RB_IDS[] = { R.id.rb_small, R.id.rb_normal, R.id.rb_large, R.id.rb_huge };
    /**
     * Lock flags by Item ordinal: 14 entries for the 14 constants. The six true entries lock
     * WIFI_CONNECT, ADJUST_SOUND_VOLUMES, BATTERY_SAVE_MODE, ADD_CONTACTS, SET_RINGTONE and
     * FONT_SIZE for users without premium.
     */
    private static final boolean IS_PREMIUM_ARRAY[] = { true, false, true, true, false, true, false, false, true,
            false, false, true, false, false };

    /**
     * Starts the purchase with this activity as the listener. The purchase screen's result arrives
     * in onActivityResult under PREMIUM_FEATURES_REQUEST_CODE and is handed to mHelper. Any
     * exception here, including the one from a null mHelper, only shows a short toast.
     */
    private void launchPurchaseFlow() {
        try {
            mHelper.launchPurchaseFlow(this, "zikk_premium_features_v1.0", PREMIUM_FEATURES_REQUEST_CODE, this);
        } catch (Exception e) {
            Toast.makeText(this, R.string.premium, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Font size dialog and its radio group. onCreate builds them only when the remote phone
     * reported a font scale, and the listener keeps the group so it can check and uncheck buttons.
     */
    private Dialog fontDialog;
    private RadioGroup fontSizeRadioGroup;

    /**
     * Every click is tracked in analytics under the item's name before anything else happens. On a
     * locked row the click starts the purchase flow and not the item's action.
     */
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        Item item = mListItems[position];
        // The lock is looked up by position through mPremiumPositions, because positions and
        // ordinals differ once FONT_SIZE is left out.
        boolean isFeatureLocked = !mIsPremium && mPremiumPositions[position];
        AnalyticsUtils.trackEvent(this, "remote", "menu", item.toString());
        if (isFeatureLocked) {
            launchPurchaseFlow();
        } else {
            switch (item) {
            case WIFI_CONNECT:
                startActivityForResult(new Intent(this, WifiListActivity.class), WIFI_CONNECT_REQUEST_CODE);
                break;
            // Both panels write into the Setup only from their applyChanges methods, which also
            // redraw the list.
            case DISPLAY_SETTINGS:
                new DisplaySettingsControlPanel().show();
                break;
            case ADJUST_SOUND_VOLUMES:
                new VolumesControlPanel().show();
                break;
            case BATTERY_SAVE_MODE:
                showCustomDialog(new BatterySaveModeControlPanel());
                break;
            // With a reminder already staged, the click shows the DELETE_REMIDER dialog, which
            // offers edit or remove. Without one, it opens the reminder screen to create one.
            case SET_REMINDER:
                ReminderInformation reminderInformation = getSetup().getReminderInfo();
                if (reminderInformation != null) {
                    showAlert(AlertDialogType.DELETE_REMIDER);
                } else {
                    Intent intent = new Intent(this, RemoteSetReminderActivity.class);
                    startActivityForResult(intent, SET_REMINDER_REQUEST_CODE);
                }
                break;
            case ADD_CONTACTS:
                startActivityForResult(new Intent(this, AddContactsListActivity.class), ADD_CONTACTS_REQUEST_CODE);
                break;
            case FAVORITES:
                startActivityForResult(new Intent(this, ManageFavoritesActivity.class), FAVORITES_REQUEST_CODE);
                break;
            // Wallpaper follows the reminder pattern: a staged file brings up the
            // replace-or-remove dialog, otherwise the image picker opens. A ringtone click always
            // opens the picker, and handleUri replaces the old ringtone and deletes its copy.
            case SET_WALLPAPER:
                MediaFileInfo wallpaperInfo = getSetup().getWallpaperInfo();
                if (wallpaperInfo != null && wallpaperInfo.getFile() != null) {
                    showAlert(AlertDialogType.DELETE_WALLPAPER);
                } else {
                    Intent chooseFile = WallpaperUtils.getImageContentIntent();
                    startActivityForResult(chooseFile, SET_WALLPAPER_REQUEST_CODE);
                }
                break;
            case SET_RINGTONE:
                Intent chooseFile = SoundUtils.getAudioContentIntent();
                Intent intent = Intent.createChooser(chooseFile, getString(R.string.select_ringtone));
                startActivityForResult(intent, SET_RINGTONE_REQUEST_CODE);
                break;
            case DOWNLOAD_APPS:
                startActivityForResult(new Intent(this, DownloadAppsListActivity.class), DOWNLOAD_APPS_REQUEST_CODE);
                break;
            case UNINSTALL_APPS:
                startActivityForResult(new Intent(this, UninstallAppsActivity.class), UNINSTALL_APPS_REQUEST_CODE);
                break;
            // Only reachable in the full list, where onCreate built fontDialog.
            case FONT_SIZE:
                fontDialog.show();
                break;
            // The about-phone data comes straight from the reported system information, not from
            // the Setup.
            case ABOUT_PHONE:
                Intent aboutPhone = new Intent(this, AboutPhoneListActivity.class);
                aboutPhone.putExtra("aboutPhone", getRemoteSystemInformation().getAboutPhone());
                startActivityForResult(aboutPhone, ABOUT_PHONE_REQUEST_CODE);
                break;
            }
        }
    }

    /**
     * Stores the type before showing, because the button handlers run later and switch on
     * mAlertDialogType. The positive button is Edit for a reminder, Replace for a wallpaper and
     * Yes for exit; the negative one is Remove, Remove and No.
     */
    protected void showAlert(AlertDialogType alertDialogType) {
        mAlertDialogType = alertDialogType;
        switch (alertDialogType) {
        case DELETE_REMIDER:
            showAlert(getSetup().getReminderInfo().toString(), null, getString(R.string.edit),
                    getString(R.string.remove), false);
            break;
        case DELETE_WALLPAPER:
            showAlert(getString(R.string.alert_delete_wallpaper), null, getString(R.string.replace),
                    getString(R.string.remove), true);
            break;
        case EXIT:
            showAlert(getString(R.string.back_pressed_in_remote_settings), null, getString(R.string.yes),
                    getString(R.string.no), true);
            break;
        default:
            logWarning("showAlert: mAlertDialogType=" + mAlertDialogType);
            break;
        }
    }

    /**
     * Negative means Remove for the reminder and the wallpaper. Removing a wallpaper deletes the
     * file only when deleteIfCopy finds it under the app's files directory. Errors there are only
     * logged, so the info is still replaced by an empty MediaFileInfo. For EXIT the press means
     * No, which falls to the default branch: a warning is logged and the dialog closes while the
     * screen stays.
     */
    @Override
    public void onNegativeButtonClick(View v) {
        Setup setup;
        switch (mAlertDialogType) {
        case DELETE_REMIDER:
            getSetup().setReminderInfo(null);
            refresh();
            break;
        case DELETE_WALLPAPER:
            setup = getSetup();
            try {
                deleteIfCopy(setup.getWallpaperInfo().getFile());
            } catch (Exception e) {
                logError("onNegativeButtonClick: DELETE_WALLPAPER", e);
            }
            setup.setWallpaperInfo(new MediaFileInfo());
            refresh();
            break;
        default:
            logWarning("onNegativeButtonClick: mAlertDialogType=" + mAlertDialogType);
            break;
        }
        cancelDialog();
    }

    /**
     * Edit hands the staged reminder to the reminder screen under "reminderInfo" with the creation
     * request code, so its result is handled like a new reminder. Yes on EXIT sends the abort to
     * SenderService with the destination id and name. It then leaves through super.onBackPressed,
     * because this class's onBackPressed would only show the exit dialog again.
     */
    @Override
    public void onPositiveButtonClick(View v) {
        switch (mAlertDialogType) {
        case DELETE_REMIDER:
            Intent intent = new Intent(this, RemoteSetReminderActivity.class);
            cancelDialog();
            intent.putExtra("reminderInfo", getSetup().getReminderInfo());
            startActivityForResult(intent, SET_REMINDER_REQUEST_CODE);
            break;
        case DELETE_WALLPAPER:
            Setup setup = getSetup();
            try {
                // Replace deletes the current wallpaper's copy (never a picked original) and clears
                // its info first. If the picker is then cancelled, the wallpaper stays removed.
                deleteIfCopy(setup.getWallpaperInfo().getFile());
            } catch (Exception e) {
                logError("onNegativeButtonClick: DELETE_WALLPAPER", e);
            }
            setup.setWallpaperInfo(new MediaFileInfo());
            // The replacement is chosen with a plain ACTION_GET_CONTENT for any image type, and
            // its result goes through the same SET_WALLPAPER_REQUEST_CODE path as a first pick.
            Intent pickImageIntent = new Intent(Intent.ACTION_GET_CONTENT);
            cancelDialog();
            pickImageIntent.setType("image/*");
            startActivityForResult(pickImageIntent, SET_WALLPAPER_REQUEST_CODE);
            break;
        case EXIT:
            Intent senderService = new Intent(this, SenderService.class);
            senderService.setAction("com.zaltatra.alpha.SendAbort");
            senderService.putExtra("dstId", getRemoteContact().getId());
            senderService.putExtra("dstName", getRemoteContact().getName());
            startService(senderService);
            cancelDialog();
            super.onBackPressed();
            break;
        default:
            logWarning("onPositiveButtonClick: mAlertDialogType=" + mAlertDialogType);
            break;
        }
    }

    /**
     * Back never leaves at once; it asks for confirmation, and only Yes sends the abort and closes
     * the screen.
     */
    @Override
    public void onBackPressed() {
        showAlert(AlertDialogType.EXIT);
    }

    /**
     * Playback handles that releaseSoundResources stops and clears.
     */
    private Vibrator vibrator;
    private Ringtone playingRingtone;

    /**
     * Stops any sound first, then disposes of the billing helper if one was created.
     */
    @Override
    protected void onDestroy() {
        releaseSoundResources();
        if (mHelper != null) {
            mHelper.dispose();
            mHelper = null;
        }
        super.onDestroy();
    }

    /**
     * The ringtone is stopped only while playing, but its reference is always cleared, and the
     * vibrator is cancelled and cleared. A second call does nothing, because both fields are null
     * after the first.
     */
    protected void releaseSoundResources() {
        if ((playingRingtone != null) && (playingRingtone.isPlaying())) {
            playingRingtone.stop();
        }
        playingRingtone = null;
        if (vibrator != null) {
            vibrator.cancel();
            vibrator = null;
        }
    }

    /**
     * The list-editing screens redraw the list whatever their result code, and only RESULT_OK adds
     * the saved toast. The other codes are handled case by case below.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Setup setup = getSetup();

        switch (requestCode) {
        case DOWNLOAD_APPS_REQUEST_CODE:
        case UNINSTALL_APPS_REQUEST_CODE:
        case ADD_CONTACTS_REQUEST_CODE:
        case SET_REMINDER_REQUEST_CODE:
        case FAVORITES_REQUEST_CODE:
            if (resultCode == RESULT_OK) {
                successToast();
            }
            refresh();
            break;
        // Ignores resultCode and decides from the Setup alone. The toast shows when an SSID is
        // staged or when the staged Wi-Fi state differs from the reported one, for example after
        // only switching Wi-Fi off on a phone that had it on.
        case WIFI_CONNECT_REQUEST_CODE:
            WifiConnection wifiConnection = getSetup().getWifiConnection();
            String ssid = (wifiConnection != null ? wifiConnection.getNetworkSSID() : null);
            if (StringUtils.isNotEmpty(ssid)
                    || (setup.isWifiEnabled() != getRemoteSystemInformation().isWifiEnabled())) {
                successToast();
            }
            refresh();
            break;
        // A staged file needs both RESULT_OK and result data. A cancelled picker only logs a
        // warning, with no toast and no redraw.
        case SET_WALLPAPER_REQUEST_CODE:
        case SET_RINGTONE_REQUEST_CODE:
            if (resultCode == RESULT_OK && data != null) {
                boolean isImage = (requestCode == SET_WALLPAPER_REQUEST_CODE);
                handleUri(data.getData(), isImage);
            } else {
                logWarning("resultCode=" + resultCode + " ,data =" + data);
            }
            break;
        // Hands the purchase screen's result to the billing helper.
        case PREMIUM_FEATURES_REQUEST_CODE:
            mHelper.handleActivityResult(requestCode, resultCode, data);
            break;
        }
    }

    /**
     * Deletes a replaced or removed file only if it lies under the app's own files directory, that
     * is, an earlier copy. Files that were picked and used in place are never deleted here.
     */
    private void deleteIfCopy(File oldFile) {
        // The check is a substring match against the files directory path. Copies in its media
        // subdirectory qualify, and so does any other file whose path contains that string. A null
        // file is skipped.
        if ((oldFile != null) && oldFile.getPath().contains(getFilesDir().toString())) {
            logDebug("Deleting file: " + oldFile);
            oldFile.delete();
        }
    }

    /**
     * Turns a picked Uri into a File. It copies the content into the media directory when no path
     * is found or the file name is not a legal one, then stages the file as wallpaper (isImage) or
     * ringtone. The closing toast shows one of three messages: file_pick_failed by default, saved,
     * or file_too_big. Any exception is logged and tracked with the Uri, and leaves the default
     * message.
     */
    @SuppressLint("NewApi")
    private void handleUri(final Uri uri, boolean isImage) {
        int stringId = R.string.file_pick_failed;
        try {
            Setup setup = getSetup();
            File file = null;
            boolean isFileCreated = false;
            InputStream mediaFile = null;
            String title = null;
            String filePath = null;
            Cursor cursor = null;
            try {
                // Column names come from the images table or the audio table, depending on
                // isImage, for every query below.
                final String columnData = (isImage ? MediaStore.Images.ImageColumns.DATA
                        : MediaStore.Audio.AudioColumns.DATA);
                final String columnTitle = (isImage ? MediaStore.Images.ImageColumns.TITLE
                        : MediaStore.Audio.AudioColumns.TITLE);
                final String displayNameColumn = (isImage ? MediaStore.Images.ImageColumns.DISPLAY_NAME
                        : MediaStore.Audio.AudioColumns.DISPLAY_NAME);
                final String columnId = (isImage ? MediaStore.Images.ImageColumns._ID
                        : MediaStore.Audio.AudioColumns._ID);

                // Document Uris (API 19 and later) are resolved to a path for three known
                // providers. Those files are used in place and never copied, and any other
                // provider leaves the file null.
                final boolean isKitKat = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
                // DocumentProvider
                if (isKitKat && DocumentsContract.isDocumentUri(this, uri)) {
                    if ("com.android.externalstorage.documents".equals(uri.getAuthority())) {
                        // ExternalStorageProvider
                        final String docId = DocumentsContract.getDocumentId(uri);
                        // The document id has the form "volume:relative path". Only "primary" is
                        // mapped, for example "primary:Music/a.mp3" becomes the external storage
                        // directory plus "/Music/a.mp3". Any other volume leaves filePath null.
                        final String[] split = docId.split(":");
                        final String type = split[0];

                        if ("primary".equalsIgnoreCase(type)) {
                            filePath = Environment.getExternalStorageDirectory() + "/" + split[1];
                        }
                    } else if ("com.android.providers.downloads.documents".equals(uri.getAuthority())) {
                        // DownloadsProvider
                        final String id = DocumentsContract.getDocumentId(uri);
                        // The document id is parsed as a number and appended to the public
                        // downloads Uri. A non-numeric id throws NumberFormatException, which the
                        // outer catch turns into a failed pick.
                        final Uri contentUri = ContentUris.withAppendedId(
                                Uri.parse("content://downloads/public_downloads"), Long.valueOf(id));
                        try {
                            cursor = getContentResolver().query(contentUri,
                                                                new String[] { columnData, columnTitle },
                                                                columnId + "=?",
                                                                new String[] { id },
                                                                null);
    
                            if (cursor != null && cursor.moveToFirst()) {
                                filePath = cursor.getString(cursor.getColumnIndexOrThrow(columnData));
                                title = cursor.getString(cursor.getColumnIndexOrThrow(columnTitle));
                            }
                        } finally {
                            if (cursor != null)
                                cursor.close();
                        }
                    } else if ("com.android.providers.media.documents".equals(uri.getAuthority())) {
                        // MediaProvider
                        final String docId = DocumentsContract.getDocumentId(uri);
                        // The document id has the form "type:id", and the part after the colon is
                        // looked up as _ID in the external images or audio table. An id with no
                        // colon makes split[1] throw, which ends as a failed pick.
                        final String[] split = docId.split(":");
                        Uri contentUri = (isImage ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                                : MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);

                        try {
                            cursor = getContentResolver().query(contentUri,
                                                                new String[] { columnData, columnTitle },
                                                                columnId + "=?",
                                                                new String[] { split[1] },
                                                                null);
    
                            if (cursor != null && cursor.moveToFirst()) {
                                filePath = cursor.getString(cursor.getColumnIndexOrThrow(columnData));
                                title = cursor.getString(cursor.getColumnIndexOrThrow(columnTitle));
                            }
                        } finally {
                            if (cursor != null)
                                cursor.close();
                        }
                    }
                    // A null path, whether from an unknown provider, an empty query or a
                    // non-primary volume, leaves file null, so nothing is staged and the failure
                    // toast shows.
                    if (filePath != null) {
                        file = new File(filePath);
                    } else {
                        file = null;
                    }
                } else {
                    // Any other Uri is queried for title, path and display name, reading the first
                    // row without checking it. Cursor.getString throws on an empty cursor, which
                    // ends as a failed pick.
                    final String[] projection = { columnData, columnTitle, displayNameColumn };
                    cursor = getContentResolver().query(uri, projection, null, null, null);
    
                    int column_index;
                    if (cursor != null) {
                        column_index = cursor.getColumnIndexOrThrow(columnTitle);
                        cursor.moveToFirst();
                        title = cursor.getString(column_index);
                        column_index = cursor.getColumnIndexOrThrow(columnData);
                        cursor.moveToFirst();
                        filePath = cursor.getString(column_index);
                    } else {
                        // With no cursor, the path comes from the Uri itself, and the title is the
                        // file name cut at its first dot, for example "song.live.mp3" gives
                        // "song".
                        filePath = uri.getPath();
                        title = FileUtils.getFileName(filePath);
                        int dotPos = title.indexOf('.');
                        if (dotPos != -1) {
                            title = title.substring(0, dotPos);
                        }
                    }
                    // A copy is made when there is no path, or when createLegalFileName changes
                    // the name. An unchanged name means the original is used in place, and
                    // isFileCreated goes back to false so the size check never deletes it.
                    String fileName = "";
                    String legalFileName = null;
                    if (filePath != null) {
                        fileName = FileUtils.getFileName(filePath);
                        legalFileName = FileUtils.createLegalFileName(fileName);
                    }
                    isFileCreated = true;
                    if (legalFileName == null || !legalFileName.equals(fileName)) {
                        // copy the content into the app's media directory under a legal file name
                        OutputStream outputStream = null;
                        // Without a usable path, the copy is named from the display name column.
                        // File.getName keeps only its last segment, so the copy stays inside the
                        // media directory.
                        if (legalFileName == null) {
                            column_index = cursor.getColumnIndexOrThrow(displayNameColumn);
                            cursor.moveToFirst();
                            legalFileName = new File(cursor.getString(column_index)).getName();
                        }
                        try {
                            // Copies land in the media subdirectory of the files directory, which
                            // deleteIfCopy recognises. mkdirs makes the directory if needed, and a
                            // copy with the same name is overwritten. Any failure sets file to
                            // null, so nothing is staged.
                            String dstDirectoryPath = this.getFilesDir() + "/media";
                            File directory = new File(dstDirectoryPath);
                            directory.mkdirs();
                            file = new File(directory, legalFileName);
                            outputStream = new FileOutputStream(file);
                            mediaFile = getContentResolver().openInputStream(uri);
                            // Streams the content in 1024-byte chunks until read returns -1, so
                            // any file size works with a fixed buffer.
                            byte[] buffer = new byte[1024];
                            int numRead;
                            while ((numRead = mediaFile.read(buffer)) != -1) {
                                outputStream.write(buffer, 0, numRead);
                            }
                        } catch (Exception ex) {
                            Log.e("TAG", ex.getClass().toString(), ex);
                            file = null;
                        } finally {
                            // The two streams are closed in separate try blocks, so a failure
                            // closing the input still lets the output close.
                            if (mediaFile != null) {
                                try {
                                    mediaFile.close();
                                } catch (IOException e) {
                                    logError("inputStream.close() resulted in IOException", e);
                                }
                            }
                            if (outputStream != null) {
                                try {
                                    outputStream.close();
                                } catch (IOException e) {
                                    logError("outputStream.close() resulted in IOException", e);
                                }
                            }
                        }
                    } else {
                        file = new File(filePath);
                        isFileCreated = false;
                    }
                }
            } finally {
                // Closing the cursor only here keeps it open for the display-name read in the copy
                // branch.
                if (cursor != null) {
                    cursor.close();
                }
            }
            logDebug("file= "
                    + (file == null ? null : file.getAbsolutePath()) + ", title=" + title);
            if (file != null) {
                // The limit is strict, so a file of exactly MAX_MEDIA_FILE_SIZE bytes is rejected
                // as too big.
                if (file.length() < MAX_MEDIA_FILE_SIZE) {
                    // Without a queried title, the file name is cut at its last dot. The check for
                    // a position above 0 keeps a name such as ".hidden" whole, and "a.b.jpg" gives
                    // "a.b".
                    if (title == null) {
                        title = file.getName();
                        int dotPos = title.lastIndexOf('.');
                        if (dotPos > 0) {
                            title = title.substring(0, dotPos);
                        }
                    }
                    // The new info replaces the old before the old file is removed, and removal
                    // goes through deleteIfCopy, so an original picked from the phone is kept and
                    // only an earlier copy is deleted.
                    MediaFileInfo mediaFileInfo = new MediaFileInfo(file, 0, title);
                    File oldFile;
                    if (isImage) {
                        oldFile = setup.getWallpaperInfo().getFile();
                        setup.setWallpaperInfo(mediaFileInfo);
                    } else {
                        oldFile = setup.getRingtoneInfo().getFile();
                        setup.setRingtoneInfo(mediaFileInfo);
                    }
                    stringId = R.string.saved;
                    deleteIfCopy(oldFile);
                } else { // file is too big
                    stringId = R.string.file_too_big;
                    if (isFileCreated) {
                        // delete the copy made in the app's media directory
                        file.delete();
                    }
                }
            }
            // Redraws whether or not anything was staged, so the wallpaper or ringtone row shows
            // the current state.
            refresh();
        } catch (Exception e) {
            logError("onActivityResult", e);
            AnalyticsUtils.trackEvent(this, "remote", "file_pick_failed", uri.toString());
        }
        Toast.makeText(this.getBaseContext(), getString(stringId), Toast.LENGTH_SHORT).show();
    }

    /**
     * Apply sets the state to ADMIN_ACTIONS_SENT before sending, so onResume closes this screen if
     * it comes back to the foreground. SenderService receives the SendSetup action with the
     * destination id and name. The message's button closes both the dialog and the activity.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        boolean result = true;
        switch (itemId) {
        case R.id.option_positive:
            setMyState(ZikkApplication.State.ADMIN_ACTIONS_SENT);
            Intent senderService = new Intent(this, SenderService.class);
            senderService.setAction("com.zaltatra.alpha.SendSetup");
            senderService.putExtra("dstId", getRemoteContact().getId());
            senderService.putExtra("dstName", getRemoteContact().getName());
            startService(senderService);
            AnalyticsUtils.trackEvent(this, "remote", "options_menu", "apply");
            String toastMessage = getString(R.string.on_apply_click_message).replace("NAME", targetName);
            showMessage(toastMessage, null, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    cancelDialog();
                    finish();
                }
            });
            break;
        // Same purchase flow as a locked row.
        case R.id.option_premium:
            launchPurchaseFlow();
            break;
        default:
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * The seek bar for volumes[i] is seekBarIds[i], in the order alarm, media, ringtone, voice
     * call. That order must match the Volume array from the sound settings, and at most four
     * volumes fit.
     */
    private static final int[] seekBarIds = { R.id.sb_alarm_volume, R.id.sb_media_volume, R.id.sb_ringtone_volume,
            R.id.sb_voice_call_volume };

    /**
     * 10 × 1024 × 1024 bytes; handleUri stages only files below this size.
     */
    private static final long MAX_MEDIA_FILE_SIZE = 10485760; // 10MB
    /**
     * Top of the brightness seek bar, so staged brightness runs from 0 to 255.
     */
    private static final int MAX_SCREEN_BRIGHTNESS = 255;

    /**
     * Every row is rebuilt from the current Setup; called after each staged change so highlights
     * and summaries stay current.
     */
    public void refresh() {
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Backed by mListItems, so it must be created after that array is filled, and
     * getItem(position) returns the shown Item. getView builds every row itself, so the layout
     * passed to super is never inflated for a row.
     */
    private class RemoteManagementListAdapter extends ArrayAdapter<Item> {

        public RemoteManagementListAdapter() {
            super(RemoteManagementListActivity.this, R.layout.list_activity_layout, mListItems);
        }

        /**
         * Resolves the content string id and delegates to the String version.
         */
        private View getSettingsMenuItem(ViewGroup parent, int iconResourceId, int titleResourceId, int contentResourceId,
                boolean highlightMenuItem, boolean isMenuItemLocked) {
            return getSettingsMenuItem(parent, iconResourceId, titleResourceId, getString(contentResourceId),
                    highlightMenuItem, isMenuItemLocked);
        }

        /**
         * Inflates a generic settings row and replaces "NAME" with targetName in both title and
         * content. A locked row gets the premium string appended in parentheses and the premium
         * color. A highlighted row grays both the row and its text layout, which marks a staged
         * value that differs from the reported one.
         */
        private View getSettingsMenuItem(ViewGroup parent, int iconResourceId, int titleResourceId, String contentString,
                boolean highlightMenuItem, boolean isMenuItemLocked) {
            LayoutInflater inflater = (LayoutInflater) RemoteManagementListActivity.this
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View rowView = inflater.inflate(R.layout.settings_menu_item, parent, false);
            ImageView imageViewIcon = (ImageView) rowView.findViewById(R.id.iv_image);
            imageViewIcon.setImageResource(iconResourceId);
            TextView textViewTitle = (TextView) rowView.findViewById(R.id.tv_title);
            String title = getString(titleResourceId).replace("NAME", targetName);
            if (isMenuItemLocked) {
                title += " (" + getString(R.string.premium) + ")";
                textViewTitle.setTextColor(mPremiumTextColor);
            }
            textViewTitle.setText(title);
            TextView textViewContent = (TextView) rowView.findViewById(R.id.tv_content);
            textViewContent.setText(contentString.replace("NAME", targetName));
            if (highlightMenuItem) {
                RelativeLayout llTextLayout = (RelativeLayout) rowView.findViewById(R.id.text_layout);
                Resources resources = getResources();
                int color = resources.getColor(R.color.gray);
                rowView.setBackgroundColor(color);
                llTextLayout.setBackgroundColor(color);
            }
            return rowView;
        }

        /**
         * The wallpaper row takes no lock flag, since SET_WALLPAPER is unlocked in
         * IS_PREMIUM_ARRAY. It is highlighted when a file is staged.
         */
        private View getWallpaperMenuItem(ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) RemoteManagementListActivity.this
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View rowView = inflater.inflate(R.layout.settings_menu_item, parent, false);
            TextView textViewTitle = (TextView) rowView.findViewById(R.id.tv_title);
            textViewTitle.setText(getString(R.string.set_wallpaper_title).replace("NAME", targetName));
            TextView textViewContent = (TextView) rowView.findViewById(R.id.tv_content);
            MediaFileInfo oldWallpaperImage = getSetup().getWallpaperInfo();
            textViewContent.setText(getString(R.string.set_wallpaper_content).replace("NAME", targetName));
            ImageView imageViewIcon = (ImageView) rowView.findViewById(R.id.iv_image);
            boolean highlightMenuItem = (oldWallpaperImage != null && oldWallpaperImage.getFile() != null);
            if (highlightMenuItem) {
                RelativeLayout llTextLayout = (RelativeLayout) rowView.findViewById(R.id.text_layout);
                Resources resources = getResources();
                int color = resources.getColor(R.color.gray);
                rowView.setBackgroundColor(color);
                llTextLayout.setBackgroundColor(color);
                // The icon becomes a thumbnail decoded at 50 by 50 from the staged file. Any
                // exception or OutOfMemoryError while decoding falls back to the default icon, so
                // one bad image cannot break the list.
                try {
                    Bitmap bm = WallpaperUtils.getBitmap(oldWallpaperImage.getFile().getAbsolutePath(), 50, 50);
                    BitmapDrawable bitmapDrawable = new BitmapDrawable(resources, bm);
                    imageViewIcon.setImageDrawable(bitmapDrawable);
                } catch (Exception e) {
                    logError("getView: SET_WALLPAPER", e);
                    imageViewIcon.setImageResource(R.drawable.wallpaper);
                } catch (OutOfMemoryError e) {
                    logError("getView: OutOfMemoryError", e);
                    imageViewIcon.setImageResource(R.drawable.wallpaper);
                }
            } else {
                imageViewIcon.setImageResource(R.drawable.wallpaper);
            }
            return rowView;
        }

        /**
         * The most recently built Bluetooth row. updateBluetoothView and the checkbox listener
         * both work on this field.
         */
        private View blueToothView;

        /**
         * Grays the row when the staged Bluetooth state differs from the reported one (the XOR),
         * switches title and content between the on and off strings, and sets the checkbox to the
         * staged state. setChecked with the value already shown fires no change listener, so the
         * call made from inside the listener does not loop.
         */
        private void updateBluetoothView() {
            Setup setup = getSetup();
            boolean isChecked = setup.isBluetoothEnabled();
            boolean highlightMenuItem = isChecked
                    ^ getRemoteSystemInformation().isBluetoothEnabled();
            if (highlightMenuItem) {
                RelativeLayout llTextLayout = (RelativeLayout) blueToothView.findViewById(R.id.text_layout);
                Resources resources = getResources();
                int color = resources.getColor(R.color.gray);
                blueToothView.setBackgroundColor(color);
                llTextLayout.setBackgroundColor(color);
            }
            ImageView imageViewIcon = (ImageView) blueToothView.findViewById(R.id.iv_image);
            imageViewIcon.setImageResource(R.drawable.bluetooth);
            TextView blueToothTitle = (TextView) blueToothView.findViewById(R.id.tv_title);
            blueToothTitle.setText(getString(isChecked ? R.string.bluetooth_on_state
                    : R.string.bluetooth_off_state));
            TextView blueToothContent = (TextView) blueToothView.findViewById(R.id.tv_content);
            blueToothContent.setText(getString(isChecked ? R.string.bluetooth_on_action
                    : R.string.bluetooth_off_action));
            CheckBox checkBoxBlueTooth = (CheckBox) blueToothView.findViewById(R.id.checkbox);
            checkBoxBlueTooth.setChecked(isChecked);

        }

        /**
         * A new row is inflated on every call; convertView is never reused. The lock comes from
         * mPremiumPositions by position. Each case picks the content text and whether to gray the
         * row.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View rowView = null;
            Item item = getItem(position);
            Setup setup = getSetup();
            Info currentRemoteInfo = getRemoteSystemInformation();
            String contentString;
            boolean highlightMenuItem;
            boolean isMenuItemLocked = !mIsPremium && mPremiumPositions[position];
            switch (item) {
            // Content priority: a staged SSID, then the enabled or disabled text when only the
            // on/off state was changed, then the default hint. A staged SSID always highlights the
            // row.
            case WIFI_CONNECT:
                WifiConnection wifiConnection = setup.getWifiConnection();
                String wifiConnecttionName = null;
                if (wifiConnection != null) {
                    wifiConnecttionName = wifiConnection.getNetworkSSID();
                }
                contentString = null;
                if (StringUtils.isNotEmpty(wifiConnecttionName)) {
                    contentString = wifiConnecttionName;
                    highlightMenuItem = true;
                } else {
                    highlightMenuItem = (setup.isWifiEnabled() != currentRemoteInfo.isWifiEnabled());
                    if (highlightMenuItem) {
                        if (setup.isWifiEnabled()) {
                            contentString = getString(R.string.wifi_state_enabled);
                        } else {
                            contentString = getString(R.string.wifi_state_disabled);
                        }
                    } else {
                        contentString = getString(R.string.wifi_connect_content);
                    }
                }
                rowView = getSettingsMenuItem(parent,
                                              R.drawable.wifi_excellent,
                                              R.string.wifi_connect_title,
                                              contentString,
                                              highlightMenuItem,
                                              isMenuItemLocked);
                break;
            // These three rows compare whole settings objects with equals, so any changed field
            // grays them.
            case DISPLAY_SETTINGS:
                highlightMenuItem = !setup.getDisplaySettings().equals(currentRemoteInfo.getDisplaySettings());

                rowView = getSettingsMenuItem(parent,
                                              R.drawable.display,
                                              R.string.display_settings_title,
                                              R.string.display_settings_content,
                                              highlightMenuItem,
                                              isMenuItemLocked);
                break;
            case ADJUST_SOUND_VOLUMES:
                highlightMenuItem = !setup.getSoundSettings().equals(currentRemoteInfo.getSoundSettings());
                rowView = getSettingsMenuItem(parent,
                                              R.drawable.sound,
                                              R.string.adjust_sound_volumes_title,
                                              R.string.adjust_sound_volumes_content,
                                              highlightMenuItem,
                                              isMenuItemLocked);
                break;
            case BATTERY_SAVE_MODE:
                highlightMenuItem = !setup.getBsmConfig().equals(currentRemoteInfo.getBsmConfig());
                rowView = getSettingsMenuItem(parent,
                                              R.drawable.battery,
                                              R.string.battery_save_mode_title,
                                              R.string.battery_save_mode_content,
                                              highlightMenuItem,
                                              isMenuItemLocked);
                break;
            // Highlighted whenever a reminder is staged, with the reminder's toString as its
            // content.
            case SET_REMINDER:
                ReminderInformation reminderInformation = setup.getReminderInfo();
                contentString = null;
                highlightMenuItem = reminderInformation != null;
                if (highlightMenuItem) {
                    contentString = reminderInformation.toString();
                } else {
                    contentString = getString(R.string.set_reminder_content);
                }
                rowView = getSettingsMenuItem(parent,
                                              R.drawable.reminder,
                                              R.string.set_reminder_title,
                                              contentString,
                                              highlightMenuItem,
                                              isMenuItemLocked);
                break;
            case ADD_CONTACTS:
                List<ContactInformation> addedContacts = setup.getContactInfoList();
                int numberOfAddedContacts = addedContacts.size();
                highlightMenuItem = (numberOfAddedContacts > 0);
                contentString = "";
                // Summary by count: 0 shows the default text, 1 the name, 2 both names, and 3 or
                // more the first name and the number of the rest. For example, 5 contacts give the
                // first name and 4.
                switch (numberOfAddedContacts) {
                case 0:
                    contentString = getString(R.string.add_contacts_content);
                    break;
                case 1:
                    String addedContactName = addedContacts.get(0).getName();
                    contentString = getString(R.string.item_selected_content_one, addedContactName);
                    break;
                case 2:
                    String addedContactName0 = addedContacts.get(0).getName();
                    String addedContactName1 = addedContacts.get(1).getName();
                    contentString = getString(R.string.item_selected_content_two, addedContactName0, addedContactName1);
                    break;
                default:
                    String addedContactName00 = addedContacts.get(0).getName();
                    contentString = getString(R.string.item_selected_content_multiple, addedContactName00,
                            numberOfAddedContacts-1);
                    break;
                }
                rowView = getSettingsMenuItem(parent,
                                              R.drawable.contact,
                                              R.string.add_contacts_title,
                                              contentString,
                                              highlightMenuItem,
                                              isMenuItemLocked);
                break;
            case FAVORITES:
                List<ApplicationInformation> favoriteApps = setup.getFavorites();
                int numberOfFavoriteApps = favoriteApps.size();
                highlightMenuItem = false;
                // Highlighted when the count differs from the snapshot or when a current favorite
                // is missing from it. A change of order alone does not highlight. The summary
                // follows the contacts rule, except that the zero case names the target.
                if (numberOfFavoriteApps != initialFavorites.size()) {
                    highlightMenuItem = true;
                } else {
                    for (ApplicationInformation favoriteApp : favoriteApps) {
                        if (!initialFavorites.contains(favoriteApp)) {
                            highlightMenuItem = true;
                            break;
                        }
                    }
                }
                contentString = "";
                switch (numberOfFavoriteApps) {
                case 0:
                    contentString = getString(R.string.favorites_content, targetName);
                    break;
                case 1:
                    String favoriteAppName = favoriteApps.get(0).getApplicationName();
                    contentString = getString(R.string.item_selected_content_one, favoriteAppName);
                    break;
                case 2:
                    String favoriteAppName0 = favoriteApps.get(0).getApplicationName();
                    String favoriteAppName1 = favoriteApps.get(1).getApplicationName();
                    contentString = getString(R.string.item_selected_content_two, favoriteAppName0, favoriteAppName1);
                    break;
                default:
                    String favoriteAppName00 = favoriteApps.get(0).getApplicationName();
                    contentString = getString(R.string.item_selected_content_multiple, favoriteAppName00,
                            numberOfFavoriteApps - 1);
                    break;
                }
                rowView = getSettingsMenuItem(parent,
                                              R.drawable.favorites,
                                              R.string.favorites_title,
                                              contentString,
                                              highlightMenuItem,
                                              isMenuItemLocked);
                break;
            case SET_WALLPAPER:
                rowView = getWallpaperMenuItem(parent);
                break;
            // Highlighted when a ringtone file is staged, and then shows that file's title as
            // content.
            case SET_RINGTONE:
                MediaFileInfo oldRingtoneFile = setup.getRingtoneInfo();
                contentString = null;
                highlightMenuItem = (oldRingtoneFile != null && oldRingtoneFile.getFile() != null);
                if (highlightMenuItem) {
                    contentString = oldRingtoneFile.getTitle();
                } else {
                    contentString = getString(R.string.set_ringtone_content);
                }
                rowView = getSettingsMenuItem(parent,
                                              R.drawable.ringtone,
                                              R.string.set_ringtone_title,
                                              contentString,
                                              highlightMenuItem,
                                              isMenuItemLocked);
                break;
            // Same count-based summary and highlight as the contacts row, using application names.
            case DOWNLOAD_APPS:
                List<ApplicationInformation> appsToInstall = setup.getAppsToInstallList();
                int numberOfAppsToInstall = appsToInstall.size();
                highlightMenuItem = numberOfAppsToInstall > 0;
                contentString = "";
                switch (numberOfAppsToInstall) {
                case 0:
                    contentString = getString(R.string.download_apps_content);
                    break;
                case 1:
                    String appToInstallName = appsToInstall.get(0).getApplicationName();
                    contentString = getString(R.string.item_selected_content_one, appToInstallName);
                    break;
                case 2:
                    String appToInstallName0 = appsToInstall.get(0).getApplicationName();
                    String appToInstallName1 = appsToInstall.get(1).getApplicationName();
                    contentString = getString(R.string.item_selected_content_two, appToInstallName0, appToInstallName1);
                    break;
                default:
                    String appToInstallName00 = appsToInstall.get(0).getApplicationName();
                    contentString = getString(R.string.item_selected_content_multiple, appToInstallName00,
                            numberOfAppsToInstall - 1);
                    break;
                }
                rowView = getSettingsMenuItem(parent,
                                              R.drawable.download,
                                              R.string.download_apps_title,
                                              contentString,
                                              highlightMenuItem,
                                              isMenuItemLocked);
                break;
            // Same count-based summary and highlight for the apps staged for removal.
            case UNINSTALL_APPS:
                List<ApplicationInformation> appsToUninstall = setup.getAppsToUninstallList();
                int numberOfAppsToUninstall = appsToUninstall.size();
                highlightMenuItem = numberOfAppsToUninstall > 0;
                contentString = "";
                switch (numberOfAppsToUninstall) {
                case 0:
                    contentString = getString(R.string.uninstall_apps_content);
                    break;
                case 1:
                    String appToUninstallName = appsToUninstall.get(0).getApplicationName();
                    contentString = getString(R.string.item_selected_content_one, appToUninstallName);
                    break;
                case 2:
                    String appToUninstallName0 = appsToUninstall.get(0).getApplicationName();
                    String appToUninstallName1 = appsToUninstall.get(1).getApplicationName();
                    contentString = getString(R.string.item_selected_content_two, appToUninstallName0,
                            appToUninstallName1);
                    break;
                default:
                    String appToUninstallName00 = appsToUninstall.get(0).getApplicationName();
                    contentString = getString(R.string.item_selected_content_multiple, appToUninstallName00,
                            numberOfAppsToUninstall - 1);
                    break;
                }
                rowView = getSettingsMenuItem(parent,
                                              R.drawable.uninstall,
                                              R.string.uninstall_apps_title,
                                              contentString,
                                              highlightMenuItem,
                                              isMenuItemLocked);
                break;
            // Only built in the full list. Highlight compares the staged and reported float scales
            // exactly.
            case FONT_SIZE:
                float fontScale = setup.getFontScale();
                contentString = FontUtils.findNameByFontScale(fontScale, RemoteManagementListActivity.this);
                highlightMenuItem = fontScale != currentRemoteInfo.getFontScale();
                rowView = getSettingsMenuItem(parent,
                                              R.drawable.font,
                                              R.string.font_size_title,
                                              contentString,
                                              highlightMenuItem,
                                              isMenuItemLocked);
                break;
            case BLUETOOTH:
                highlightMenuItem = setup.isBluetoothEnabled();
                highlightMenuItem = highlightMenuItem ^ currentRemoteInfo.isBluetoothEnabled();
                LayoutInflater inflater = (LayoutInflater) RemoteManagementListActivity.this
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // Inflated afresh on every call and stored in blueToothView. The listener is
                // attached only after updateBluetoothView has set the checkbox, so building the
                // row stages nothing.
                blueToothView = inflater.inflate(R.layout.settings_menu_item_with_checkbox, parent, false);
                updateBluetoothView();
                CheckBox checkBoxBlueTooth = (CheckBox) blueToothView.findViewById(R.id.checkbox);
                // A toggle stages the new Bluetooth state, repaints this row at once, and redraws
                // the list.
                checkBoxBlueTooth.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        getSetup().setBluetoothEnabled(isChecked);
                        updateBluetoothView();
                        refresh();
                    }
                });
                rowView = blueToothView;
                break;
            // Never highlighted, since it changes nothing on the remote phone.
            case ABOUT_PHONE:
                rowView = getSettingsMenuItem(parent,
                                              R.drawable.about_phone,
                                              R.string.about_phone_title,
                                              R.string.about_phone_content,
                                              false,
                                              isMenuItemLocked);
                break;
            }
            return rowView;
        }
    }

    /**
     * Edits a copy of the staged display settings: the seek bar, the spinner and the checkbox all
     * write into mDisplaySettings. The Setup changes only in applyChanges. The brightness seek bar
     * is disabled while automatic brightness is on.
     */
    private class DisplaySettingsControlPanel extends AbstractControlPanel implements SeekBarProgressUpdater {

        private DisplaySettings mDisplaySettings;

        private SeekBar sbScreenBrightness;
        private final Spinner spinner;
        private CheckBox cbAutoBrightness;

        public DisplaySettingsControlPanel() {
            super(RemoteManagementListActivity.this, R.layout.remote_display_settings_control_panel,
                    R.id.display_settings_control_panel);
            ViewUtils.resizeDialog(dialog, 0, 0.98f);
            mDisplaySettings = new DisplaySettings(getSetup().getDisplaySettings());
            sbScreenBrightness = ViewUtils.initSeekBar(layout, R.id.sb_screen_brightness,
                    mDisplaySettings.getScreenBrightness(), MAX_SCREEN_BRIGHTNESS, this);
            // Starts disabled when automatic brightness is already staged, and the checkbox
            // listener keeps it in step afterwards.
            sbScreenBrightness.setEnabled(!mDisplaySettings.isAutoBrightness());

            spinner = ViewUtils.initSpinner(RemoteManagementListActivity.this, layout,
                    R.id.spinner_screen_off_timeout, R.array.screen_off_timout_values);
            // The staged timeout string is turned into a spinner position by its index in
            // screenOffTimeoutValues.
            spinner.setSelection(screenOffTimeoutValues.indexOf(mDisplaySettings.getScreenOffTimeout()));
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    mDisplaySettings.setScreenOffTimeout(screenOffTimeoutValues.get(position));
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });

            cbAutoBrightness = (CheckBox) layout.findViewById(R.id.cb_auto_brightness);
            cbAutoBrightness.setChecked(mDisplaySettings.isAutoBrightness());

            // Turning automatic brightness on disables manual brightness; the staged brightness
            // value itself is kept.
            cbAutoBrightness.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    mDisplaySettings.setAutoBrightness(isChecked);
                    sbScreenBrightness.setEnabled(!isChecked);
                }
            });
            TextView tvScreenBrigtness = (TextView) layout.findViewById(R.id.tv_screen_brightness);
            TextView tvScreenOffTimout = (TextView) layout.findViewById(R.id.tv_screen_off_timeout);
            ViewUtils.scaleTextSize(getResources(), tvScreenBrigtness, tvScreenOffTimout);
        }

        /**
         * Stores a fresh copy, so the panel's object is never shared with the Setup, then redraws
         * and shows the saved toast.
         */
        @Override
        public void applyChanges() {
            getSetup().setDisplaySettings(new DisplaySettings(mDisplaySettings));
            refresh();
            successToast();
        }

        /**
         * Only the brightness seek bar reports here, so the id is not checked.
         */
        @Override
        public void updateProgress(int seekBarId, int progress) {
            mDisplaySettings.setScreenBrightness(progress);
        }
    }

    /**
     * Unlike the other panels, apply here stages and redraws without a saved toast.
     */
    private class BatterySaveModeControlPanel extends AbstractBatterySaveModeControlPanel {
        public BatterySaveModeControlPanel() {
            // The base class edits a copy of the setup's configuration; only apply stores it back,
            // so Cancel leaves the setup as it was.
            super(new BatterySaveModeConfiguration(RemoteManagementListActivity.this.getSetup().getBsmConfig()), RemoteManagementListActivity.this);
        }

        @Override
        protected void apply() {
            getSetup().setBsmConfig(bsmConfig);
            mAdapter.notifyDataSetChanged();
        }
    }
    /**
     * Seek bars start at each volume's current value and maximum. Moves land in displayVolumes,
     * and applyChanges writes them back into the Setup.
     */
    private class VolumesControlPanel extends AbstractControlPanel implements SeekBarProgressUpdater {

        /**
         * Staged volume values, indexed like seekBarIds and the Setup's Volume array.
         */
        private int[] displayVolumes;

        public VolumesControlPanel() {
            super(RemoteManagementListActivity.this, R.layout.remote_volumes_control_panel,
                    R.id.volumes_control_panel);
            ViewUtils.resizeDialog(dialog, 0, 0.98f);
            Setup setup = getSetup();
            Volume[] volumes = setup.getSoundSettings().getVolumes();
            displayVolumes = new int[volumes.length];
            for (int i=0; i<displayVolumes.length; i++) {
                displayVolumes[i] = volumes[i].getCurrentValue();
            }
            for (int i = 0; i < volumes.length; i++) {
                ViewUtils.initSeekBar(layout, seekBarIds[i], 
                                      volumes[i].getCurrentValue(),
                                      volumes[i].getMaxValue(), this);
                
            }
            // The order here differs from seekBarIds, which does not matter, since these views are
            // only used to scale text.
            int[] tvIds = {
                    R.id.tv_media_volume,
                    R.id.tv_ringtone_volume,
                    R.id.tv_alarm_volume,
                    R.id.tv_voice_call_volume,
            };
            TextView[] tvs = new TextView[tvIds.length];
            for (int i=0; i<tvIds.length; i++) {
                tvs[i] = (TextView) layout.findViewById(tvIds[i]);
            }
            ViewUtils.scaleTextSize(getResources(), tvs);
        }

        /**
         * Writes each staged value into the Volume objects taken from the Setup, then sets the
         * array back on the sound settings.
         */
        @Override
        public void applyChanges() {
            Setup setup = getSetup();
            
            Volume[] volumes = setup.getSoundSettings().getVolumes();
            for (int i=0; i<displayVolumes.length; i++) {
                volumes[i].setCurrentValue(displayVolumes[i]);
            }
            setup.getSoundSettings().setVolumes(volumes);
            refresh();
            successToast();
        }

        /**
         * Finds the index of the reporting seek bar in seekBarIds and stores the progress there.
         * For example, moving sb_media_volume to 7 sets displayVolumes[1] to 7.
         */
        @Override
    	public void updateProgress(int seekBarId, int progress) {
            for (int i=0; i<seekBarIds.length; i++) {
                if (seekBarId == seekBarIds[i]) {
                    displayVolumes[i] = progress;
                }
            }
        }
    }

    /**
     * Confirms that a change was staged; nothing goes to the remote phone until apply.
     */
    public void successToast() {
        Toast.makeText(this, getString(R.string.saved), Toast.LENGTH_SHORT).show();
    }
}

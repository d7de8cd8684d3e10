/*
 * Builds the favorites screen from the "favorites" pref. onCreate decodes the saved apps and fills
 * the six buttons in order through setSlot, then gives the next free button the local settings
 * action and hides the rest. Each button's listener is bound to its own intent, so slots never
 * share state after creation.
 */
package com.zaltatra.alpha.local;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import com.zaltatra.alpha.AbstractActivity;
import com.zaltatra.alpha.R;
import com.zaltatra.alpha.settings.ApplicationInformation;

import java.util.List;

/**
 * Opened by the launcher shortcut (FAVORITES_ACTION): the saved favorite apps in the widget's
 * slots, then "Set up my phone"; a tap starts that app and closes this screen.
 */
public class FavoritesActivity extends AbstractActivity {

	/**
	 * Slot order on screen: favorites take the first entries, the settings button the next one,
	 * and any left over are hidden.
	 */
	private static final int[] SHORTCUT_IDS = { R.id.ib_top_left, R.id.ib_top_right, R.id.ib_center_left,
			R.id.ib_center_right, R.id.ib_bottom_left, R.id.ib_bottom_right };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.favorites);
		PackageManager packageManager = getPackageManager();
		List<ApplicationInformation> favorites = ApplicationInformation.decode(getMyPrefernces().getString("favorites", ""));
		int i = 0;
		for (ApplicationInformation favorite : favorites) {
			Intent launchIntent = packageManager.getLaunchIntentForPackage(favorite.getPackageName());
			// Apps with no launch intent are skipped without using a slot, and once i reaches six
			// every further favorite is dropped.
			if (launchIntent != null && i < SHORTCUT_IDS.length) {
				try {
					setSlot(SHORTCUT_IDS[i], launchIntent).setImageDrawable(packageManager.getApplicationIcon(favorite.getPackageName()));
					// i advances only after the icon is set. If getApplicationIcon throws, the
					// listener is already on this button, and the next favorite or the settings
					// button reuses and overwrites the slot.
					i++;
				} catch (PackageManager.NameNotFoundException e) {
					logWarning("No icon for " + favorite.getPackageName());
				}
			}
		}
		// Example: with four favorites placed, i is 4, settings goes into slot 4 and slot 5 is
		// hidden; with six placed, no settings button appears.
		if (i < SHORTCUT_IDS.length) {
			setSlot(SHORTCUT_IDS[i++], new Intent(LocalManagementListActivity.LOCAL_SETTINGS_ACTION))
					.setImageResource(LocalManagementListActivity.LOCAL_SETTINGS_ICON_ID);
		}
		// INVISIBLE, not GONE, keeps each hidden button's space, so the filled buttons keep their
		// grid positions.
		for (; i < SHORTCUT_IDS.length; i++) {
			findViewById(SHORTCUT_IDS[i]).setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Attaches the click listener and returns the button so the caller can set its icon.
	 */
	private ImageButton setSlot(int id, final Intent intent) {
		ImageButton button = (ImageButton) findViewById(id);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(intent);
				finish();
			}
		});
		return button;
	}
}

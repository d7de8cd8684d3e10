/*
 * Lists this phone's apps from ApplicationUtils.getLocalInfo and hands a tapped package to
 * ApplicationUtils.uninstall, refusing this app's own package with a toast. The same apps list
 * backs the adapter, so onActivityResult refills it in place and notifies the adapter when the
 * uninstall request code comes back. An ad footer is added unless the starting intent sets showAds
 * to false, and that view is destroyed in onDestroy.
 */
package com.zaltatra.alpha.local;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdView;
import com.zaltatra.alpha.AbstractListActivity;
import com.zaltatra.alpha.R;
import com.zaltatra.alpha.settings.ApplicationInformation;
import com.zaltatra.alpha.util.AdUtils;
import com.zaltatra.alpha.util.ApplicationUtils;

import java.util.List;

/**
 * Lists this phone's user apps; a tap asks the system to uninstall the app. The app itself is
 * refused.
 */
public class UninstallAppsListActivity extends AbstractListActivity {

	private static final String AD_UNIT_ID = "YOUR_AD_UNIT_ID";
	private List<ApplicationInformation> apps;
	private ArrayAdapter<ApplicationInformation> mAdapter;
	private AdView mAdView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list_activity_layout);
		// Ads are on by default. The footer is added as not selectable, after every app row.
		if (getIntent().getBooleanExtra("showAds", true)) {
			mAdView = AdUtils.getAdView(this, AD_UNIT_ID);
			getListView().addFooterView(mAdView, null, false);
		}
		apps = ApplicationUtils.getLocalInfo(this);
		// The adapter wraps apps itself, which is why onActivityResult changes that list instead
		// of replacing it.
		mAdapter = new ArrayAdapter<ApplicationInformation>(this, R.layout.app_list_item, apps) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Every row is inflated afresh and convertView is not reused.
				LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View rowView = inflater.inflate(R.layout.app_list_item, parent, false);
				ApplicationInformation appInfo = getItem(position);
				((ImageView) rowView.findViewById(R.id.image_view)).setImageDrawable(appInfo.getIcon());
				((TextView) rowView.findViewById(R.id.text_view)).setText(appInfo.getApplicationName());
				return rowView;
			}
		};
		setListAdapter(mAdapter);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// App rows come first in the list, so position indexes apps directly.
		String packageName = apps.get(position).getPackageName();
		if (getPackageName().equals(packageName)) {
			Toast.makeText(getApplicationContext(), R.string.cannot_remove_zikk, Toast.LENGTH_LONG).show();
		} else {
			ApplicationUtils.uninstall(this, packageName);
		}
	}

	/**
	 * The system uninstaller is done: the list shows the apps left.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any result code triggers a reload, whether the user confirmed or cancelled, and
		// getLocalInfo returns only what is still installed.
		if (requestCode == ApplicationUtils.UNISTALL_REQUEST_CODE) {
			apps.clear();
			apps.addAll(ApplicationUtils.getLocalInfo(this));
			mAdapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void onDestroy() {
		// mAdView stays null when showAds was false.
		if (mAdView != null) {
			mAdView.destroy();
		}
		super.onDestroy();
	}
}

/*
 * Shows the device's Wi-Fi networks in a list under a switch row that turns Wi-Fi on or off, and
 * lets the user connect to or forget a network through dialogs. onCreate loads the current
 * networks into localInfoList, builds the adapter and registers a receiver for Wi-Fi state,
 * network state and scan-result broadcasts. Each broadcast rebuilds the list, and each scan result
 * schedules the next scan, so scanning repeats. A tapped row stores its SSID and encryption type
 * in the shared connection object and picks a dialog type, which onPositiveButtonClick later reads
 * to connect or forget. When ads are on, one extra row after the networks holds the ad view.
 */
package com.zaltatra.alpha.local;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.zaltatra.alpha.AbstractListActivity;
import com.zaltatra.alpha.R;
import com.zaltatra.alpha.settings.WifiConnection;
import com.zaltatra.alpha.settings.WifiInformation;
import com.zaltatra.alpha.util.AdUtils;
import com.zaltatra.alpha.util.StringUtils;
import com.zaltatra.alpha.util.ViewUtils;
import com.zaltatra.alpha.util.WifiUtils;
import com.zaltatra.alpha.util.WifiUtils.EncryptionType;
import com.zaltatra.alpha.view.WifiPasswordAlertMessageDialog;

import java.util.LinkedList;
import java.util.List;

public class WifiListActivity extends AbstractListActivity
{
	/**
	 * Delay between receiving scan results and starting the next scan, so a new scan begins about
	 * three seconds after the previous one finishes.
	 */
	private static final long SCAN_INTERVAL_MILLIS = 3000;

	private static final String AD_UNIT_ID = "ca-app-pub-0000000000000000/0000000000";
	/**
	 * Networks backing the list. refresh replaces this field rather than editing the list, and the
	 * adapter overrides and onListItemClick index into it by row position.
	 */
	private List<WifiInformation> localInfoList;
	private TextView tvAction;
	private TextView tvState;
	private CheckBox checkBox;
	private LinearLayout wifiStateActionLayout;
	private WifiBroadcastReceiver mWifiBroadcastReceiver;
	private WifiManager mWifiManager;
	private boolean mShowAd;
	private AdView mAdView;
	/**
	 * Filled by onListItemClick with the tapped network's SSID and encryption type, given a
	 * password in the password case, then passed to WifiUtils.connect. FORGET replaces it with a
	 * fresh object.
	 */
	private WifiConnection connection;
	/**
	 * Set by showAlert and read by onPositiveButtonClick to choose what the dialog's yes button
	 * does.
	 */
	private AlertDialogType mAlertDialogType;
	/**
	 * Password field of the most recent password dialog. It is read only in the
	 * CONNECT_WITH_PASSWORD branch, which follows a showAlert call that set it.
	 */
	private EditText editText;
	private WifiListAdapter mAdapter;

	private enum AlertDialogType
	{
		CONNECT_WITH_PASSWORD, CONNECT_WITHOUT_PASSWORD, FORGET
	}

	/**
	 * Caches a row's subviews in the row's tag, so recycled rows skip findViewById.
	 */
	private static class ViewHolder
	{
		ImageView imageView;
		TextView tvTitle;
		TextView tvContent;
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.local_wifi_list_activity_layout);

		mWifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);

		// Networks are only requested while Wi-Fi is on. Otherwise the list starts empty, so the
		// adapter and item clicks see no networks.
		localInfoList = mWifiManager.isWifiEnabled() ? WifiUtils.getLocalWifiInformation(mWifiManager, true)
				: new LinkedList<WifiInformation>();

		wifiStateActionLayout = (LinearLayout) findViewById(R.id.wifi_state_action_layout);

		tvAction = (TextView) findViewById(R.id.tv_title);
		tvState = (TextView) findViewById(R.id.tv_content);
		checkBox = (CheckBox) findViewById(R.id.checkbox);
		// Toggling the box only requests the change. The labels and box state are redrawn later by
		// updateView when the WIFI_STATE_CHANGED broadcast arrives.
		checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked)
			{
				if (isChecked)
				{
					mWifiManager.setWifiEnabled(true);
				}
				else
				{
					mWifiManager.setWifiEnabled(false);
				}
			}
		});
		ViewUtils.scaleTextSize(getResources(), tvAction, tvState);

		// A recreated activity keeps its earlier ad choice, while a fresh start reads the intent
		// extra. Both default to true when the key is absent.
		if (savedInstanceState != null)
		{
			mShowAd = savedInstanceState.getBoolean("showAds", true);
		}
		else
		{
			mShowAd = getIntent().getBooleanExtra("showAds", true);
		}

		if (mShowAd)
		{
			mAdView = AdUtils.getAdView(this, AD_UNIT_ID);
		}

		// updateView only touches the switch row views, so it can run before the adapter is set.
		updateView();

		mAdapter = new WifiListAdapter();
		setListAdapter(mAdapter);

		connection = new WifiConnection();

		// Registered here and unregistered in onDestroy, so broadcasts keep updating the list
		// while the activity is stopped but not yet destroyed.
		mWifiBroadcastReceiver = new WifiBroadcastReceiver();
		final IntentFilter filter = new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION);
		filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		registerReceiver(mWifiBroadcastReceiver, filter);
	}

	@Override
	protected void onRestoreInstanceState(final Bundle state)
	{
		super.onRestoreInstanceState(state);
		mShowAd = state.getBoolean("showAds", true);
	}

	@Override
	protected void onSaveInstanceState(final Bundle outState)
	{
		outState.putBoolean("showAds", mShowAd);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		// Starts the first scan. Later scans are chained from the receiver after each scan-results
		// broadcast.
		mWifiManager.startScan();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		if (mAdView != null)
		{
			mAdView.resume();
		}
		
	}

	@Override
	protected void onPause()
	{
		if (mAdView != null)
		{
			mAdView.pause();
		}
		
		super.onPause();
	}

	@Override
	protected void onDestroy()
	{
		unregisterReceiver(mWifiBroadcastReceiver);
		if (mAdView != null)
		{
			mAdView.destroy();
		}
		
		super.onDestroy();
	}

	/**
	 * Stores the type before showing the dialog so the positive button handler can branch on it.
	 * The yes/no alerts put the network name in place of the NWNAME placeholder in the message.
	 */
	protected void showAlert(final AlertDialogType type, final String networkName)
	{
		mAlertDialogType = type;
		switch (mAlertDialogType)
		{
		case CONNECT_WITH_PASSWORD:
			final WifiPasswordAlertMessageDialog dialog = new WifiPasswordAlertMessageDialog(this, this, networkName);
			showCustomDialog(dialog);
			// Kept so onPositiveButtonClick can read what the user typed.
			editText = dialog.getPasswordEditText();
		break;

		case CONNECT_WITHOUT_PASSWORD:
			super.showAlert(getString(R.string.wifi_alert_connect_without_password).replace("NWNAME", networkName),
					networkName, getString(R.string.yes), getString(R.string.no), false);
		break;

		case FORGET:
			super.showAlert(getString(R.string.wifi_alert_forget).replace("NWNAME", networkName), networkName,
					getString(R.string.yes), getString(R.string.no), true);
		break;

		default:
			logWarning("showAlert: type=" + type);
		break;
		}
	}

	@Override
	public void onPositiveButtonClick(final View view)
	{
		switch (mAlertDialogType)
		{
		case CONNECT_WITH_PASSWORD:
			// An empty or whitespace-only password leaves the connection untouched, and the dialog
			// is still closed by cancelDialog below.
			String password = "";
			final Editable editable = editText.getText();
			if (editable != null)
			{
				password = editable.toString().trim();
			}

			if (StringUtils.isNotEmpty(password))
			{
				connection.setNetworkPasword(password);
				WifiUtils.connect(connection, mWifiManager);
				mAdapter.notifyDataSetChanged();
			}
		break;

		case CONNECT_WITHOUT_PASSWORD:
			WifiUtils.connect(connection, mWifiManager);
			mAdapter.notifyDataSetChanged();
		break;

		case FORGET:
			// Clears the stored SSID, encryption type and password, then removes the configuration
			// of the network currently joined, looked up by its ID.
			connection = new WifiConnection();
			mWifiManager.disconnect();
			mWifiManager.removeNetwork(mWifiManager.getConnectionInfo().getNetworkId());
		break;

		default:
			logWarning("onPositiveButtonClick: mAlertDialogType=" + mAlertDialogType);
		break;
		}

		// Runs for every dialog type, including a password dialog submitted with no input.
		cancelDialog();
	}

	public class WifiBroadcastReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(intent.getAction()))
			{
				// Scanning attempts every x milliseconds
				final Handler handler = new Handler();
				handler.postDelayed(new Runnable()
				{
					@Override
					public void run()
					{
						mWifiManager.startScan();
					}
				}, SCAN_INTERVAL_MILLIS);
			}
			else if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(intent.getAction()))
			{
				updateView();
			}

			refresh();
		}
	}

	@Override
	protected void onListItemClick(final ListView listView, final View view, final int position, final long id)
	{
		// The size check ignores taps on the trailing ad row, whose position equals the network
		// count.
		if (mWifiManager.isWifiEnabled() && position < localInfoList.size())
		{
			final String currentNetworkSSID = WifiUtils.getCurrentNetworkSSID(mWifiManager);
			final WifiInformation wifiInfo = localInfoList.get(position);
			final String networkName = wifiInfo.getNetworkName();
			final EncryptionType encryptionType = wifiInfo.getEncryptionType();
			connection.setNetworkSSID(networkName);
			connection.setEncryptionType(encryptionType);

			// Tapping the network currently joined offers to forget it. Otherwise rows marked
			// Connected do nothing, Open networks ask for a plain yes, and any other encryption
			// type asks for a password.
			if (StringUtils.isNotEmpty(networkName) && networkName.equals(currentNetworkSSID))
			{
				showAlert(AlertDialogType.FORGET, currentNetworkSSID);
			}
			else if (encryptionType != EncryptionType.Connected)
			{
				if (encryptionType != EncryptionType.Open)
				{
					showAlert(AlertDialogType.CONNECT_WITH_PASSWORD, networkName);
				}
				else
				{
					showAlert(AlertDialogType.CONNECT_WITHOUT_PASSWORD, networkName);
				}
			}
		}
	}

	/**
	 * Update WIFI state message and Action message
	 */
	private void updateView()
	{
		// Enabled and disabled set both labels and the box, and make the row usable. The enabling
		// and disabling states set only the state label and grey out the row so it can't be
		// toggled mid-change. An unknown state keeps the old labels but also greys the row.
		final int wifiState = mWifiManager.getWifiState();

		int stateStringId = -1;
		int actionStringId = -1;
		switch (wifiState)
		{
		case WifiManager.WIFI_STATE_DISABLED:
			stateStringId = R.string.wifi_state_disabled;
			actionStringId = R.string.wifi_action_off;
		break;

		case WifiManager.WIFI_STATE_ENABLED:
			stateStringId = R.string.wifi_state_enabled;
			actionStringId = R.string.wifi_action_on;
		break;

		case WifiManager.WIFI_STATE_ENABLING:
			stateStringId = R.string.wifi_state_enabling;
		break;

		case WifiManager.WIFI_STATE_DISABLING:
			stateStringId = R.string.wifi_state_disabling;
		break;

		default:
		break;
		}

		if (stateStringId != -1)
		{
			tvState.setText(getString(stateStringId));
		}
		if (actionStringId != -1)
		{
			tvAction.setText(getString(actionStringId));
			tvAction.setTextColor(ColorStateList.valueOf(Color.BLACK));
			tvState.setTextColor(ColorStateList.valueOf(Color.BLACK));
			// Changing the box here fires its listener, which calls setWifiEnabled with the state
			// already in effect.
			checkBox.setChecked(wifiState == WifiManager.WIFI_STATE_ENABLED);
			wifiStateActionLayout.setEnabled(true);
		}
		else
		{
			wifiStateActionLayout.setEnabled(false);
			tvAction.setTextColor(ColorStateList.valueOf(Color.GRAY));
			tvState.setTextColor(ColorStateList.valueOf(Color.GRAY));
		}
	}

	/**
	 * Refresh the list of network
	 */
	private void refresh()
	{
		// Replaces the list object; the adapter overrides read this field, so the new list is
		// shown. While Wi-Fi is off the list is empty, as in onCreate.
		localInfoList = mWifiManager.isWifiEnabled() ? WifiUtils.getLocalWifiInformation(mWifiManager, true)
				: new LinkedList<WifiInformation>();
		mAdapter.notifyDataSetChanged();
	}

	private class WifiListAdapter extends ArrayAdapter<WifiInformation>
	{
		public WifiListAdapter()
		{
			// The superclass only ever sees the first list. getView, getCount and getPosition read
			// localInfoList directly, so the lists that refresh swaps in are the ones shown.
			super(WifiListActivity.this, R.layout.settings_menu_item, localInfoList);
		}

		@Override
		public View getView(final int position, final View convertView, final ViewGroup parent)
		{
			final View rowView;
			// The row just past the last network is the ad row, shown only when an ad view was
			// created.
			if (position == localInfoList.size() && mAdView != null)
			{
				rowView = mAdView;
			}
			else
			{
				ViewHolder viewHolder = null;

				// An ad view offered for recycling has no ViewHolder tag, so a new row is inflated
				// instead.
				if (convertView != null && !(convertView instanceof AdView))
				{
					rowView = convertView;
					viewHolder = (ViewHolder) convertView.getTag();
				}
				else
				{
					rowView = getLayoutInflater().inflate(R.layout.settings_menu_item, parent, false /* attachToRoot */);
					viewHolder = new ViewHolder();
					viewHolder.imageView = (ImageView) rowView.findViewById(R.id.iv_image);
					viewHolder.tvTitle = (TextView) rowView.findViewById(R.id.tv_title);
					viewHolder.tvContent = (TextView) rowView.findViewById(R.id.tv_content);
					rowView.setTag(viewHolder);
				}

				try
				{
					// If the list was swapped for a shorter one, this index can be past its end.
					// The row then keeps its recycled or blank content and the error is logged.
					final WifiInformation info = localInfoList.get(position);
					final int signalLevel = info.getSignalLevel();

					// Thresholds are checked from strongest down: a level of -65 fails the first
					// test and shows good, and -85 falls through to poor.
					if (signalLevel >= -60)
					{
						viewHolder.imageView.setImageResource(R.drawable.wifi_excellent);
					}
					else if (signalLevel >= -70)
					{
						viewHolder.imageView.setImageResource(R.drawable.wifi_good);
					}
					else if (signalLevel >= -80)
					{
						viewHolder.imageView.setImageResource(R.drawable.wifi_weak);
					}
					else
					{
						viewHolder.imageView.setImageResource(R.drawable.wifi_poor);
					}

					viewHolder.tvTitle.setText(info.getNetworkName());

					final EncryptionType encryptionType = info.getEncryptionType();
					// Open and Connected show the enum name alone. Any other type is shown as a
					// secured network with the type in brackets.
					switch (encryptionType)
					{
					case Open:
					case Connected:
						viewHolder.tvContent.setText(encryptionType.toString());
					break;

					default:
						viewHolder.tvContent.setText("Secured network (" + encryptionType + ")");
					break;
					}
				}
				catch (final IndexOutOfBoundsException e)
				{
					logError("getView: IndexOutOfBoundsException", e);
				}
			}
			return rowView;
		}

		@Override
		public int getCount()
		{
			// With Wi-Fi off the count is zero networks, even if the list still holds entries. The
			// ad adds one row, so 5 networks with ads gives 6.
			int count = mWifiManager.isWifiEnabled() ? localInfoList.size() : 0;

			if (mShowAd)
			{
				count++;
			}

			return count;
		}

		@Override
		public int getPosition(final WifiInformation item)
		{
			// Searches the current list, so an item not in it gives -1.
			return localInfoList.indexOf(item);
		}
	}
}

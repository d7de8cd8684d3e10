/*
 * Lets the user pick a wi-fi network for the remote device, or turn its wi-fi off, and records the
 * choice in Setup. The checkbox and title texts mirror Setup.isWifiEnabled; unchecking waits on a
 * confirmation dialog. Tapping a row first writes that network's SSID, encryption type and an
 * empty password into the working connection. It then picks a dialog by whether the network is the
 * stored one, connected, secured or open. showAlert records the dialog type in mAlertDialogType,
 * and onPositiveButtonClick reads it to decide what to save in Setup before finishing.
 * applyChanges is the Applier hook that saves the working connection when it is open or has a
 * password.
 */
package com.zaltatra.alpha.remote;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zaltatra.alpha.AbstractListActivity;
import com.zaltatra.alpha.R;
import com.zaltatra.alpha.settings.Setup;
import com.zaltatra.alpha.settings.WifiConnection;
import com.zaltatra.alpha.settings.WifiInformation;
import com.zaltatra.alpha.util.StringUtils;
import com.zaltatra.alpha.util.ViewUtils;
import com.zaltatra.alpha.util.WifiUtils;
import com.zaltatra.alpha.view.Applier;
import com.zaltatra.alpha.view.WifiPasswordAlertMessageDialog;

import java.util.List;

/**
 * An activity that enables a user to select a wifi network.
 */
public class WifiListActivity extends AbstractListActivity implements Applier {

	/**
	 * Types of dialog boxes that could be displayed.
	 */
	private static enum AlertDialogType {
		/**
		 * showAlert stores one of these in mAlertDialogType and onPositiveButtonClick reads it
		 * back. RETURN_TO_ORIG shares its dialog text with CONNECT_WITHOUT_PASSWORD, but when
		 * confirmed it clears the connection instead of saving it.
		 */
		TURN_WIFI_OFF,
		CONNECT_WITH_PASSWORD,
		CONNECT_WITHOUT_PASSWORD,
		CANCEL_CONNECTION,
		RETURN_TO_ORIG
	}

	/**
	 * This is the working copy of the stored connection, edited by row clicks and dialogs. Setup
	 * is handed a new WifiConnection built from it rather than this object.
	 */
	private WifiConnection connection;
	private TextView tvTitle;
	private TextView tvContent;
	/**
	 * Set only when the password dialog is shown, and read in the CONNECT_WITH_PASSWORD branch of
	 * onPositiveButtonClick.
	 */
	private EditText editText;
	private CheckBox checkBox;
	private WifiListAdapter mAdapter;
	private AlertDialogType mAlertDialogType;
	/**
	 * Captured once here; row clicks index it by position, in the same order as the adapter's
	 * names.
	 */
	private List<WifiInformation> originalWifiInfoList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.remote_wifi_list_activity_layout);

		final Setup setup = getSetup();

		boolean wifiEnabled = setup.isWifiEnabled();

		tvTitle = (TextView) findViewById(R.id.tv_title);
		tvContent = (TextView) findViewById(R.id.tv_content);

		if (wifiEnabled) {
			tvTitle.setText(getString(R.string.wifi_action_on));
			tvContent.setText(getString(R.string.wifi_state_enabled));
		} else {
			tvTitle.setText(getString(R.string.wifi_action_off));
			tvContent.setText(getString(R.string.wifi_state_disabled));
		}

		checkBox = (CheckBox) findViewById(R.id.checkbox);
		checkBox.setChecked(wifiEnabled);
		checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

				// Checking turns wi-fi on in Setup at once. Re-checking the box in the else branch
				// fires this listener again with true, so that path runs too before the dialog
				// appears.
				if (isChecked) {
					tvTitle.setText(getString(R.string.wifi_action_on));
					tvContent.setText(getString(R.string.wifi_state_enabled));
					getSetup().setWifiEnabled(true);
					// A refresh is needed because getView fills rows only while Setup reports
					// wi-fi enabled.
					mAdapter.notifyDataSetChanged();
				} else {
					// Keep the box checked until the user confirms turning wi-fi off
					checkBox.setChecked(true);
					showAlert(AlertDialogType.TURN_WIFI_OFF, null);
				}
				
			}
		});

		ViewUtils.scaleTextSize(getResources(), tvTitle, tvContent);

		originalWifiInfoList = getRemoteSystemInformation().getWifiInfoList();

		final String[] remoteNetworkNames = new String[originalWifiInfoList.size()];

		for (int i = 0; i < remoteNetworkNames.length; i++) {
			remoteNetworkNames[i] = originalWifiInfoList.get(i).getNetworkName();
		}

		mAdapter = new WifiListAdapter(this, remoteNetworkNames);

		setListAdapter(mAdapter);

		// The working connection starts as a copy of the stored one, so edits stay local until
		// something saves them.
		connection = new WifiConnection(setup.getWifiConnection());

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean handled = true;

		switch (item.getItemId()) {
		// Finishes with RESULT_OK without writing anything to Setup here.
		case R.id.option_positive:
			setResult(RESULT_OK);
			finish();
			break;
		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}

		return handled;
	}

	/**
	 * Maps each dialog type to a dialog. "NAME" in the turn-off text is replaced by the remote
	 * contact's name, and "NWNAME" by the network name. The password case uses a custom dialog
	 * with this activity as its Applier and keeps its password field for later.
	 */
	protected void showAlert(final AlertDialogType type, String networkName) {

		mAlertDialogType = type;

		switch (mAlertDialogType) {
		case TURN_WIFI_OFF:
			super.showAlert(getString(R.string.wifi_alert_turn_off).replace("NAME",
					getRemoteContact().getName()), null, getString(R.string.yes),
					getString(R.string.no), true);
			break;
		case CONNECT_WITH_PASSWORD:
			WifiPasswordAlertMessageDialog dialog = new WifiPasswordAlertMessageDialog(this, this,
					networkName);
			showCustomDialog(dialog);
			editText = dialog.getPasswordEditText();
			break;
		case CONNECT_WITHOUT_PASSWORD:
		case RETURN_TO_ORIG:
			super.showAlert(getString(R.string.wifi_alert_connect_without_password)
					.replace("NWNAME", networkName), networkName, getString(R.string.yes),
					getString(R.string.no), false);
			break;
		case CANCEL_CONNECTION:
			super.showAlert(getString(R.string.wifi_alert_cancel_connection).replace("NWNAME",
					networkName), networkName, getString(R.string.yes), getString(R.string.no),
					true);
			break;
		default:
			logWarning("showAlert: type=" + type);
			break;
		}
	}

	/**
	 * The positive button of the currently displayed alert dialog was clicked.
	 */
	public void onPositiveButtonClick(View v) {
		// The action depends on which dialog was last shown. Every branch, including the
		// unexpected one, then closes the dialog and finishes the activity, so any confirmation
		// ends this screen.
		final Setup setup = getSetup();

		switch (mAlertDialogType) {
		case TURN_WIFI_OFF:
			// The working copy and Setup each get their own empty connection, so later edits to
			// one do not reach the other.
			connection = new WifiConnection();
			setup.setWifiConnection(new WifiConnection());
			setup.setWifiEnabled(false);
			tvTitle.setText(getString(R.string.wifi_action_off));
			tvContent.setText(getString(R.string.wifi_state_disabled));
			mAdapter.notifyDataSetChanged();
			break;
		case CONNECT_WITH_PASSWORD:
			// Get the password the user entered.
			String networkPassword = "";
			// The typed text is trimmed. For example, "  abc " is saved as "abc", while input of
			// only spaces counts as empty and restores the stored connection.
			Editable editable = editText.getText();
			if (editable != null)
				networkPassword = editable.toString().trim();

			// Save the network password.
			if (StringUtils.isNotEmpty(networkPassword)) {
				connection.setNetworkPasword(networkPassword);
				setup.setWifiConnection(new WifiConnection(connection));
				mAdapter.notifyDataSetChanged();
			} else {
				// empty password, go back to original connection
				connection = new WifiConnection(setup.getWifiConnection());
			}
			break;
		case CONNECT_WITHOUT_PASSWORD:
			// Open networks don't have passwords.
			setup.setWifiConnection(new WifiConnection(connection));
			mAdapter.notifyDataSetChanged();
			break;
		case CANCEL_CONNECTION:
		case RETURN_TO_ORIG:
			// clear connection
			connection = new WifiConnection();
			setup.setWifiConnection(new WifiConnection());
			break;
		default:
			logWarning("onPositiveButtonClick: mAlertDialogType=" + mAlertDialogType);
			break;
		}

		cancelDialog();

		finish();
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		Setup setup = getSetup();

		// Taps do nothing while wi-fi is off.
		if (setup.isWifiEnabled()) {
			WifiConnection currentConnection = setup.getWifiConnection();
			
			boolean isConnected = false;
				 // The stored connection counts as connected only when it exists and has a
				 // non-empty SSID.
				 if (currentConnection != null && StringUtils.isNotEmpty(currentConnection.getNetworkSSID()))
						isConnected = true;
			
			// Position matches originalWifiInfoList because the adapter's names were built from it
			// in order.
			WifiInformation wifiInfo = originalWifiInfoList.get(position);

			String networkName = wifiInfo.getNetworkName();
			WifiUtils.EncryptionType encryptionType = wifiInfo.getEncryptionType();

			// Set before any dialog, so a declined dialog leaves them in connection, where
			// applyChanges or the row highlight can pick them up. The earlier network's password
			// is cleared, so it never goes with this one.
			connection.setNetworkSSID(networkName);
			connection.setEncryptionType(encryptionType);
			connection.setNetworkPasword("");

			// The branches are tried in order. Tapping the stored SSID always offers cancellation,
			// whatever its encryption; for example, with "Home" stored, tapping "Home" asks to
			// cancel. The isConnected test guarantees a non-null SSID before equals is called.
			if (isConnected && currentConnection.getNetworkSSID().equals(networkName)) {
				showAlert(AlertDialogType.CANCEL_CONNECTION, networkName);
			} else if (encryptionType == WifiUtils.EncryptionType.Connected) {
				if (isConnected) {
					showAlert(AlertDialogType.RETURN_TO_ORIG, networkName);
				} else {
					// alert user already connected to this network
					showMessage(getString(R.string.wifi_alert_connected).replace("NWNAME",
							networkName), null, null);
				}
			} else if (encryptionType != WifiUtils.EncryptionType.Open) {
				showAlert(AlertDialogType.CONNECT_WITH_PASSWORD, networkName);
			} else {
				showAlert(AlertDialogType.CONNECT_WITHOUT_PASSWORD, networkName);
			}
		}
		
	}

	/**
	 * Apply any changes made by the user on this activity.
	 * 
	 * @see com.zaltatra.alpha.view.Applier#applyChanges()
	 */
	public void applyChanges() {
		// Saves only an open network or one with a non-empty password. A secured network still
		// holding the empty password set by the click is therefore not saved.
		if (connection.getEncryptionType() == WifiUtils.EncryptionType.Open
				|| !connection.getNetworkPasword().equals("")) {
			getSetup().setWifiConnection(new WifiConnection(connection));
		}
	}

	/**
	 * Return a list of the wi-fi networks in range.
	 * 
	 * @return a list of the wi-fi networks in range
	 */
	public List<WifiInformation> getWifiInformation() {
		// Unlike originalWifiInfoList, this reads the remote list anew on every call; the adapter
		// uses it for each row.
		return getRemoteSystemInformation().getWifiInfoList();
	}

	/**
	 * A customized list used for displaying wi-fi networks in range.
	 * 
	 */
	private class WifiListAdapter extends ArrayAdapter<String> {
		/**
		 * Kept for the inflater service and for getWifiInformation.
		 */
		private WifiListActivity activity;

		public WifiListAdapter(WifiListActivity activity, String[] items) {
			super(activity, R.layout.wifi_network_list_item, items);
			this.activity = activity;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) activity
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Rows are inflated from settings_menu_item. While wi-fi is off, the row is returned
			// blank, though the count still comes from the names array.
			View rowView = inflater.inflate(R.layout.settings_menu_item, parent, false);

			Setup setup = getSetup();

			if (setup.isWifiEnabled()) {
				ImageView imageView = (ImageView) rowView.findViewById(R.id.iv_image);

				WifiInformation info = activity.getWifiInformation().get(position);

				// For example, -65 fails the first test but passes the second, so it shows
				// wifi_good; -80 is still weak and -81 is poor.
				int level = info.getSignalLevel();

				// Signal level thresholds in dBm
				if (level >= -60) {
					imageView.setImageResource(R.drawable.wifi_excellent);
				} else if (level >= -70) {
					imageView.setImageResource(R.drawable.wifi_good);
				} else if (level >= -80) {
					imageView.setImageResource(R.drawable.wifi_weak);
				} else {
					imageView.setImageResource(R.drawable.wifi_poor);
				}

				TextView tvTitle = (TextView) rowView.findViewById(R.id.tv_title);
				tvTitle.setText(info.getNetworkName());

				TextView tvContent = (TextView) rowView.findViewById(R.id.tv_content);
				WifiUtils.EncryptionType encryptionType = info.getEncryptionType();

				// Connected and Open show the type name alone; any other type is put into the
				// wifi_secured text in place of "ENCRYPTION".
				switch (encryptionType) {
				case Connected:
				case Open:
					tvContent.setText(encryptionType.toString());
					break;
				default:
					tvContent.setText(getString(R.string.wifi_secured).replace("ENCRYPTION",
							encryptionType.toString()));
					break;
				}

				// The row whose name equals the working connection's SSID, which a click sets
				// before any dialog, is shaded gray. Rows with empty names never match.
				if (connection != null && StringUtils.isNotEmpty(info.getNetworkName())
						&& info.getNetworkName().equals(connection.getNetworkSSID())) {
		            int color = getResources().getColor(R.color.gray);
					rowView.setBackgroundColor(color);
					RelativeLayout textLayout = (RelativeLayout) rowView.findViewById(R.id.text_layout);
					textLayout.setBackgroundColor(color);
					imageView.setBackgroundColor(color);
				}
			}

			return rowView;
		}
	}

}

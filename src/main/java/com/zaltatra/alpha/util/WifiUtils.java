/*
 * Bridges the app's WifiConnection and WifiInformation objects with Android's WifiManager. A
 * connection is encoded to a semicolon-separated string and parsed back. It is turned into a
 * WifiConfiguration with a quoted SSID and key, which connect adds and switches to. Scan results
 * become a deduplicated, sorted list in which the network the device is joined to is marked
 * Connected, found by matching names against getCurrentNetworkSSID. All methods are static and
 * keep no state beyond the WifiManager passed in.
 */
package com.zaltatra.alpha.util;

import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.zaltatra.alpha.settings.WifiConnection;
import com.zaltatra.alpha.settings.WifiInformation;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class WifiUtils
{
	private static final String TAG = WifiUtils.class.toString();

	/**
	 * Connected is not an encryption scheme: getLocalWifiInformation assigns it to the joined
	 * network, and getWifiConfiguration, as for EAP, sets no key management for it.
	 */
	public enum EncryptionType
	{
		Connected,
		Open,
		EAP,
		PSK,
		WEP
	}

	/**
	 * Ordinals give each field's index in the encoded string; NUM_PARAMETERS, ordinal 3, bounds
	 * the field count decodeWifiConnection accepts.
	 */
	private static enum Parameter
	{
		SSID,
		ENCRYPTION_TYPE,
		PASSWORD,
		NUM_PARAMETERS;
	}
	
	/**
	 * Expects "SSID;TYPE;PASSWORD", e.g. "Home;PSK;secret", or "SSID;TYPE" for an empty password.
	 * Any other field count returns null. An unknown TYPE name makes valueOf throw
	 * IllegalArgumentException.
	 */
	public static WifiConnection decodeWifiConnection(String encodedConnection)
	{
		WifiConnection wifiConnection = null;
		// String.split drops trailing empty fields, so "Home;Open;" yields two fields, as the
		// "Home;Open" that encoding an empty password gives.
		String wifiConfigurationArray[] = encodedConnection.split(";");
		if (wifiConfigurationArray != null && wifiConfigurationArray.length >= Parameter.PASSWORD.ordinal()
				&& wifiConfigurationArray.length <= Parameter.NUM_PARAMETERS.ordinal())
		{
			String networkSSID = wifiConfigurationArray[Parameter.SSID.ordinal()];
			EncryptionType encryptionType = EncryptionType.valueOf(wifiConfigurationArray[Parameter.ENCRYPTION_TYPE.ordinal()]);
			String password = wifiConfigurationArray.length > Parameter.PASSWORD.ordinal() ? wifiConfigurationArray[Parameter.PASSWORD.ordinal()] : "";
			wifiConnection = new WifiConnection(networkSSID, password, encryptionType);
		}
		return wifiConnection;
	}
	
	public static String encodeWifiConnection(WifiConnection wifiConnection)
	{
		String encoded = "";
		if (wifiConnection != null)
		{
			// Fields are placed by Parameter ordinal so their order matches what
			// decodeWifiConnection reads back.
			String wifiConfigurationArray[] = new String[Parameter.values().length];
			wifiConfigurationArray[Parameter.SSID.ordinal()] = wifiConnection.getNetworkSSID();
			wifiConfigurationArray[Parameter.ENCRYPTION_TYPE.ordinal()] = wifiConnection.getEncryptionType().toString();
			wifiConfigurationArray[Parameter.PASSWORD.ordinal()] = wifiConnection.getNetworkPasword();
			encoded = StringUtils.join(wifiConfigurationArray, ";");
		}
		return encoded;
	}
	
	public static WifiConfiguration getWifiConfiguration(WifiConnection wifiConnection)
	{
		// WifiConfiguration expects the SSID and ASCII keys wrapped in double quotes, so Home
		// becomes "Home"; connect relies on this quoted form when matching configured networks.
		String networkSSID = "\"" + wifiConnection.getNetworkSSID() + "\"";
		String networkPasword = "\"" + wifiConnection.getNetworkPasword() + "\"";
		WifiConfiguration wifiConfiguration = new WifiConfiguration();
		wifiConfiguration.SSID = networkSSID;
		wifiConfiguration.status = WifiConfiguration.Status.ENABLED;
		// EAP and Connected fall to default and get only SSID and status, with no key management
		// or credentials.
		switch (wifiConnection.getEncryptionType())
		{
			case Open:
				wifiConfiguration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
				break;
			case PSK:
				wifiConfiguration.preSharedKey = networkPasword;
				break;
			case WEP:
				// The password fills the first WEP key slot, which is then selected for
				// transmission.
				wifiConfiguration.wepKeys[0] = networkPasword;
				wifiConfiguration.wepTxKeyIndex = 0;
				wifiConfiguration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
				wifiConfiguration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
				break;
			default:
				break;
		}
		return wifiConfiguration;
	}

	public static void connect(WifiConnection wifiConnection, WifiManager wifiManager)
	{
		WifiConfiguration wifiConfiguration = getWifiConfiguration(wifiConnection);
		wifiManager.addNetwork(wifiConfiguration);
		// The network is located by its quoted SSID in the configured list rather than by the id
		// addNetwork returns, and the first match wins.
		List<WifiConfiguration> list = wifiManager.getConfiguredNetworks();
		if (list != null && list.size() > 0)
		{
			for (WifiConfiguration wifiConfig : list)
			{
				if (wifiConfig.SSID != null && wifiConfig.SSID.equals(wifiConfiguration.SSID))
				{
					wifiManager.disconnect();
					// Passing true disables the other configured networks so this one is
					// attempted; disconnect before and reconnect after force a new association. If
					// no configured network matches, nothing beyond adding happens.
					wifiManager.enableNetwork(wifiConfig.networkId, true);
					wifiManager.reconnect();
					break;
				}
			}
		}
	}

	public static List<WifiInformation> getLocalWifiInformation(WifiManager wifiManager, boolean isWifiEnabled)
	{
		List<ScanResult> scanResults = wifiManager.getScanResults();
		List<WifiInformation> wifiInformationList = new LinkedList<WifiInformation>();
		String currentNetworkSSID = getCurrentNetworkSSID(wifiManager);
		// A null scan result list yields an empty list, never null.
		if (scanResults != null)
		{
			for (ScanResult scanResult : scanResults)
			{
				WifiInformation wifiInformation = new WifiInformation(scanResult);
				// Marking happens only while Wi-Fi is on and an SSID is known, comparing against
				// the unquoted name from getCurrentNetworkSSID.
				if (isWifiEnabled && StringUtils.isNotEmpty(currentNetworkSSID) && currentNetworkSSID.equals(wifiInformation.getNetworkName()))
				{
					wifiInformation.setEncryptionType(WifiUtils.EncryptionType.Connected);
				}
				// Duplicates are dropped as decided by WifiInformation.equals, keeping the first
				// occurrence; LinkedList.contains scans linearly.
				if (!wifiInformationList.contains(wifiInformation))
				{
					wifiInformationList.add(wifiInformation);
				}
			}
			Collections.sort(wifiInformationList);
			return wifiInformationList;
		}
		return wifiInformationList;
	}
	
	public static void changeState(boolean state, WifiManager wifiManager)
	{
		Log.d(TAG, "Turning WiFi " + (state ? "on" : "off"));
		wifiManager.setWifiEnabled(state);
	}

	public static String getCurrentNetworkSSID(WifiManager wifiManager)
	{
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		String ssid = wifiInfo != null ? wifiInfo.getSSID() : "";
		// Android reports an SSID wrapped in quotes, so "Home" becomes Home; a missing WifiInfo or
		// null SSID ends as the empty string, so callers never get null.
		if (ssid != null && ssid.startsWith("\"") && ssid.endsWith("\""))
		{
			ssid = ssid.substring(1, ssid.length() - 1);
		}
		return ssid != null ? ssid : "";
	}
}

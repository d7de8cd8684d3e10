/*
 * Holds one saved wifi network as SSID, password and encryption type, and turns it into a single
 * string and back. encode writes the three fields in a fixed order, each through
 * StringUtils.encodeWithLength with a two-character length part. decode walks the same order,
 * reading each length and then the text it counts, so the two methods must change together. equals
 * compares all three fields, and isValid is a static check that a network has a non-empty SSID and
 * a type.
 */
package com.zaltatra.alpha.settings;

import android.util.Log;

import com.zaltatra.alpha.util.StringUtils;
import com.zaltatra.alpha.util.WifiUtils.EncryptionType;

/**
 * 
 * Data class representing a wifi network.
 *
 */
public class WifiConnection {
	
	private String networkSSID;
	private String networkPasword;
	private EncryptionType encryptionType;
	
	private static final String TAG = WifiConnection.class.toString();
	private static final int LENGTH_PART_SIZE = 2;
	
	/**
	 * Starts from an empty SSID and password with the Open type, so decode can leave a field at
	 * this default when its encoded length is zero.
	 */
	public WifiConnection() {
		networkSSID = "";
		networkPasword = "";
		encryptionType = EncryptionType.Open;
	}
	
	public WifiConnection(String networkSSID, String networkPasword,
			EncryptionType encryptionType) {
		this.networkSSID = networkSSID;
		this.networkPasword = networkPasword;
		this.encryptionType = encryptionType;
	}
	
	/**
	 * Takes the three field references from another instance; a null argument leaves all three
	 * fields null rather than taking the defaults of the no-argument constructor.
	 */
	public WifiConnection(WifiConnection wifiConnection){
		if(wifiConnection != null){
			networkSSID = wifiConnection.getNetworkSSID();
			networkPasword = wifiConnection.getNetworkPasword();
			encryptionType = wifiConnection.getEncryptionType();
		}
	}

	public String getNetworkSSID() {
		return networkSSID;
	}
	
	public void setNetworkSSID(String networkSSID) {
		this.networkSSID = networkSSID;
	}

	public String getNetworkPasword() {
		return networkPasword;
	}

	public void setNetworkPasword(String networkPasword) {
		this.networkPasword = networkPasword;
	}

	public EncryptionType getEncryptionType() {
		return encryptionType;
	}

	public void setEncryptionType(EncryptionType encryptionType) {
		this.encryptionType = encryptionType;
	}

	@Override
	public String toString() {
		return "WifiConnection [networkSSID=" + networkSSID
				+ ", networkPasword=" + networkPasword + ", encryptionType="
				+ encryptionType + "]";
	}

	@Override
	public boolean equals(Object o) {
		boolean result = false;
		if(o!=null&&o instanceof WifiConnection){
			WifiConnection wifiConnection = (WifiConnection)o;
			// Each of the three checks is true when both sides are null, or when this side is
			// non-null and matches. Encryption types are enum constants, so they are compared by
			// identity, while strings use equals; each check is ANDed in, so one mismatch makes
			// the result false.
			result = wifiConnection.getEncryptionType() == null && this.encryptionType==null || this.encryptionType != null && this.encryptionType == wifiConnection.getEncryptionType();
			result &= wifiConnection.getNetworkPasword() == null && this.networkPasword==null || this.networkPasword != null && this.networkPasword.equals(wifiConnection.getNetworkPasword());
			result &= wifiConnection.getNetworkSSID() == null && this.networkSSID==null || this.networkSSID != null && this.networkSSID.equals(wifiConnection.getNetworkSSID());
		}
		return result;
	}
	
	/**
	 * Encodes this object into a String format which can be decoded again.
	 * 
	 * @return encoded wifi connection object
	 */
	public String encode(){
		// encryptionType must be non-null here, since its toString is encoded directly.
		return new StringBuilder()
				.append(StringUtils.encodeWithLength(this.networkSSID, LENGTH_PART_SIZE))
				.append(StringUtils.encodeWithLength(this.networkPasword, LENGTH_PART_SIZE))
				.append(StringUtils.encodeWithLength(this.encryptionType.toString(), LENGTH_PART_SIZE)).toString();
				
	}
	
	/**
	 * Create a WifiConnection object from the encoded String
	 * 
	 * @param rawWifiConnection
	 * @return <code>WifiConnection</code> or null if the string is not formatted correctly.
	 */
	public static WifiConnection decode(String rawWifiConnection){
		// Any failure is caught, logged and turned into a null result: a null input, a length part
		// that is not a number, a string too short for its counted lengths, or a type name with no
		// matching constant.
		WifiConnection result = null;
		try{
			result = new WifiConnection();
			int startIndex = 0;
			int lastIndex = startIndex + LENGTH_PART_SIZE;
			// The first two characters give the SSID length, which caps a field at 99 characters.
			// Example: for "04home0004Open" the length is 4 and the SSID is "home" at indices 2 to
			// 6.
			int length = Integer.valueOf(rawWifiConnection.substring(startIndex, lastIndex));
			startIndex = lastIndex;
			lastIndex = startIndex + length;
			// A zero length skips the setter and keeps the default empty string.
			if(lastIndex > startIndex){
				result.setNetworkSSID(rawWifiConnection.substring(startIndex, lastIndex));
			}
			// Steps past the next two-character length part before parsing it; in the example the
			// password length "00" sits at indices 6 to 8, so the password stays empty and
			// startIndex becomes 8.
			startIndex = lastIndex + LENGTH_PART_SIZE;
			length = Integer.valueOf(rawWifiConnection.substring(startIndex-LENGTH_PART_SIZE, startIndex));
			lastIndex = startIndex + length;
			if(lastIndex > startIndex){
				result.setNetworkPasword(rawWifiConnection.substring(startIndex, lastIndex));
			}
			startIndex = lastIndex + LENGTH_PART_SIZE;
			// In the example the type length "04" at indices 8 to 10 then yields "Open" at 10 to
			// 14, parsed by EncryptionType.valueOf, which throws for a name with no matching
			// constant.
			length = Integer.valueOf(rawWifiConnection.substring(startIndex-LENGTH_PART_SIZE, startIndex));
			lastIndex = startIndex + length;
			if(lastIndex > startIndex){
				result.setEncryptionType(EncryptionType.valueOf(rawWifiConnection.substring(startIndex, lastIndex)));
			}
		} catch (Exception  e){
			Log.e(TAG, "decode", e);
			result = null;
		}
		// Characters after the third field are not read, so trailing text does not cause a
		// failure.
		return result;
	}
	
	/**
	 * @param wifiConnection
	 * @return true if the required fields are filled
	 */
	public static boolean isValid(WifiConnection wifiConnection){
		boolean result = false;
		if(wifiConnection != null){
			// The password is not checked, so a network with an empty password still passes.
			result = StringUtils.isNotEmpty(wifiConnection.getNetworkSSID()) && wifiConnection.getEncryptionType() != null ;
		}
		return result;
	}
}

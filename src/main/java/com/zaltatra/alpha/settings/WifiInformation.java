/*
 * Describes one network seen in a wifi scan: its name, signal level and encryption type, built
 * from a ScanResult or from parts. encode writes the three fields in the same two-character length
 * layout that WifiConnection uses. decode reads a whole run of such entries back into a list,
 * resuming after a malformed entry where it can. compareTo puts connected networks first, then
 * open ones, then orders by signal strength; equals matches on name and type and ignores signal.
 */
package com.zaltatra.alpha.settings;

import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.zaltatra.alpha.util.StringUtils;
import com.zaltatra.alpha.util.WifiUtils.EncryptionType;

import java.util.LinkedList;
import java.util.List;

/**
 * 
 *Data class representing wifi scan information.
 */
public class WifiInformation implements Comparable<WifiInformation> {

	private String networkName;
	private int signalLevel;
	private EncryptionType encryptionType;
	
	private static final String TAG = WifiInformation.class.toString();
	private static final int LENGTH_PART_SIZE = 2;

	/**
	 * Searches the enum constants from index 2 upward for the first whose text appears in the
	 * scan's capabilities string, falling back to the constant at index 1 when none match. The
	 * constants at index 0 and 1 are never matched this way, so reordering the enum changes which
	 * types a scan can produce.
	 */
	public WifiInformation(ScanResult sr) {
		networkName = sr.SSID;
		signalLevel = sr.level;
		EncryptionType[] encryptionTypes = EncryptionType.values();
		int index = 1;
		for (int i = 2; i < encryptionTypes.length; i++) {
			if (sr.capabilities.contains(encryptionTypes[i].toString())) {
				index = i;
				break;
			}
		}
		encryptionType = encryptionTypes[index];
	}

	public WifiInformation(String networkName, int signalStrength,
			EncryptionType encryptionType) {
		this.networkName = networkName;
		this.signalLevel = signalStrength;
		this.encryptionType = encryptionType;
	}
	
	/**
	 * Gives decode defaults to keep when a field's encoded length is zero.
	 */
	private WifiInformation(){
		networkName = "";
		signalLevel = 0;
		encryptionType = EncryptionType.Open;
	}
	
	public String getNetworkName() {
		return networkName;
	}
	
	public void setNetworkName(String networkName) {
		this.networkName = networkName;
	}
	
	public int getSignalLevel() {
		return signalLevel;
	}
	
	public void setSignalLevel(int signalLevel) {
		this.signalLevel = signalLevel;
	}
	
	public EncryptionType getEncryptionType() {
		return encryptionType;
	}
	
	public void setEncryptionType(EncryptionType encryptionType) {
		this.encryptionType = encryptionType;
	}

	/**
	 * Encodes this object into a String format which can be decoded again.
	 * 
	 * @return encoded wifi information object
	 */
	public String encode(){
		// encryptionType must be non-null here; the signal level is written as decimal text, so a
		// level such as -50 takes three characters.
		return new StringBuilder()
				.append(StringUtils.encodeWithLength(this.networkName, LENGTH_PART_SIZE))
				.append(StringUtils.encodeWithLength(String.valueOf(this.signalLevel), LENGTH_PART_SIZE))
				.append(StringUtils.encodeWithLength(this.encryptionType.toString(), LENGTH_PART_SIZE)).toString();
				
	}
	
	/**
	 * Create WifiInformation objects from the encoded String
	 * 
	 * @param rawWifiInformation
	 * @return List of <code>WifiInformation</code>
	 */
	public static List<WifiInformation> decode(String rawWifiInformation){
		// The input must not be null, since its length is read outside the try; an empty string
		// yields an empty list.
		List<WifiInformation> wifiInfoList = new LinkedList<WifiInformation>();
		int startIndex = 0;
		int lastIndex = 0;
		int length = 0;
		// Each pass reads one entry of three length-prefixed fields. Example: "04home03-5004Open"
		// gives name "home", level -50 and type Open, and lastIndex ends at 17, the string length,
		// so the loop stops.
		while(lastIndex < rawWifiInformation.length()){
			int entryStart = lastIndex;
			try{
				// A fresh instance per entry keeps the defaults for any field whose length is
				// zero.
				WifiInformation wifiInfo = new WifiInformation();
				startIndex = lastIndex + LENGTH_PART_SIZE;
				length = Integer.valueOf(rawWifiInformation.substring(startIndex-LENGTH_PART_SIZE, startIndex));
				lastIndex = startIndex + length;
				if(lastIndex > startIndex){
					wifiInfo.setNetworkName(rawWifiInformation.substring(startIndex, lastIndex));
				}
				startIndex = lastIndex + LENGTH_PART_SIZE;
				length = Integer.valueOf(rawWifiInformation.substring(startIndex-LENGTH_PART_SIZE, startIndex));
				lastIndex = startIndex + length;
				if(lastIndex > startIndex){
					wifiInfo.setSignalLevel(Integer.valueOf(rawWifiInformation.substring(startIndex, lastIndex)));
				}
				startIndex = lastIndex + LENGTH_PART_SIZE;
				length = Integer.valueOf(rawWifiInformation.substring(startIndex-LENGTH_PART_SIZE, startIndex));
				lastIndex = startIndex + length;
				if(lastIndex > startIndex){
					wifiInfo.setEncryptionType(EncryptionType.valueOf(rawWifiInformation.substring(startIndex, lastIndex)));
				}
				// Only an entry whose three fields all parsed is added.
				wifiInfoList.add(wifiInfo);
			} catch(Exception e){
				Log.e(TAG, "decode", e);
				// stop when a malformed entry could not be skipped
				if(lastIndex <= entryStart){
					break;
				}
			}
		}
		return wifiInfoList;
	}
	
	@Override
	public int compareTo(WifiInformation another) {
		// For two different types, Connected ranks before everything and Open before the rest. Two
		// types outside those two, or equal types, fall through to the signal comparison.
		EncryptionType comparedType = another.getEncryptionType();
		if(this.encryptionType != comparedType){
			if(this.encryptionType == EncryptionType.Connected){
				return -1;
			}
			if(comparedType == EncryptionType.Connected){
				return 1;
			}
			if(this.encryptionType == EncryptionType.Open){
				return -1;
			}
			if(comparedType == EncryptionType.Open){
				return 1;
			}
		}
		// The arguments are passed as (another, this), so the stronger signal sorts first.
		return WifiManager.compareSignalLevel(another.getSignalLevel(), this.signalLevel);
	}
	
	@Override
	public boolean equals(Object o) {
		boolean result = false;
		if(o!=null&&o instanceof WifiInformation){
			WifiInformation wifiInformation = (WifiInformation)o;
			// Signal level is left out, so two scans of the same network with different levels are
			// equal.
			result = this.networkName == null && wifiInformation.getNetworkName() == null || this.networkName != null && this.networkName.equals(wifiInformation.getNetworkName());
			result = this.encryptionType == wifiInformation.getEncryptionType() && result;
		}
		return result;
	}
	
}

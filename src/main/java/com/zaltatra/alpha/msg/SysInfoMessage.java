/*
 * Stores one status report as sixteen plain mutable fields, each exposed through a getter and a
 * setter with no validation. Apart from extras, which putExtra can grow in steps, every field is
 * set whole. toString dumps them all for logging.
 */
package com.zaltatra.alpha.msg;

public class SysInfoMessage {

	private String sessionId;
	private long dstId;
	private String dstName;
	/**
	 * Any string is accepted; this class checks it against no fixed list of values.
	 */
	private String type;
	private String installedApps;
	private boolean wifiEnabled;
	private String wifiNetworks;
	/**
	 * Current and maximum volumes are two separate strings; nothing here checks that they match in
	 * length or format.
	 */
	private String currentVolumes;
	private String maximumVolumes;
	/**
	 * screenBrightness and the boolean fields default to 0 and false, which cannot be told apart
	 * from values explicitly set that way.
	 */
	private int screenBrightness;
	private String screenOffTimeout;
	private boolean gpsEnabled;
	private boolean networkServiceEnabled;
	private boolean bluetoothEnabled;
	private String reminderInformation;
	private String extras;
	
	public String getSessionId() {
		return sessionId;
	}
	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}
	public long getDstId() {
		return dstId;
	}
	public void setDstId(long dstId) {
		this.dstId = dstId;
	}
	public String getDstName() {
		return dstName;
	}
	public void setDstName(String dstName) {
		this.dstName = dstName;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public String getInstalledApps() {
		return installedApps;
	}
	public void setInstalledApps(String installedApps) {
		this.installedApps = installedApps;
	}
	public boolean isWifiEnabled() {
		return wifiEnabled;
	}
	public void setWifiEnabled(boolean wifiEnabled) {
		this.wifiEnabled = wifiEnabled;
	}
	public String getWifiNetworks() {
		return wifiNetworks;
	}
	public void setWifiNetworks(String wifiNetworks) {
		this.wifiNetworks = wifiNetworks;
	}
	public String getCurrentVolumes() {
		return currentVolumes;
	}
	public void setCurrentVolumes(String currentVolumes) {
		this.currentVolumes = currentVolumes;
	}
	public String getMaximumVolumes() {
		return maximumVolumes;
	}
	public void setMaximumVolumes(String maximumVolumes) {
		this.maximumVolumes = maximumVolumes;
	}
	public int getScreenBrightness() {
		return screenBrightness;
	}
	public void setScreenBrightness(int screenBrightness) {
		this.screenBrightness = screenBrightness;
	}
	public String getScreenOffTimeout() {
		return screenOffTimeout;
	}
	public void setScreenOffTimeout(String screenOffTimeout) {
		this.screenOffTimeout = screenOffTimeout;
	}
	public boolean isGpsEnabled() {
		return gpsEnabled;
	}
	public void setGpsEnabled(boolean gpsEnabled) {
		this.gpsEnabled = gpsEnabled;
	}
	public boolean isNetworkServiceEnabled() {
		return networkServiceEnabled;
	}
	public void setNetworkServiceEnabled(boolean networkServiceEnabled) {
		this.networkServiceEnabled = networkServiceEnabled;
	}
	public boolean isBluetoothEnabled() {
		return bluetoothEnabled;
	}
	public void setBluetoothEnabled(boolean bluetoothEnabled) {
		this.bluetoothEnabled = bluetoothEnabled;
	}
	public String getReminderInformation() {
		return reminderInformation;
	}
	public void setReminderInformation(String reminderInformation) {
		this.reminderInformation = reminderInformation;
	}
	public String getExtras() {
		return extras;
	}
	public void setExtras(String extras) {
		this.extras = extras;
	}
	
	/**
	 * Joins code and extra onto the end of extras without any separator. For example, with extras
	 * null, putExtra("X", "5") gives "X5", and a later putExtra("Y", "") gives "X5Y".
	 */
	public void putExtra(String code, String extra) {
		// The empty-string start avoids a leading "null" on the first call; after setExtras(null)
		// the next putExtra starts fresh the same way.
		if(extras==null) {
			extras = "";
		}
		extras = extras + code + extra;
	}
	
	@Override
	public String toString() {
		// Prints all sixteen fields in declaration order; null strings appear as null.
		return "SysInfoMessage [sessionId=" + sessionId + ", dstId=" + dstId
				+ ", dstName=" + dstName + ", type=" + type
				+ ", installedApps=" + installedApps + ", wifiEnabled="
				+ wifiEnabled + ", wifiNetworks=" + wifiNetworks
				+ ", currentVolumes=" + currentVolumes + ", maximumVolumes="
				+ maximumVolumes + ", screenBrightness=" + screenBrightness
				+ ", screenOffTimeout=" + screenOffTimeout + ", gpsEnabled="
				+ gpsEnabled + ", networkServiceEnabled="
				+ networkServiceEnabled + ", bluetoothEnabled="
				+ bluetoothEnabled + ", reminderInformation="
				+ reminderInformation + ", extras=" + extras + "]";
	}
}

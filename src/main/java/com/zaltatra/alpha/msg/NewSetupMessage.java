/*
 * Carries the settings of one setup request as plain mutable fields, each read and written through
 * its own getter and setter with no checks or conversions. Most values are kept as strings whose
 * inner format this class never parses. Extras is the only field that can also be built up piece
 * by piece, through putExtra, and toString prints every field for logging.
 */
package com.zaltatra.alpha.msg;

public class NewSetupMessage {

	private String sessionId;
	/**
	 * Primitive fields like this id, screenBrightness and the booleans start at 0 or false, so a
	 * value that was never set reads the same as an explicit 0 or false.
	 */
	private long dstId;
	private String dstName;
	private String appsToInstall;
	private String appsToUninstall;
	private boolean wifiEnabled;
	private String wifiNewtwork;
	private String volumes;
	private int screenBrightness;
	private String screenOffTimeout;
	private boolean gpsEnabled;
	private boolean networkServiceEnabled;
	private boolean bluetoothEnabled;
	private long wallpaperFileId;
	private long ringtoneFileId;
	private String wallpaperTitle;
	private String ringtoneTitle;
	private String contactsInformation;
	private String reminderInformation;
	/**
	 * Stays null until setExtras or putExtra runs; setExtras replaces the whole string, including
	 * anything putExtra had appended before.
	 */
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
	public String getAppsToInstall() {
		return appsToInstall;
	}
	public void setAppsToInstall(String appsToInstall) {
		this.appsToInstall = appsToInstall;
	}
	public String getAppsToUninstall() {
		return appsToUninstall;
	}
	public void setAppsToUninstall(String appsToUninstall) {
		this.appsToUninstall = appsToUninstall;
	}
	public boolean isWifiEnabled() {
		return wifiEnabled;
	}
	public void setWifiEnabled(boolean wifiEnabled) {
		this.wifiEnabled = wifiEnabled;
	}
	public String getWifiNewtwork() {
		return wifiNewtwork;
	}
	public void setWifiNewtwork(String wifiNewtwork) {
		this.wifiNewtwork = wifiNewtwork;
	}
	public String getVolumes() {
		return volumes;
	}
	public void setVolumes(String volumes) {
		this.volumes = volumes;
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
	public long getWallpaperFileId() {
		return wallpaperFileId;
	}
	public void setWallpaperFileId(long wallpaperFileId) {
		this.wallpaperFileId = wallpaperFileId;
	}
	public long getRingtoneFileId() {
		return ringtoneFileId;
	}
	public void setRingtoneFileId(long ringtoneFileId) {
		this.ringtoneFileId = ringtoneFileId;
	}
	public String getWallpaperTitle() {
		return wallpaperTitle;
	}
	public void setWallpaperTitle(String wallpaperTitle) {
		this.wallpaperTitle = wallpaperTitle;
	}
	public String getRingtoneTitle() {
		return ringtoneTitle;
	}
	public void setRingtoneTitle(String ringtoneTitle) {
		this.ringtoneTitle = ringtoneTitle;
	}
	public String getContactsInformation() {
		return contactsInformation;
	}
	public void setContactsInformation(String contactsInformation) {
		this.contactsInformation = contactsInformation;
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
	 * Appends the code and then the extra with nothing between them, so putExtra("A", "1")
	 * followed by putExtra("B", "22") leaves extras as "A1B22"; nothing in the string marks where
	 * a code or value ends.
	 */
	public void putExtra(String code, String extra) {
		// Starting from an empty string keeps the first append from putting the text "null" in
		// front of the first code; a null code or extra passed in is still written as "null".
		if(extras==null) {
			extras = "";
		}
		extras = extras + code + extra;
	}
	
	@Override
	public String toString() {
		// Lists all twenty fields in declaration order, printing unset strings as null.
		return "NewSetupMessage [sessionId=" + sessionId + ", dstId=" + dstId
				+ ", dstName=" + dstName + ", appsToInstall=" + appsToInstall
				+ ", appsToUninstall=" + appsToUninstall + ", wifiEnabled="
				+ wifiEnabled + ", wifiNewtwork=" + wifiNewtwork
				+ ", volumes=" + volumes + ", screenBrightness="
				+ screenBrightness + ", screenOffTimeout=" + screenOffTimeout
				+ ", gpsEnabled=" + gpsEnabled + ", networkServiceEnabled="
				+ networkServiceEnabled + ", bluetoothEnabled="
				+ bluetoothEnabled + ", wallpaperFileId=" + wallpaperFileId
				+ ", ringtoneFileId=" + ringtoneFileId + ", wallpaperTitle="
				+ wallpaperTitle + ", ringtoneTitle=" + ringtoneTitle
				+ ", contactsInformation=" + contactsInformation
				+ ", reminderInformation=" + reminderInformation + ", extras="
				+ extras + "]";
	}
}

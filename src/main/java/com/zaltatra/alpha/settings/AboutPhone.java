/*
 * Collects a snapshot of the phone (model, OS release, SIM operator name, battery level and
 * health, average daily total and mobile traffic) plus up to five non-system apps ranked by
 * average daily traffic. It can turn that snapshot into a compact length-prefixed string and back.
 * The Context constructor reads the live values, encode writes them in a fixed order, and decode
 * reads them in that same order into the field-by-field constructor. Ranked apps travel as indices
 * into an ApplicationInformation list rather than as package names, so encode and decode must be
 * given lists in the same order. getListItems turns a snapshot into typed display rows.
 */
package com.zaltatra.alpha.settings;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.TrafficStats;
import android.os.BatteryManager;
import android.os.Build;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.zaltatra.alpha.R;
import com.zaltatra.alpha.util.StringUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Serializable;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class AboutPhone implements Serializable {

    private static final long serialVersionUID = -8258256655862120389L;

    private static final String TAG = AboutPhone.class.toString();

    /**
     * Divisor that turns byte counts into the kilobyte values stored in every daily usage field.
     */
    private static final int KILO = 1024;

    /**
     * Cap on the number of ranked apps kept by the Context constructor and written by encode.
     */
    private static final int TOP_MOBILE_DATA_APPS_SIZE = 5;

    /**
     * Width of the length prefix for the top-apps part, which holds up to five nested index and
     * usage pairs; decode reads the other fields with a two-character prefix.
     */
    private static final int TOP_DATA_APPS_LENGTH_PART_SIZE = 3;

    private final String device;

    private final String osVersion;

    private final String operatorName;

    /**
     * Percent of charge, or -1 when the battery intent gives no usable scale or level, or when a
     * decoded string lacks it.
     */
    private final int batteryLevel;

    /**
     * One of the BatteryManager BATTERY_HEALTH constants.
     */
    private final int batteryHealth;

    /**
     * Average kilobytes per day of all traffic since boot, or -1 after decoding a string that
     * lacks it.
     */
    private final long totalDataDaily;

    private final long mobileDataDaily;

    /**
     * Highest daily usage first when built from a Context; decode keeps the order found in the
     * string.
     */
    private final List<ApplicationDataUsage> topDataApps;

    /**
     * Used by decode to rebuild a snapshot; every value, including the list, is stored as given.
     */
    public AboutPhone(String aDevice, String aOsVersion, String anOperatorName, int aBatteryLevel,
	    int aBatteryHealth, long aTotalDataDaily, long aMobileDataDaily, List<ApplicationDataUsage> aTopDataApps) {
	device = aDevice;
	osVersion = aOsVersion;
	operatorName = anOperatorName;
	batteryLevel = aBatteryLevel;
	batteryHealth = aBatteryHealth;
	totalDataDaily = aTotalDataDaily;
	mobileDataDaily = aMobileDataDaily;
	topDataApps = aTopDataApps;
    }

    /**
     * Reads every value from the device during construction; each installed app costs a traffic
     * query and a package lookup.
     */
    @SuppressLint("NewApi")
    public AboutPhone(Context context) {
	device = Build.MODEL;
	osVersion = Build.VERSION.RELEASE;

	String tempOperatorName;
	// Any failure getting the operator, including a missing telephony service, leaves the name
	// empty instead of aborting the snapshot.
	try {
	    TelephonyManager mTelephonyManager = (TelephonyManager) context
		    .getSystemService(Context.TELEPHONY_SERVICE);
	    tempOperatorName = mTelephonyManager.getSimOperatorName();
	} catch (Exception e) {
	    tempOperatorName = "";
	}
	operatorName = tempOperatorName;

	IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
	// Registering a null receiver for the sticky battery broadcast returns its last intent without
	// subscribing to updates.
	Intent batteryStatus = context.registerReceiver(null, ifilter);
	int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
	int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
	// Normalises to a percent with integer division, e.g. level 3 on scale 5 gives 300 / 5 = 60.
	batteryLevel = (scale > 0 && level > -1) ? (level * 100) / scale : -1;
	batteryHealth = batteryStatus.getIntExtra(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_UNKNOWN);

	// Holds time elapsed since boot, including deep sleep, which is also the span the TrafficStats
	// totals cover.
	long lastBootTimeMillis = SystemClock.elapsedRealtime();
	long currentTimeMillis = System.currentTimeMillis();

	final long millisPerDay = 24 * 60 * 60 * 1000; // 24h * 60min * 60sec * 1000millis

	long totalBytes = TrafficStats.getTotalRxBytes() + TrafficStats.getTotalTxBytes();
	long mobileBytes = TrafficStats.getMobileRxBytes() + TrafficStats.getMobileTxBytes();

	// Whole days of uptime, truncated: 3.5 days gives 3, so 31457280 bytes become 31457280 / 3 /
	// 1024 = 10240 KB per day.
	long daysSinceLastBoot = lastBootTimeMillis / millisPerDay;
	if (daysSinceLastBoot == 0)
	    daysSinceLastBoot = 1; // ensure that the number of days is at least 1 to avoid a division by zero

	totalDataDaily = (totalBytes / daysSinceLastBoot) / KILO;
	mobileDataDaily = (mobileBytes / daysSinceLastBoot) / KILO;

	topDataApps = new LinkedList<ApplicationDataUsage>();

	// Smallest and largest daily usage currently in topDataApps; both stay 0 while the list is
	// empty, which the insertion branches below rely on.
	long minDaily = 0;
	long maxDaily = 0;
	PackageManager mPackageManager = context.getPackageManager();
	List<ApplicationInfo> applicationList = mPackageManager.getInstalledApplications(PackageManager.GET_META_DATA);
	if (applicationList != null) {
	    for (ApplicationInfo appInfo : applicationList) {
		// Skips system apps and this app's own package.
		if ((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0 && !appInfo.packageName.equals("com.zaltatra.alpha")) { // let's leave out system apps
		    int uid = appInfo.uid;
		    long rxBytes, txBytes, appBytes, appMillis, appDays, appDaily;
		    rxBytes = TrafficStats.getUidRxBytes(uid);
		    txBytes = TrafficStats.getUidTxBytes(uid);
		    try {
			appBytes = rxBytes + txBytes;
			// firstInstallTime is only read above Froyo; older releases use the full uptime.
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
			    long firstInstallTimeMillis = mPackageManager.getPackageInfo(appInfo.packageName,
				    PackageManager.GET_META_DATA).firstInstallTime;
			    long differenceTimeMillis = currentTimeMillis - firstInstallTimeMillis;
			    // The counters only cover time since boot, so an app installed after boot is
			    // averaged over its shorter lifetime instead.
			    appMillis = Math.min(differenceTimeMillis, lastBootTimeMillis);
			} else {
			    appMillis = lastBootTimeMillis; // total millis from phone boot is the minimum we can consider
			}
			appDays = appMillis / millisPerDay;
			if (appDays == 0)
			    appDays = 1; // ensure that the number of days is at least 1 to avoid a division by zero
			appDaily = (appBytes / appDays) / KILO;
			// Apps whose average rounds down to 0 KB are never ranked.
			if (appDaily > 0) {

			    int size = topDataApps.size();
			    boolean full = (size == TOP_MOBILE_DATA_APPS_SIZE);
			    // A full list only admits an app that beats its current minimum; a tie with the
			    // minimum is dropped.
			    if (full && appDaily <= minDaily)
				continue;

			    ApplicationDataUsage appDataUsage = new ApplicationDataUsage(appInfo.packageName, appDaily);

			    if (full) {
				// remove last element
				topDataApps.remove(topDataApps.size() - 1);
				// After dropping the smallest entry, the new last element becomes the minimum.
				minDaily = topDataApps.get(topDataApps.size() - 1).dailyDataUsage;
			    }

			    // if here there's always a space left
			    if (appDaily >= maxDaily) {
				// A new maximum goes to the front, and the first entry is also the minimum.
				// Tracing daily values 50, 20, 80, 30: 50 starts the list, 20 is appended as the
				// new minimum, 80 goes to the front, and 30 is placed by the scan before 20,
				// giving 80, 50, 30, 20.
				topDataApps.add(0, appDataUsage);
				maxDaily = appDaily;
				if (size == 0)
				    minDaily = appDaily;
			    } else {
				// Values at or below the minimum go to the end.
				if (appDaily <= minDaily || minDaily == 0) {
				    topDataApps.add(appDataUsage);
				    minDaily = appDaily;
				} else {
				    // find the first item in topDataApps not greater than app
				    for (int position = 0; position < size; position++) {
					// The last element always equals minDaily and appDaily is greater here, so the
					// scan finds a slot before running past the list.
					ApplicationDataUsage currentDataApp = topDataApps.get(position);
					if (currentDataApp.dailyDataUsage <= appDaily) {
					    topDataApps.add(position, appDataUsage);
					    break;
					}
				    }
				}
			    }
			}
		    } catch (PackageManager.NameNotFoundException e) {
			// A package that cannot be looked up is logged and skipped, and the loop continues
			// with the next app.
			Log.e(TAG, "Exception caught while preparing topDataApps", e);
		    }
		}
	    }
	    // Runs only when the TrafficStats pass ranked no app; minDaily and maxDaily are still 0
	    // here because nothing was added.
	    if (topDataApps.size() == 0) {
		// fall back to the counters read from /proc/uid_stat
		for (ApplicationInfo appInfo : applicationList) {
		    if ((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0 && !appInfo.packageName.equals("com.zaltatra.alpha")) { // let's leave out system apps
			int uid = appInfo.uid;
			long appBytes, appMillis, appDays, appDaily;
			// Returns 0 when the uid has no readable counters, which the appDaily > 0 check then
			// filters out.
			appBytes = getTotalBytesManual(uid);
			try {
			    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
				long firstInstallTimeMillis = mPackageManager.getPackageInfo(appInfo.packageName,
					PackageManager.GET_META_DATA).firstInstallTime;
				long differenceTimeMillis = currentTimeMillis - firstInstallTimeMillis;
				appMillis = Math.min(differenceTimeMillis, lastBootTimeMillis);
			    } else {
				appMillis = lastBootTimeMillis; // total millis from phone boot is the minimum we can consider
			    }
			    appDays = appMillis / millisPerDay;
			    if (appDays == 0)
				appDays = 1; // ensure that the number of days is at least 1 to avoid a division by zero
			    appDaily = (appBytes / appDays) / KILO;
			    if (appDaily > 0) {

				// The ranking steps below mirror the first pass exactly.
				int size = topDataApps.size();
				boolean full = (size == TOP_MOBILE_DATA_APPS_SIZE);
				if (full && appDaily <= minDaily)
				    continue;

				ApplicationDataUsage appDataUsage = new ApplicationDataUsage(appInfo.packageName, appDaily);

				if (full) {
				    // remove last element
				    topDataApps.remove(topDataApps.size() - 1);
				    minDaily = topDataApps.get(topDataApps.size() - 1).dailyDataUsage;
				}

				// if here there's always a space left
				if (appDaily >= maxDaily) {
				    topDataApps.add(0, appDataUsage);
				    maxDaily = appDaily;
				    if (size == 0)
					minDaily = appDaily;
				} else {
				    if (appDaily <= minDaily || minDaily == 0) {
					topDataApps.add(appDataUsage);
					minDaily = appDaily;
				    } else {
					// find the first item in topDataApps not greater than app
					for (int position = 0; position < size; position++) {
					    ApplicationDataUsage currentDataApp = topDataApps.get(position);
					    if (currentDataApp.dailyDataUsage <= appDaily) {
						topDataApps.add(position, appDataUsage);
						break;
					    }
					}
				    }
				}
			    }
			} catch (PackageManager.NameNotFoundException e) {
			    Log.e(TAG, "Exception caught while preparing topDataApps", e);
			}
		    }
		}
	    }
	}
    }

    public String getDevice() {
	return device;
    }

    public String getOsVersion() {
	return osVersion;
    }

    public String getOperatorName() {
	return operatorName;
    }

    @Override
    public String toString() {
	// Leaves out the battery and traffic figures.
	return "AboutPhone [device=" + device + ", osVersion=" + osVersion + ", operatorName=" + operatorName + "]";
    }

    /**
     * Builds the top-apps part first: each ranked app is written as its position in localAppsInfo
     * followed by its daily usage, apps missing from that list are skipped, and at most five pairs
     * are written.
     */
    public String encode(List<ApplicationInformation> localAppsInfo) {
	String topDataAppsString = "";
	int index = 0;
	for (ApplicationDataUsage appDataUsage : topDataApps) {
	    for (int i = 0; i < localAppsInfo.size() && index < TOP_MOBILE_DATA_APPS_SIZE; i++) {
		if (appDataUsage.packageName.equals(localAppsInfo.get(i).getPackageName())) {
		    topDataAppsString += StringUtils.encodeWithLength(String.valueOf(i));
		    topDataAppsString += StringUtils.encodeWithLength(String.valueOf(appDataUsage.dailyDataUsage));
		    index++;
		    break;
		}
	    }
	}

	// Field order here must match the read order in decode, with the top-apps part last under its
	// wider prefix.
	String encoded = StringUtils.encodeWithLength(device);
	encoded += StringUtils.encodeWithLength(osVersion);
	encoded += StringUtils.encodeWithLength(operatorName);
	encoded += StringUtils.encodeWithLength(String.valueOf(batteryLevel));
	encoded += StringUtils.encodeWithLength(String.valueOf(batteryHealth));
	encoded += StringUtils.encodeWithLength(String.valueOf(totalDataDaily));
	encoded += StringUtils.encodeWithLength(String.valueOf(mobileDataDaily));
	encoded += StringUtils.encodeWithLength(topDataAppsString, TOP_DATA_APPS_LENGTH_PART_SIZE);
	return encoded;
    }

    /**
     * Reads fields in encode's order, each as a length prefix followed by that many characters:
     * with the two-character prefix, "02ab" gives length 2, end 2 + 2 = 4 and device "ab". A
     * prefix of 00 leaves the field at its default. Any exception, such as a short string or a
     * non-numeric prefix, is logged, and the snapshot is built from what was read so far plus
     * defaults.
     */
    public static AboutPhone decode(String rawAboutPhone, List<ApplicationInformation> appsInfoList) {
	final int defaultLengthPartSize = 2;
	String device = "";
	String osVersion = "";
	String simOperator = "";
	int batteryLevel = -1;
	int batteryHealth = BatteryManager.BATTERY_HEALTH_UNKNOWN;
	long totalDataDaily = -1;
	long mobileDataDaily = -1;
	int start = 0;
	int end = defaultLengthPartSize;
	List<ApplicationDataUsage> topDataApps = new LinkedList<ApplicationDataUsage>();
	try {
	    int dataLength = Integer.valueOf(rawAboutPhone.substring(start, end));
	    end += dataLength;
	    if (end > start + defaultLengthPartSize) {
		device = rawAboutPhone.substring(start + defaultLengthPartSize, end);
	    }
	    start = end;
	    end += defaultLengthPartSize;
	    dataLength = Integer.valueOf(rawAboutPhone.substring(start, end));
	    end += dataLength;
	    if (end > start + defaultLengthPartSize) {
		osVersion = rawAboutPhone.substring(start + defaultLengthPartSize, end);
	    }
	    start = end;
	    end += defaultLengthPartSize;
	    dataLength = Integer.valueOf(rawAboutPhone.substring(start, end));
	    end += dataLength;
	    if (end > start + defaultLengthPartSize) {
		simOperator = rawAboutPhone.substring(start + defaultLengthPartSize, end);
	    }
	    // Battery and traffic fields are read only when characters remain after the operator, so a
	    // string holding just the first three fields decodes with -1 values and unknown health.
	    if (end < rawAboutPhone.length()) {
		/* batteryLevel */
		start = end;
		end += defaultLengthPartSize;
		dataLength = Integer.valueOf(rawAboutPhone.substring(start, end));
		end += dataLength;
		if (end > start + defaultLengthPartSize) {
		    batteryLevel = Integer.valueOf(rawAboutPhone.substring(start + defaultLengthPartSize, end));
		}
		/* batteryHealth */
		start = end;
		end += defaultLengthPartSize;
		dataLength = Integer.valueOf(rawAboutPhone.substring(start, end));
		end += dataLength;
		if (end > start + defaultLengthPartSize) {
		    batteryHealth = Integer.valueOf(rawAboutPhone.substring(start + defaultLengthPartSize, end));
		}
		/* totalDataDaily */
		start = end;
		end += defaultLengthPartSize;
		dataLength = Integer.valueOf(rawAboutPhone.substring(start, end));
		end += dataLength;
		if (end > start + defaultLengthPartSize) {
		    totalDataDaily = Long.valueOf(rawAboutPhone.substring(start + defaultLengthPartSize, end));
		}
		/* mobileDataDaily */
		start = end;
		end += defaultLengthPartSize;
		dataLength = Integer.valueOf(rawAboutPhone.substring(start, end));
		end += dataLength;
		if (end > start + defaultLengthPartSize) {
		    mobileDataDaily = Long.valueOf(rawAboutPhone.substring(start + defaultLengthPartSize, end));
		}
		/* topDataApps */
		start = end;
		end += TOP_DATA_APPS_LENGTH_PART_SIZE;
		dataLength = Integer.valueOf(rawAboutPhone.substring(start, end));
		end = end + dataLength;
		// Index and usage pairs are read until topDataAppsEnd; each index is looked up in
		// appsInfoList, so it must be the same ordered list encode was given.
		if (end > start + TOP_DATA_APPS_LENGTH_PART_SIZE) {
		    int topDataAppsEnd = end;
		    start += TOP_DATA_APPS_LENGTH_PART_SIZE;
		    while (start < topDataAppsEnd) {
			end = start + defaultLengthPartSize;
			dataLength = Integer.valueOf(rawAboutPhone.substring(start, end));
			start = end;
			end = start + dataLength;
			int index = Integer.valueOf(rawAboutPhone.substring(start, end));
			start = end;
			end = start + defaultLengthPartSize;
			dataLength = Integer.valueOf(rawAboutPhone.substring(start, end));
			start = end;
			end = start + dataLength;
			long dailyDataUsage = Long.valueOf(rawAboutPhone.substring(start, end));
			topDataApps.add(new ApplicationDataUsage(appsInfoList.get(index).getPackageName(), dailyDataUsage));
			start = end;
		    }
		}
	    }
	} catch (Exception e) {
	    Log.e(TAG, "decode", e);
	}
	return new AboutPhone(device, osVersion, simOperator, batteryLevel, batteryHealth, totalDataDaily, mobileDataDaily,
		topDataApps);

    }

    @SuppressLint("StringFormatMatches")
    public List<ListItem> getListItems(Context context) {
	// Health values other than the six listed, including BATTERY_HEALTH_UNKNOWN, leave this null,
	// so no health row is shown.
	String batteryHealthString = null;
	switch (batteryHealth) {
	case BatteryManager.BATTERY_HEALTH_GOOD:
	    batteryHealthString = context.getString(R.string.battery_health_good);
	    break;
	case BatteryManager.BATTERY_HEALTH_COLD:
	    batteryHealthString = context.getString(R.string.battery_health_cold);
	    break;
	case BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE:
	    batteryHealthString = context.getString(R.string.battery_health_unspec_failure);
	    break;
	case BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE:
	    batteryHealthString = context.getString(R.string.battery_health_over_voltage);
	    break;
	case BatteryManager.BATTERY_HEALTH_DEAD:
	    batteryHealthString = context.getString(R.string.battery_health_dead);
	    break;
	case BatteryManager.BATTERY_HEALTH_OVERHEAT:
	    batteryHealthString = context.getString(R.string.battery_health_overheat);
	    break;
	default:
	    break;
	}

	// Rows come in display order, each SUBTITLE followed by its ITEM or APP rows.
	List<ListItem> listItems = new LinkedList<ListItem>();
	listItems.add(new ListItem(ListItemType.SUBTITLE, context.getString(R.string.about_phone_subtitle_general)));
	listItems.add(new ListItem(ListItemType.ITEM, context.getString(R.string.about_phone_item_device, device)));
	listItems.add(new ListItem(ListItemType.ITEM, context.getString(R.string.about_phone_item_os_version, osVersion)));
	listItems.add(new ListItem(ListItemType.ITEM, context.getString(R.string.about_phone_item_operator,
		operatorName)));
	// The battery section appears when either value is known and shows only the known ones.
	if (batteryLevel > -1 || batteryHealthString != null) {
	    listItems
		    .add(new ListItem(ListItemType.SUBTITLE, context.getString(R.string.about_phone_subtitle_battery)));
	    if (batteryLevel > -1) {
		listItems.add(new ListItem(ListItemType.ITEM, context.getString(
			R.string.about_phone_item_battery_level, batteryLevel + "%")));
	    }
	    if (batteryHealthString != null) {
		listItems.add(new ListItem(ListItemType.ITEM, context.getString(
			R.string.about_phone_item_battery_health, batteryHealthString)));
	    }
	}
	// The usage section appears only if one total is positive; a -1 from decode then hides just
	// that row.
	if (totalDataDaily > 0 || mobileDataDaily > 0) {
	    listItems
		    .add(new ListItem(ListItemType.SUBTITLE, context.getString(R.string.about_phone_subtitle_data_usage)));
	    if (totalDataDaily >= 0) {
		listItems.add(new ListItem(ListItemType.ITEM, context.getString(
			R.string.about_phone_item_total_data, totalDataDaily)));
	    }
	    if (mobileDataDaily >= 0) {
		listItems.add(new ListItem(ListItemType.ITEM, context.getString(
			R.string.about_phone_item_mobile_data, mobileDataDaily)));
	    }
	    for (ApplicationDataUsage appDataUsage : topDataApps) {
		if (appDataUsage.dailyDataUsage >= 0) {
		    // APP rows carry the package name and the usage string; the activity resolves the
		    // app's name and icon when drawing.
		    listItems.add(new ListItem(ListItemType.APP, appDataUsage.packageName, String
			    .valueOf(appDataUsage.dailyDataUsage)));
		}
	    }
	}

	return listItems;
    }

    public enum ListItemType {
	SUBTITLE, ITEM, APP
    }

    /**
     * One display row: params[0] is the text for SUBTITLE and ITEM, while APP holds the package
     * name and then the daily usage. As a non-static inner class, each instance keeps a reference
     * to its AboutPhone.
     */
    public class ListItem {
	public final ListItemType type;
	public final String[] params;

	public ListItem(ListItemType aType, String... someParams) {
	    type = aType;
	    params = someParams;
	}
    }

    /**
     * Reads the received and sent TCP byte counters of the given uid from /proc/uid_stat/.
     */
    private Long getTotalBytesManual(int localUid) {
	String uidStatPath = "/proc/uid_stat/";
	File fileUid = new File(uidStatPath);

	// if the directory can be listed and has no entry for this uid, there is nothing to read
	String[] usedUidForListOfApps = fileUid.list();
	if (usedUidForListOfApps == null || usedUidForListOfApps.length <= 0
		|| Arrays.asList(usedUidForListOfApps).contains(String.valueOf(localUid))) {
	    File uidFileDir = new File(uidStatPath + String.valueOf(localUid));
	    File uidActualFileReceived = new File(uidFileDir, "tcp_rcv");
	    File uidActualFileSent = new File(uidFileDir, "tcp_snd");
	    // Defaults of "0" keep a missing file or empty first line from adding bytes.
	    String textReceived = "0";
	    String textSent = "0";
	    BufferedReader brReceived = null;
	    BufferedReader brSent = null;
	    // Only the first line of each file is read; a failure opening either file leaves both
	    // counts at 0, because reading starts only after both are open.
	    try {
		brReceived = new BufferedReader(new FileReader(uidActualFileReceived));
		brSent = new BufferedReader(new FileReader(uidActualFileSent));
		String receivedLine;
		if ((receivedLine = brReceived.readLine()) != null) {
		    textReceived = receivedLine;
		}
		String sentLine;
		if ((sentLine = brSent.readLine()) != null) {
		    textSent = sentLine;
		}
	    } catch (IOException e) {
		// Do Nothing
	    } finally {
		// Each reader is closed separately, so a failure closing one still lets the other close.
		if (brReceived != null) {
		    try {
			brReceived.close();
		    } catch (Exception e) {
			// Do Nothing
		    }
		}
		if (brSent != null) {
		    try {
			brSent.close();
		    } catch (Exception e) {
			// Do Nothing
		    }
		}
	    }
	    return Long.valueOf(textReceived) + Long.valueOf(textSent);
	}
	return 0L;
    }

}

/*
 * Helpers around installed packages: opening a package's store listing, launching the system
 * uninstall screen with a request code, and listing user-installed apps as ApplicationInformation
 * with label, package name and icon.
 */
package com.zaltatra.alpha.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

import com.zaltatra.alpha.settings.ApplicationInformation;

import java.util.ArrayList;
import java.util.List;

public class ApplicationUtils {

	/**
	 * Request code passed to startActivityForResult, so the calling activity can recognise the
	 * uninstall result in onActivityResult.
	 */
	public static final int UNISTALL_REQUEST_CODE = 1;
	
	private static final String TAG = ApplicationUtils.class.toString();
	
	public static void install(Activity activity, String packageName) {
		
		// Null or empty package names are only logged.
		if (packageName != null && packageName.length() > 0) {
			Log.d(TAG, "Start activity for installation of " + packageName);
			
			try {
				// Tries the market scheme first; when no activity handles it, opens the store's
				// web page instead, and an ActivityNotFoundException from that second call reaches
				// the caller.
				activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" 
						+ packageName + "&referrer=com.zaltatra.alpha")));
			} catch (ActivityNotFoundException anfe) {
				activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" 
						+ packageName)));
			}
		} else {
			Log.w(TAG, "install: Invalid package name " + packageName);
		}
	}
	
	public static void uninstall(Activity activity, String packageName) {
		
		if (StringUtils.isNotEmpty(packageName)) {
			Log.d(TAG, "Start activity for uninstalling " + packageName);
			
			Intent intent = new Intent(Intent.ACTION_DELETE);
			intent.setData(Uri.parse("package:" + packageName));
			// Started for a result so the calling activity learns when the uninstall screen
			// closes.
			activity.startActivityForResult(intent, UNISTALL_REQUEST_CODE);
		} else {
			Log.w(TAG, "uninstall: Invalid package name " + packageName);
		}
	}
	
	public static List<ApplicationInformation> getLocalInfo(Context context) {
		
		PackageManager pm = context.getPackageManager();
		List<ApplicationInfo> list = pm.getInstalledApplications(PackageManager.GET_META_DATA);
		List<ApplicationInformation> appInfoList = new ArrayList<ApplicationInformation>();
		
		if (list != null) {	
			for (ApplicationInfo ai : list) {
				// Add applications that are not from the system
				boolean isCandidateApp = (ai.flags & ApplicationInfo.FLAG_SYSTEM) == 0;
				if (isCandidateApp) {
					try {
						// The label and icon are loaded eagerly for each app. An OutOfMemoryError
						// returns the partial list gathered so far, in the package manager's
						// order.
						ApplicationInformation appInfo = new ApplicationInformation(
								pm.getApplicationLabel(ai).toString(), ai.packageName, ai.loadIcon(pm));
						appInfoList.add(appInfo);
					} catch (OutOfMemoryError e) {
						// Something went wrong, exit search to avoid crash
						return appInfoList;
					}
				}
			}
		}
		
		return appInfoList;
	}
}

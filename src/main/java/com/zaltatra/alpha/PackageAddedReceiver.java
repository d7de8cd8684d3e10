/*
 * Reacts to a package broadcast by resolving the uid's first package. Only when that package
 * matches the one recorded as current does it advance a queued setup flow. The queue is a
 * ';'-separated preference string: its head is removed and saved before DisplaySetupActivity is
 * launched with it. When the queue is empty, a pending font-size restart flag is cleared instead
 * and the same activity is launched in restart mode.
 */
package com.zaltatra.alpha;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.zaltatra.alpha.util.StringUtils;

public class PackageAddedReceiver extends BroadcastReceiver {
	
	private static final String TAG = PackageAddedReceiver.class.toString();

	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle bundle = intent.getExtras();
		int uid = bundle.getInt(Intent.EXTRA_UID);
		PackageManager packageManager = context.getPackageManager();
      String[] packages = packageManager.getPackagesForUid(uid);
      if (packages != null && packages.length > 0) {
      	// Only the uid's first package is compared, so for a uid shared by several packages a
      	// match needs the recorded one to come first.
      	String packageName = packages[0];
      	
         final SharedPreferences preferences = context.getSharedPreferences("prefernces_file", Context.MODE_PRIVATE);
     		String lastPackageName = preferences.getString(context.getString(R.string.current_package), "");
     		Log.d(TAG, "packageName=" + packageName + " ,lastPackageName=" + lastPackageName);
     		// Broadcasts for any other package are ignored, as is every broadcast when no current
     		// package is recorded.
     		if (packageName != null && packageName.equals(lastPackageName)) {
     			String packagesToInstall = preferences.getString(context.getString(R.string.packages_to_install), "");
     			
     			// Packages are separated by ';'; take the first one and keep the rest.
     			String nextPackageName = packagesToInstall;
           	if (StringUtils.isNotEmpty(nextPackageName)) {
           		int index = nextPackageName.indexOf(';');
             	if (index != -1) {
             		nextPackageName = nextPackageName.substring(0, index);
             		// Trace: "a;b;c" gives nextPackageName "a" and leaves "b;c", while "a" alone
             		// gives "a" and an empty queue.
             		packagesToInstall = packagesToInstall.substring(index + 1, packagesToInstall.length());
             	} else {
             		packagesToInstall = "";
             	}
             	// The shortened queue is committed before the launch, so a repeated broadcast for
             	// the same package takes the following entry instead of reopening this one.
             	SharedPreferences.Editor editor = preferences.edit();
             	editor.putString(context.getString(R.string.packages_to_install), packagesToInstall);
     			editor.commit(); 
             	
             	Intent displaySetupIntent = new Intent(context, DisplaySetupActivity.class);
             	displaySetupIntent.putExtra("nextPackageName", nextPackageName);
             	// NEW_TASK is needed because a receiver's context is not an activity.
             	displaySetupIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_CLEAR_TOP);
             	context.startActivity(displaySetupIntent);
             } else {
             	// The flag is reset before launching, so each time it is set the restart screen
             	// opens once.
             	boolean restartAfterFontSizeChange = preferences.getBoolean("restartAfterFontSizeChange", false);
             	if (restartAfterFontSizeChange) {
             		SharedPreferences.Editor editor = preferences.edit();
             		editor.putBoolean("restartAfterFontSizeChange", false);
             		editor.commit();
             		
             		Intent displaySetupIntent = new Intent(context, DisplaySetupActivity.class);
             		displaySetupIntent.putExtra("restartAfterFontSizeChange", true);
             		displaySetupIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                 context.startActivity(displaySetupIntent);	
             	}
             }
     		}
      }
	}
}

package com.zaltatra.alpha;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app in its host: the manifest's MAIN/LAUNCHER activity, with the server setting at
 * -Dserver (the relay stand-in), then follows the screens it opens, prints the texts of the top
 * window and saves its PNG at -Dpng. Run: mvn test -Dtest=Launcher -Dserver=URL [-Dpng=FILE]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

	@Test
	public void launch() throws Exception {
		AppHost.pointAt(System.getProperty("server", "http://127.0.0.1:8080/main/"));
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(AppHost.app().getPackageName());
		ResolveInfo launcher = AppHost.app().getPackageManager().queryIntentActivities(main, 0).get(0);
		Activity screen = AppHost.start(main.setClassName(AppHost.app(), launcher.activityInfo.name));
		for (Activity next = AppHost.next(screen); next != null; next = AppHost.next(screen)) {
			screen = next;
		}
		Dialog dialog = ShadowDialog.getLatestDialog();
		View window = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView()
				: screen.getWindow().getDecorView();
		System.out.println("Screen: " + screen.getClass().getName() + "\n" + AppHost.texts(window));
		AppHost.png(window, System.getProperty("png", "target/screen.png"));
	}
}

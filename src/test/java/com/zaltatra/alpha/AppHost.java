package com.zaltatra.alpha;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zaltatra.relay.Relay;

import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs the app's parts as its host would: the relay stand-in in-process, activities started from
 * the intents the app sends, services handling their intents.
 */
public class AppHost {

	private static Relay relay;

	/** Starts the relay once per test run and points the app's server setting at it. */
	public static Relay relay() throws Exception {
		if (relay == null) {
			relay = new Relay(0);
		}
		pointAt(relay.getUrl());
		return relay;
	}

	public static void pointAt(String serverUrl) {
		app().getSharedPreferences("prefernces_file", Context.MODE_PRIVATE).edit()
				.putString("serverUrl", serverUrl).commit();
	}

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Starts, resumes and shows the activity the intent names. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T start(Intent intent) throws Exception {
		Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
		T activity = Robolectric.buildActivity(type, intent).setup().get();
		idle();
		return activity;
	}

	/** Starts the activity that the given one started last, or null. */
	public static <T extends Activity> T next(Activity from) throws Exception {
		Intent intent = shadowOf(from).getNextStartedActivity();
		return intent == null ? null : AppHost.<T>start(intent);
	}

	/** Handles every service intent started so far, as the service's worker thread would. */
	public static void runServices() throws Exception {
		Intent intent;
		while ((intent = shadowOf(app()).getNextStartedService()) != null) {
			Class<? extends IntentService> type = Class.forName(intent.getComponent().getClassName()).asSubclass(IntentService.class);
			IntentService service = Robolectric.buildService(type, intent).create().get();
			Method onHandleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
			onHandleIntent.setAccessible(true);
			onHandleIntent.invoke(service, intent);
			idle();
		}
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static void idleFor(int seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(seconds, TimeUnit.SECONDS);
	}

	/** The texts a window shows, one a line. */
	public static String texts(View view) {
		StringBuilder texts = new StringBuilder();
		if (view.getVisibility() == View.VISIBLE) {
			if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
				texts.append(((TextView) view).getText()).append('\n');
			}
			if (view instanceof ViewGroup) {
				ViewGroup group = (ViewGroup) view;
				for (int i = 0; i < group.getChildCount(); i++) {
					texts.append(texts(group.getChildAt(i)));
				}
			}
		}
		return texts.toString();
	}

	/** Saves a PNG of the window; needs native graphics. */
	public static void png(View root, String path) throws Exception {
		int width = root.getWidth() > 0 ? root.getWidth() : 480;
		int height = root.getHeight() > 0 ? root.getHeight() : 800;
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(path)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}

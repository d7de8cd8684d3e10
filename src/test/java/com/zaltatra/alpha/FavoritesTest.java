/*
 * Checks the favourites feature from two entry points, with two fake installed apps saved in the
 * app's favourites preference. setUp registers each app as a launcher activity with a solid-colour
 * icon and joins their encodings into one preference string. The widget test builds the widget
 * through the shadow AppWidgetManager and checks which of the six buttons show and what tapping
 * them launches. The shortcut test creates the launcher shortcut, resolves its intent to the
 * favourites screen and taps a favourite there.
 */
package com.zaltatra.alpha;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RemoteViews;

import com.zaltatra.alpha.local.FavoritesActivity;
import com.zaltatra.alpha.settings.ApplicationInformation;
import com.zaltatra.alpha.view.CreateFavoritesShortcutActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** The favourites home-screen widget, the launcher shortcut and the favourites screen. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FavoritesTest.WidgetHost.class)
public class FavoritesTest {

	/** A home screen updates every widget of a provider, as Robolectric's does not. */
	@Implements(AppWidgetManager.class)
	public static class WidgetHost extends ShadowAppWidgetManager {
		@Implementation
		protected void updateAppWidget(ComponentName provider, RemoteViews views) {
			// Passes the update to the per-id overload with every id of the provider, so a widget
			// made by createWidget shows the views the provider pushes by ComponentName.
			updateAppWidget(getAppWidgetIds(provider), views);
		}
	}

	/**
	 * Button ids in reading order: top, centre and bottom rows, left before right. The test's
	 * visibility array follows this order.
	 */
	private static final int[] SLOTS = { R.id.ib_top_left, R.id.ib_top_right, R.id.ib_center_left,
			R.id.ib_center_right, R.id.ib_bottom_left, R.id.ib_bottom_right };

	/** Two installed apps saved as favourites, as "Set up my phone" saves them. */
	@Before
	public void setUp() throws Exception {
		// Encodings are appended with no separator. Their order, maps then notes, decides which
		// slot each favourite takes.
		String favorites = "";
		for (String app : new String[] { "maps", "notes" }) {
			ComponentName main = new ComponentName("com.example." + app, "com.example." + app + ".Main");
			shadowOf(AppHost.app().getPackageManager()).addActivityIfNotPresent(main);
			IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
			filter.addCategory(Intent.CATEGORY_LAUNCHER);
			// A MAIN/LAUNCHER filter makes a launch intent for the package resolve to its Main
			// activity.
			shadowOf(AppHost.app().getPackageManager()).addIntentFilterForActivity(main, filter);
			Bitmap icon = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
			// Different colours keep the two icons apart in the drawn widget.
			icon.eraseColor(app.equals("maps") ? Color.GREEN : Color.YELLOW);
			shadowOf(AppHost.app().getPackageManager()).setApplicationIcon(main.getPackageName(), new BitmapDrawable(AppHost.app().getResources(), icon));
			favorites += new ApplicationInformation(app, main.getPackageName(), null).encode();
		}
		AppHost.app().getSharedPreferences("prefernces_file", 0).edit().putString("favorites", favorites).commit();
	}

	@Test
	public void widgetShowsTheFavoritesThenTheSettingsSlot() throws Exception {
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(AppHost.app()));
		View widget = widgets.getViewFor(widgets.createWidget(FavoritesWidgetProvider.class, R.layout.favorites));
		// The two favourites fill the first two slots, the third holds the settings entry and the
		// last three are hidden. The clicks below confirm the second and third slots.
		int[] visibility = { View.VISIBLE, View.VISIBLE, View.VISIBLE, View.INVISIBLE, View.INVISIBLE, View.INVISIBLE };
		for (int i = 0; i < SLOTS.length; i++) {
			assertEquals(visibility[i], widget.findViewById(SLOTS[i]).getVisibility());
		}
		widget.findViewById(R.id.ib_top_right).performClick();
		assertEquals("com.example.notes", shadowOf(AppHost.app()).getNextStartedActivity().getComponent().getPackageName());
		widget.findViewById(R.id.ib_center_left).performClick();
		assertEquals("com.zaltatra.alpha.action.LOCAL_SETTINGS", shadowOf(AppHost.app()).getNextStartedActivity().getAction());
	}

	@Test
	public void shortcutOpensTheFavoritesAndLaunchesTheOneTapped() throws Exception {
		Activity create = Robolectric.buildActivity(CreateFavoritesShortcutActivity.class).setup().get();
		assertTrue(create.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(create).getResultCode());
		Intent result = shadowOf(create).getResultIntent();
		assertEquals(AppHost.app().getString(R.string.favorites), result.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
		assertNotNull(result.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE));

		// The launcher starts the shortcut's intent, which only the favourites screen handles.
		Intent shortcut = result.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		// The shortcut holds only an action, so the package manager resolves it and the resolved
		// class is set explicitly, because AppHost.start needs a component.
		shortcut.setClassName(AppHost.app(), AppHost.app().getPackageManager().resolveActivity(shortcut, 0).activityInfo.name);
		FavoritesActivity favorites = AppHost.start(shortcut);
		// With two favourites, centre right is hidden while centre left shows an icon, the
		// settings slot seen in the widget test.
		assertEquals(View.INVISIBLE, favorites.findViewById(R.id.ib_center_right).getVisibility());
		assertNotNull(((ImageButton) favorites.findViewById(R.id.ib_center_left)).getDrawable());
		favorites.findViewById(R.id.ib_top_left).performClick();
		assertEquals("com.example.maps", shadowOf(favorites).getNextStartedActivity().getComponent().getPackageName());
		// Launching a favourite also closes the favourites screen.
		assertTrue(favorites.isFinishing());
	}
}

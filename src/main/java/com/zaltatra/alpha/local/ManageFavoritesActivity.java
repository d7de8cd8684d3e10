package com.zaltatra.alpha.local;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ListView;

import com.zaltatra.alpha.FavoritesWidgetProvider;
import com.zaltatra.alpha.R;
import com.zaltatra.alpha.settings.ApplicationInformation;
import com.zaltatra.alpha.setup.AbstractManageFavoritesActivity;
import com.zaltatra.alpha.util.ApplicationUtils;

/**
 * Favourites among this phone's apps, saved in the pref "favorites" (each app's encoding, in the
 * order chosen) and shown on the widget.
 */
public class ManageFavoritesActivity extends AbstractManageFavoritesActivity {

	@Override
	protected void loadFavorites() {
		installedApps = ApplicationUtils.getLocalInfo(this);
		favorites = ApplicationInformation.decode(getMyPrefernces().getString("favorites", ""));
	}

	@Override
	protected void prepareListView() {
		// getLocalInfo has already loaded every name and icon.
	}

	@Override
	protected String getActivityTitle() {
		return getString(R.string.favorites_title);
	}

	@Override
	protected void initAdapter() {
		mAdapter = new AbstractFavoritesListAdaper() {
			private static final long serialVersionUID = 1L;

			@Override
			protected Drawable getIcon(ApplicationInformation appInfo) {
				return appInfo.getIcon();
			}
		};
	}

	/**
	 * Every tap saves the favourites and refreshes the widget.
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		StringBuilder favoritesString = new StringBuilder();
		for (ApplicationInformation favorite : favorites) {
			favoritesString.append(favorite.encode());
		}
		getMyPrefernces().edit().putString("favorites", favoritesString.toString()).commit();
		FavoritesWidgetProvider.pushWidgetUpdate(this);
	}
}

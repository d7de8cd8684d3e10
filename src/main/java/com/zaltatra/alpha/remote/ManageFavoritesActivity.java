package com.zaltatra.alpha.remote;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ListView;

import com.zaltatra.alpha.R;
import com.zaltatra.alpha.settings.ApplicationInformation;
import com.zaltatra.alpha.setup.AbstractManageFavoritesActivity;

import java.util.ArrayList;

/**
 * Picks the target's favourites among the apps its Info reports; the ticks go straight into the
 * pending setup's favourites.
 */
public class ManageFavoritesActivity extends AbstractManageFavoritesActivity {

    @Override
    protected void loadFavorites() {
        favorites = getSetup().getFavorites();
        // A copy, since the adapter sorts it in place.
        installedApps = new ArrayList<ApplicationInformation>(getRemoteSystemInformation().getAppInfoList());
    }

    @Override
    protected void prepareListView() {
        // The remote Info already carries an icon for every app.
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

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        setResult(RESULT_OK);
    }
}

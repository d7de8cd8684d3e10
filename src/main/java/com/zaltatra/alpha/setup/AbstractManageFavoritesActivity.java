/*
 * Lets the user choose up to six favorite apps from a list of installed apps. onCreate calls
 * loadFavorites and then initAdapter, and the adapter constructor immediately sorts installedApps
 * by membership in favorites. prepareListView then runs off the main thread, and its completion
 * triggers notifyDataSetChanged, which re-sorts so that favorites lead. The adapter and the click
 * handler both read installedApps and favorites straight from the activity, so all three share the
 * same two lists. A row click toggles the tapped app in favorites and swaps its check mark.
 */
package com.zaltatra.alpha.setup;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.zaltatra.alpha.AbstractListActivity;
import com.zaltatra.alpha.R;
import com.zaltatra.alpha.settings.ApplicationInformation;

import java.io.Serializable;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public abstract class AbstractManageFavoritesActivity extends AbstractListActivity {

	/**
	 * Checked in onListItemClick: once six favorites are held, a seventh addition shows a toast
	 * and changes nothing.
	 */
	private static final int MAX_NUM_FAVORITES = 6;
	
	/**
	 * Created by the subclass in initAdapter and passed to setListAdapter in onCreate, so it must
	 * be non-null after that call.
	 */
	protected AbstractFavoritesListAdaper mAdapter;
	/**
	 * Backing list of the adapter, sorted in place by it; click positions index into it directly,
	 * so it must stay in the order the adapter displays.
	 */
	protected List<ApplicationInformation> installedApps;
	/**
	 * Membership is tested with contains and remove, so matching follows ApplicationInformation
	 * equality.
	 */
	protected List<ApplicationInformation> favorites;
	
	/**
	 * Looked up only when favorites is empty at creation, which is also the only case where the
	 * panel is made visible.
	 */
	private View instructionsView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.manage_favorites);
		setTitle(getActivityTitle());
		
		// Order matters: the adapter constructor sorts installedApps by favorite membership, so
		// both lists must exist before initAdapter creates it.
		loadFavorites();
		initAdapter();
		setListAdapter(mAdapter);
		
		// A null favorites list skips this block; only an empty list shows the instructions.
		if (favorites != null && favorites.size() == 0) {
			instructionsView = findViewById(R.id.instructions);
			instructionsView.setVisibility(View.VISIBLE);
		}
		
		// prepareListView runs on a background thread, while the adapter refresh and re-sort run
		// in onPostExecute on the main thread.
		AsyncTask<String, String, String> task = new AsyncTask<String, String, String>() {

			@Override
			protected String doInBackground(String... params) {
				prepareListView();
				return null;
			}

			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				mAdapter.notifyDataSetChanged();
			}
		};
		
		task.execute("");
	}

	protected abstract void loadFavorites();
	
	protected abstract void prepareListView();
	
	protected abstract String getActivityTitle();
	
	protected abstract void initAdapter();
	
	/**
	 * Takes a View parameter so it can serve as a view click handler.
	 */
	public void hideInstructions(View v) {
		instructionsView.setVisibility(View.GONE);
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		final CheckedTextView cView = (CheckedTextView) v.findViewById(R.id.checked_text_view);
		final ApplicationInformation appInfo = installedApps.get(position);
		
		// Toggle: an app already in favorites is removed, otherwise it is added only while fewer
		// than MAX_NUM_FAVORITES are held. For example, with 6 held the toast appears. No re-sort
		// happens here, so rows keep their positions until the next notifyDataSetChanged.
		if (favorites.contains(appInfo)) {
			logDebug("Removing  " + appInfo.getPackageName() + " from favorites");
			favorites.remove(appInfo);
			cView.setSelected(true);
			cView.setCheckMarkDrawable(R.drawable.btn_check_off_holo_light);
		} else if (favorites.size() < MAX_NUM_FAVORITES) {
			logDebug("Adding " + appInfo.getPackageName() + " to favorites");
			// A new ApplicationInformation constructed from the tapped entry is stored, not the
			// entry itself.
			favorites.add(new ApplicationInformation(installedApps.get(position)));
			cView.setSelected(false);
			cView.setCheckMarkDrawable(R.drawable.btn_check_on_holo_light);
		} else {
			Toast.makeText(getApplicationContext(), R.string.max_num_favorites_message, Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * An adapter over installedApps that is also its own comparator for ordering that list;
	 * subclasses supply only getIcon.
	 */
	public abstract class AbstractFavoritesListAdaper extends ArrayAdapter<ApplicationInformation>
			implements Comparator<ApplicationInformation>, Serializable {

		private static final long serialVersionUID = 5271130501904396126L;

		public AbstractFavoritesListAdaper() {
			// installedApps itself is the backing list, so sort() reorders the same list that the
			// activity indexes on click.
			super(AbstractManageFavoritesActivity.this, R.layout.checked_menu_item, installedApps);
			sort();
		}
		
		@Override
		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();
			// Every refresh also reorders installedApps so that favorites come first.
			sort();
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A fresh row is inflated on each call; convertView is not reused.
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View rowView = inflater.inflate(R.layout.checked_menu_item, parent, false);
			
			ApplicationInformation appInfo = getItem(position);
			
			CheckedTextView checkedTextView = (CheckedTextView) rowView.findViewById(R.id.checked_text_view);
			checkedTextView.setText(appInfo.getApplicationName());
			
			// The check mark is derived from current membership, so rebuilt rows agree with
			// favorites.
			if (favorites.contains(appInfo)) { 
				checkedTextView.setCheckMarkDrawable(R.drawable.btn_check_on_holo_light);
			} else {
				checkedTextView.setCheckMarkDrawable(R.drawable.btn_check_off_holo_light);
			}
			
			ImageView imageView = (ImageView) rowView.findViewById(R.id.image_view);
			
			Drawable imageDrawable = getIcon(appInfo);
			// Falls back to the launcher icon when getIcon returns null.
			if (imageDrawable != null) {
				imageView.setImageDrawable(imageDrawable);
			} else {
				imageView.setImageResource(R.drawable.ic_launcher);
			}
			
			return rowView;
		}
		
		protected abstract Drawable getIcon(ApplicationInformation appInfo);
		
		@Override
		public int getCount() {
			// Reads installedApps directly rather than ArrayAdapter's own storage.
			return installedApps.size();
		}

		@Override
		public ApplicationInformation getItem(int position) {
			return installedApps.get(position);
		}

		@Override
		public int compare(ApplicationInformation lhs, ApplicationInformation rhs) {
			// Returns -1 when only lhs is a favorite, 1 when only rhs is, and 0 otherwise.
			// Collections.sort is stable, so with B as the only favorite, [A, B, C] becomes [B, A,
			// C], and each group keeps its previous order.
			int order = 0;

			if (favorites.contains(lhs)) {
				if (!favorites.contains(rhs)) {
					order = -1;
				}
			} else if (favorites.contains(rhs)) {
				order = 1;
			}
			
			return order;
		}
		
		private void sort() {
			Collections.sort(installedApps, this);
		}
	}
}

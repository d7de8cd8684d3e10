/*
 * Gives screens built on AbstractActivity the list handling of ListActivity, finding the list by
 * android.R.id.list in the current layout.
 */
package com.zaltatra.alpha;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.zaltatra.alpha.settings.Info;
import com.zaltatra.alpha.settings.Setup;

/**
 * AbstractActivity with ListActivity's members, for the screens whose layout holds
 * {@code @android:id/list}.
 */
public abstract class AbstractListActivity extends AbstractActivity {

	public ListView getListView() {
		// This is null until a layout holding the list is set, so setContentView must come before
		// setListAdapter.
		return (ListView) findViewById(android.R.id.list);
	}

	public void setListAdapter(ListAdapter adapter) {
		ListView listView = getListView();
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Clicks are routed to onListItemClick, which does nothing unless a subclass
				// overrides it.
				onListItemClick((ListView) parent, view, position, id);
			}
		});
	}

	protected void onListItemClick(ListView l, View v, int position, long id) {
	}

	public Info getRemoteSystemInformation() {
		return getRemoteInfo();
	}

	public void setSetup(Setup setup) {
		((ZikkApplication) getApplicationContext()).setSetup(setup);
	}
}

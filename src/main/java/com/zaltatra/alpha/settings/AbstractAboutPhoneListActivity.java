/*
 * Shows an AboutPhone snapshot as a list of subtitle, text and app rows. The snapshot arrives as a
 * serializable intent extra, is turned into rows once by getListItems, and is saved into the
 * instance state bundle for later restores. Subclasses provide the ApplicationInformation list
 * that gives app rows a name and icon.
 */
package com.zaltatra.alpha.settings;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zaltatra.alpha.AbstractListActivity;
import com.zaltatra.alpha.R;
import com.zaltatra.alpha.settings.AboutPhone.ListItem;

import java.util.List;

public abstract class AbstractAboutPhoneListActivity extends AbstractListActivity {

    public static final String ABOUT_PHONE = "aboutPhone";
    public static final String APP_INFO_LIST = "appInfoList";

    /**
     * Consulted when an APP row is drawn, matching on package name.
     */
    protected abstract List<ApplicationInformation> getAppInfoList();

    private AboutPhone aboutPhone;

    private List<ApplicationInformation> appInfoList;

    protected List<ListItem> listItems;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.list_activity_layout);
	// Rows are built only once per instance; the extra under ABOUT_PHONE must hold an AboutPhone.
	if (listItems == null) {
	    aboutPhone = (AboutPhone) getIntent().getSerializableExtra(ABOUT_PHONE);
	    listItems = aboutPhone.getListItems(this);
	}
	if (appInfoList == null)
	    appInfoList = getAppInfoList();
	setListAdapter(new AboutPhoneListAdapter());
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
	super.onRestoreInstanceState(state);
	if (listItems == null) {
	    aboutPhone = (AboutPhone) state.getSerializable(ABOUT_PHONE);
	    listItems = aboutPhone.getListItems(this);
	}
	if (appInfoList == null)
	    appInfoList = getAppInfoList();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
	super.onSaveInstanceState(outState);
	outState.putSerializable(ABOUT_PHONE, aboutPhone);
    }

    private class AboutPhoneListAdapter extends ArrayAdapter<ListItem> {

	public AboutPhoneListAdapter() {
	    // Backed by the activity's listItems, so the rows must exist before this adapter is
	    // created, which onCreate ensures.
	    super(AbstractAboutPhoneListActivity.this, R.layout.about_phone_item, listItems);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
	    final ListItem item = getItem(position);
	    // A new row is inflated on every call, whatever the row type.
	    LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    View rowView = null;
	    switch (item.type) {
	    case SUBTITLE:
		rowView = inflater.inflate(R.layout.about_phone_subtitle, parent, false);
		TextView subtitleText = (TextView) rowView.findViewById(R.id.subtitle);
		subtitleText.setText(item.params[0]);
		break;
	    case ITEM:
		rowView = inflater.inflate(R.layout.about_phone_item, parent, false);
		TextView itemText = (TextView) rowView.findViewById(R.id.item);
		itemText.setText(item.params[0]);
		break;
	    case APP:
		rowView = inflater.inflate(R.layout.app_list_item, parent, false);
		// An app not found in appInfoList keeps the inflated row with no icon or text set.
		for (ApplicationInformation appInfo : appInfoList) {
		    if (appInfo.getPackageName().equals(item.params[0])) {
			ImageView imageView = (ImageView) rowView.findViewById(R.id.image_view);
			imageView.setImageDrawable(appInfo.getIcon());
			TextView textView = (TextView) rowView.findViewById(R.id.text_view);
			textView.setText(getString(R.string.about_phone_item_app_data_usage,
				appInfo.getApplicationName(), item.params[1]));
			break;
		    }
		}
		break;
	    default:
		break;
	    }
	    return rowView;
	}

	@Override
	public int getCount() {
	    return listItems.size();
	}

	@Override
	public ListItem getItem(int position) {
	    return listItems.get(position);
	}

    }

}

/*
 * Shows the apps returned by ApplicationUtils.getLocalInfo as icon-and-name rows and hands the
 * tapped one back to the calling activity as an encoded result. onCreate loads the list into the
 * infoList field. The inner adapter reads that field directly for its count, items and rows, so
 * the activity and the adapter share it. A click encodes the chosen entry, sets RESULT_OK and
 * finishes, while onActivityResult reloads the field and redraws the rows.
 */
package com.zaltatra.alpha.remote;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zaltatra.alpha.AbstractListActivity;
import com.zaltatra.alpha.R;
import com.zaltatra.alpha.settings.ApplicationInformation;
import com.zaltatra.alpha.util.ApplicationUtils;

import java.util.List;

public class QuickDownloadAppsListActivity extends AbstractListActivity {

    private List<ApplicationInformation> infoList;
    private QuickDownloadAppListAdapter mAdapter;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.list_activity_layout);

        infoList = ApplicationUtils.getLocalInfo(this);
        mAdapter = new QuickDownloadAppListAdapter();
        setListAdapter(mAdapter);
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // The position indexes infoList directly because the adapter's rows are drawn from the
        // same list in the same order.
        ApplicationInformation app = infoList.get(position);
        Intent returnIntent = new Intent();
        // The extra's value is the fixed prefix "01" joined to the entry's own encode() output.
        returnIntent.putExtra("encodedQuickAction", "01" + app.encode());
        setResult(RESULT_OK, returnIntent);

        finish();
    }

    /**
     * Both request and result codes are ignored, so any returning activity triggers a reload;
     * replacing the field is enough because the adapter's overrides read infoList rather than the
     * list given to super.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        infoList = ApplicationUtils.getLocalInfo(this);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * List adapter for displaying application information.
     *
     */
    private class QuickDownloadAppListAdapter extends ArrayAdapter<ApplicationInformation> {

        public QuickDownloadAppListAdapter() {
            super(QuickDownloadAppsListActivity.this, R.layout.app_list_item, infoList);
        }

        /**
         * A fresh row is inflated on every call and filled from infoList at the same position.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View rowView = inflater.inflate(R.layout.app_list_item, parent, false);

            ApplicationInformation appInfo = infoList.get(position);

            ImageView imageView = (ImageView) rowView.findViewById(R.id.image_view);
            imageView.setImageDrawable(appInfo.getIcon());

            TextView textView = (TextView) rowView.findViewById(R.id.text_view);
            textView.setText(appInfo.getApplicationName());

            return rowView;
        }

        @Override
        public int getCount() {
            // The count follows the current field, so a reloaded list with a different size is
            // shown in full.
            return infoList.size();
        }

        @Override
        public ApplicationInformation getItem(int position) {
            return infoList.get(position);
        }

    }

}

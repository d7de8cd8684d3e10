/*
 * Lets the user mark apps from the remote device's app list for uninstalling and keeps the marked
 * list in Setup. onCreate copies the Setup's pending list into appsToUninstall and the remote app
 * list into infoList. It then builds the adapter from the app names in the same order, so a row
 * position indexes infoList directly. Each tap toggles the tapped app in appsToUninstall and
 * writes the list back to Setup; this app's own package is refused with a toast instead. The
 * adapter draws each row's check mark from appsToUninstall.
 */
package com.zaltatra.alpha.remote;

import android.content.Context;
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
import com.zaltatra.alpha.settings.Setup;

import java.util.List;

/**
 * An activity for uninstalling apps.
 */
public class UninstallAppsActivity extends AbstractListActivity {

    private List<ApplicationInformation> appsToUninstall;
    private List<ApplicationInformation> infoList;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list_activity_layout);

        // This is the list edited by taps; it starts as whatever Setup already holds as pending.
        appsToUninstall = getSetup().getAppsToUninstallList();

        infoList = getRemoteSystemInformation().getAppInfoList();

        // The adapter keeps this names array. The row count therefore stays fixed to the list
        // loaded here, even if infoList is later replaced through setInfoList.
        final String[] applicationNames = new String[infoList.size()];

        for (int i = 0; i < applicationNames.length; i++) {
            applicationNames[i] = infoList.get(i).getApplicationName();
        }

        setListAdapter(new PackagesToUninstallListAdapter(applicationNames));
    }

    /**
     * This replaces the list read by clicks and row drawing, but the names shown stay those
     * captured in onCreate.
     */
    public void setInfoList(List<ApplicationInformation> infoList) {
        this.infoList = infoList;
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // The check mark view inside the tapped row, updated below to match the new state.
        CheckedTextView cView = (CheckedTextView) v.findViewById(R.id.checked_text_view);

        ApplicationInformation appInfo = infoList.get(position);

        Setup setup = getSetup();
        List<ApplicationInformation> appList = setup.getAppsToUninstallList();

        String packageName = appInfo.getPackageName();

        // Membership is tested on the list just read from Setup, while the edit is made on
        // appsToUninstall. The edited list is written back to Setup at the end of every tap.
        // List.contains relies on ApplicationInformation.equals.
        if (appList.contains(appInfo)) {
            logDebug("Removing  " + packageName + " from appsToUninstall");
            // List.remove(Object) drops the first entry equal to the tapped app.
            appsToUninstall.remove(infoList.get(position));
            cView.setSelected(true);
           cView.setCheckMarkDrawable(R.drawable.btn_check_off_holo_light);
        } else {
            // This app itself may not be uninstalled
            if (!"com.zaltatra.alpha".equals(packageName)) {
                logDebug("Adding " + packageName + " to appsToUninstall");
                appsToUninstall.add(infoList.get(position));
                cView.setSelected(false);
                cView.setCheckMarkDrawable(R.drawable.btn_check_on_holo_light);
            } else {
                Toast.makeText(getApplicationContext(), R.string.cannot_remove_zikk, Toast.LENGTH_LONG).show();
            }
        }

        // This runs on every branch, including the refused one, so Setup is left holding the
        // current appsToUninstall after each tap.
        setup.setAppsToUninstallList(appsToUninstall);
    }

    /**
     * List adapter for displaying application information.
     * 
     */
    private class PackagesToUninstallListAdapter extends ArrayAdapter<String> {

        public PackagesToUninstallListAdapter(String[] items) {
            super(UninstallAppsActivity.this, R.layout.checked_menu_item, items);
        }

        /**
         * The row text comes from the names array and the icon and check state from infoList at
         * the same position. This relies on the two having been built in the same order.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            View rowView = inflater.inflate(R.layout.checked_menu_item, parent, false);

            CheckedTextView checkedTextView = (CheckedTextView) rowView.findViewById(R.id.checked_text_view);
            checkedTextView.setText(getItem(position));

            ApplicationInformation appInfo = infoList.get(position);

            // The check drawable is chosen on every draw, so rows scrolled back into view reflect
            // the latest toggles.
            if (appsToUninstall.contains(appInfo)) {
               checkedTextView.setCheckMarkDrawable(R.drawable.btn_check_on_holo_light);
            } else {
               checkedTextView.setCheckMarkDrawable(R.drawable.btn_check_off_holo_light);

            }

            ImageView imageView = (ImageView) rowView.findViewById(R.id.image_view);
            imageView.setImageDrawable(appInfo.getIcon());

            return rowView;
        }

    }

}

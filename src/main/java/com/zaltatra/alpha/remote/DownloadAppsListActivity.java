/*
 * onCreate registers mResponseReceiver for SenderService's MESSAGE_SENT broadcast, starts
 * SenderService with FEATURED_APPS_REQUEST and shows a cancelable progress dialog. A reply
 * carrying FEATURED_APPS_DATA makes the receiver unregister itself and close the dialog. On HTTP
 * OK it decodes the apps into featuredApps and sets the adapter; otherwise it shows a closing
 * error. Each tap toggles one app in getSetup().getAppsToInstallList() and redraws only that row's
 * check mark.
 */
package com.zaltatra.alpha.remote;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.ListView;

import com.zaltatra.alpha.AbstractListActivity;
import com.zaltatra.alpha.R;
import com.zaltatra.alpha.SenderService;
import com.zaltatra.alpha.settings.ApplicationInformation;

import org.springframework.http.HttpStatus;

import java.util.List;

/**
 * Asks the server for its featured apps and lets the admin tick the ones the target should
 * install; the ticks go straight into the pending setup's apps to install.
 */
public class DownloadAppsListActivity extends AbstractListActivity {

    /**
     * Null until the reply arrives, and the list has no adapter before then.
     */
    private List<ApplicationInformation> featuredApps;

    /**
     * Field-held so that onDestroy can unregister the same instance.
     */
    private final BroadcastReceiver mResponseReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String data = intent.getStringExtra(SenderService.FEATURED_APPS_DATA);
            if (data == null) {
                return; // another sender's reply
            }
            // Unregistered at the first matching reply, so later broadcasts are not received. The
            // second unregister in onDestroy then throws and is swallowed.
            unregisterReceiver(this);
            cancelProgressDialog();
            // HttpStatus is an enum, so == matches the OK constant.
            if (intent.getSerializableExtra(SenderService.STATUS) == HttpStatus.OK) {
                featuredApps = ApplicationInformation.decode(data);
                setListAdapter(new FeaturedAppsListAdapter());
            } else {
                showClosingMessage(getString(R.string.default_error_message), null);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list_activity_layout);
        setTitle(R.string.download_apps_title);

        // Registered before startService, so a fast reply is not missed.
        IntentFilter filter = new IntentFilter(SenderService.MESSAGE_SENT);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        registerReceiver(mResponseReceiver, filter);
        startService(new Intent(this, SenderService.class).setAction(SenderService.FEATURED_APPS_REQUEST));
        // The dialog can be cancelled by the user, but the receiver stays registered.
        showProgressDialog(ProgressDialog.show(this, null, getString(R.string.please_wait), true, true));
    }

    @Override
    protected void onDestroy() {
        // unregisterReceiver throws when the receiver has already unregistered itself; any
        // exception here is ignored.
        try {
            unregisterReceiver(mResponseReceiver);
        } catch (Exception ignored) {
        }
        super.onDestroy();
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        ApplicationInformation appInfo = featuredApps.get(position);
        List<ApplicationInformation> appsToInstall = getSetup().getAppsToInstallList();
        // remove returns false when the app is absent, so one call toggles: an unticked app is
        // added, a ticked one removed. Matching goes through ApplicationInformation.equals.
        if (!appsToInstall.remove(appInfo)) {
            appsToInstall.add(appInfo);
        }
        ((CheckedTextView) v.findViewById(R.id.checked_text_view)).setCheckMarkDrawable(appsToInstall
                .contains(appInfo) ? R.drawable.btn_check_on_holo_light : R.drawable.btn_check_off_holo_light);
        // Set on any tap, even one that undoes an earlier tick.
        setResult(RESULT_OK);
    }

    private class FeaturedAppsListAdapter extends ArrayAdapter<ApplicationInformation> {

        public FeaturedAppsListAdapter() {
            // Backed by featuredApps itself, so position in onListItemClick indexes that list.
            super(DownloadAppsListActivity.this, R.layout.checked_menu_item, featuredApps);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View rowView = inflater.inflate(R.layout.checked_menu_item, parent, false);
            ApplicationInformation appInfo = getItem(position);
            CheckedTextView checkedTextView = (CheckedTextView) rowView.findViewById(R.id.checked_text_view);
            checkedTextView.setText(appInfo.getApplicationName());
            // The tick is read from the setup on each draw, so recreated rows show the current
            // state.
            checkedTextView.setCheckMarkDrawable(getSetup().getAppsToInstallList().contains(appInfo)
                    ? R.drawable.btn_check_on_holo_light : R.drawable.btn_check_off_holo_light);
            ((ImageView) rowView.findViewById(R.id.image_view)).setImageResource(R.drawable.download);
            return rowView;
        }
    }
}

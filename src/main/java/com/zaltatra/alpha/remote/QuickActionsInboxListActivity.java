/*
 * Each onResume reads every stored quick action and every contact from their database helpers,
 * picks a sender name for each action and turns its data into a row through describe. quickActions
 * and senderNames stay index-aligned with the rows, so onListItemClick uses the position for both.
 * Action data is a two-character code, looked up in MessageUtils.QUICK_ACTIONS_MAP, followed by
 * the encoded payload.
 */
package com.zaltatra.alpha.remote;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.zaltatra.alpha.AbstractListActivity;
import com.zaltatra.alpha.PerformQuickActionActivity;
import com.zaltatra.alpha.R;
import com.zaltatra.alpha.ZikkApplication;
import com.zaltatra.alpha.db.Contact;
import com.zaltatra.alpha.db.ContactsDatabaseHelper;
import com.zaltatra.alpha.db.QuickActionData;
import com.zaltatra.alpha.db.QuickActionsDatabaseHelper;
import com.zaltatra.alpha.msg.SharedFileInfo;
import com.zaltatra.alpha.settings.ApplicationInformation;
import com.zaltatra.alpha.settings.SharedFile;
import com.zaltatra.alpha.util.KeyUtils;
import com.zaltatra.alpha.util.MessageUtils;
import com.zaltatra.alpha.util.MessageUtils.QuickAction;
import com.zaltatra.alpha.util.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The received quick actions still waiting, newest first, each with its sender. A tap opens the
 * action in PerformQuickActionActivity.
 */
public class QuickActionsInboxListActivity extends AbstractListActivity {

    /**
     * Row i of the list; replaced on each onResume.
     */
    private List<QuickActionData> quickActions;
    /**
     * Parallel to quickActions: the name shown for action i, passed on as remoteName.
     */
    private List<String> senderNames;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list_activity_layout);
    }

    /**
     * Reloaded on every return, since an opened action may have been performed or cancelled.
     */
    @Override
    protected void onResume() {
        super.onResume();
        quickActions = new QuickActionsDatabaseHelper(this).getAllQuickActions();
        List<Contact> contacts = new ContactsDatabaseHelper(this).getAllContacts();
        senderNames = new ArrayList<String>();
        List<String> rows = new ArrayList<String>();
        for (QuickActionData quickAction : quickActions) {
            // A sender missing from the recent contacts is shown by display key.
            String name = String.valueOf(KeyUtils.getDisplayKey(quickAction.getSrcId()));
            // No break: if several contacts share the id, the last one's name is used.
            for (Contact contact : contacts) {
                if (contact.getId() == quickAction.getSrcId()) {
                    name = contact.getName();
                }
            }
            senderNames.add(name);
            // The row text uses the same name that senderNames keeps for the click.
            rows.add(describe(quickAction.getData(), name));
        }
        setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rows));
    }

    /**
     * The same text PerformQuickActionActivity shows for the action.
     */
    private String describe(String data, String name) {
        // Requires data to hold at least the two-character code; the rest is the payload.
        String payload = data.substring(2);
        // Every code must be a key of QUICK_ACTIONS_MAP, since switching on a null enum throws
        // NullPointerException.
        switch (MessageUtils.QUICK_ACTIONS_MAP.get(data.substring(0, 2))) {
        case ADD_CONTACTS:
            // Example: a payload decoding to three entries gives the multiple-contacts text with
            // the name and 3.
            int numContacts = StringUtils.decodeList(payload).size();
            return numContacts == 1 ? getString(R.string.qa_msg_add_contacts_single, name)
                    : getString(R.string.qa_msg_add_contacts_multiple, name, numContacts);
        case DOWNLOAD_APPS:
            List<ApplicationInformation> apps = ApplicationInformation.decode(payload);
            return apps.size() == 1 ? getString(R.string.qa_msg_download_single, name, apps.get(0).getApplicationName())
                    : getString(R.string.qa_msg_download_multiple, name, apps.size());
        // Any other action, file sharing included, is read as a shared file's info.
        default:
            return getString(R.string.qa_msg_share_file, name, SharedFileInfo.decode(payload).getName());
        }
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        QuickActionData quickAction = quickActions.get(position);
        String data = quickAction.getData();
        // A file action finds its file, downloaded by PushMessageHandler, through the application.
        if (MessageUtils.QUICK_ACTIONS_MAP.get(data.substring(0, 2)) == QuickAction.SHARE_FILES) {
            // The file is looked up in getFilesDir() under the shared name; title, name and id
            // travel with it.
            SharedFileInfo info = SharedFileInfo.decode(data.substring(2));
            ((ZikkApplication) getApplication()).setSharedFile(new SharedFile(
                    new File(getFilesDir(), info.getName()), info.getTitle(), info.getName(), info.getId()));
        }
        // The encoded action, the sender's name and the action's database row id all go along.
        Intent intent = new Intent(this, PerformQuickActionActivity.class);
        intent.putExtra("encodedQuickAction", data);
        intent.putExtra("remoteName", senderNames.get(position));
        intent.putExtra("quickActionDbId", quickAction.getId());
        startActivity(intent);
    }
}

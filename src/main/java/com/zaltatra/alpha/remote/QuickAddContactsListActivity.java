/*
 * Builds a list of contacts picked one at a time with the system contact picker and returns them
 * to the calling activity as one encoded string. pickContact opens the picker, onActivityResult
 * appends the chosen contact, a tap on a row removes it, and send encodes the list and finishes.
 * contactInfoList and names are kept in step by index: the adapter shows names, while send encodes
 * contactInfoList.
 */
package com.zaltatra.alpha.remote;

import android.content.Intent;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.zaltatra.alpha.AbstractListActivity;
import com.zaltatra.alpha.R;
import com.zaltatra.alpha.settings.ContactInformation;
import com.zaltatra.alpha.util.ContactsUtils;
import com.zaltatra.alpha.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Contacts picked one by one from this phone's address book. Send returns them to the caller as
 * the encoded quick action "00" followed by each contact's encoding with its length.
 */
public class QuickAddContactsListActivity extends AbstractListActivity {

    /**
     * Lets onActivityResult tell the picker's answer apart from any other result this activity
     * receives.
     */
    private static final int PICK_CONTACT_REQUEST_CODE = 1;

    private List<ContactInformation> contactInfoList = new ArrayList<ContactInformation>();
    /**
     * Display names in the same order as contactInfoList. The adapter is built on this list object
     * itself, so a change shows only after notifyDataSetChanged.
     */
    private List<String> names = new ArrayList<String>();
    private ArrayAdapter<String> mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.quick_add_contacts_list);

        mAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names);
        setListAdapter(mAdapter);
    }

    public void pickContact(View v) {
        startActivityForResult(new Intent(Intent.ACTION_PICK, CommonDataKinds.Phone.CONTENT_URI),
                PICK_CONTACT_REQUEST_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled pick, another request code or a missing intent adds nothing.
        if (requestCode == PICK_CONTACT_REQUEST_CODE && resultCode == RESULT_OK && data != null) {
            ContactInformation contactInfo = ContactsUtils.getContactInformation(data, getContentResolver());
            // A contact without a name is dropped, so every row has text and both lists stay the
            // same length.
            if (StringUtils.isNotEmpty(contactInfo.getName())) {
                contactInfoList.add(contactInfo);
                names.add(contactInfo.getName());
                mAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * A tap takes the contact off the list again.
     */
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // Both lists lose the entry at the same position, which keeps them aligned. The position
        // comes from the adapter over names.
        contactInfoList.remove(position);
        names.remove(position);
        mAdapter.notifyDataSetChanged();
    }

    public void send(View v) {
        // With no contacts picked, the result is just "00".
        StringBuilder encodedQuickAction = new StringBuilder("00");
        for (ContactInformation contactInfo : contactInfoList) {
            encodedQuickAction.append(StringUtils.encodeWithLength(contactInfo.encode()));
        }
        Intent returnIntent = new Intent();
        returnIntent.putExtra("encodedQuickAction", encodedQuickAction.toString());
        // The caller finds the string under the extra encodedQuickAction. The result is set before
        // finish so that it is delivered.
        setResult(RESULT_OK, returnIntent);

        finish();
    }
}

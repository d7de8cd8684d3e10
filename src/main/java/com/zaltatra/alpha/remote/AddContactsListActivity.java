/*
 * Shows the pending setup's contacts by name, with an add row last, and edits that list in place.
 * editPosition records which row the dialog or the contact form is for. A tap on a contact sets it
 * and shows the edit/remove alert; the add row resets it to -1 and opens ContactActivity. Every
 * change sets RESULT_OK and rebuilds the adapter through refresh.
 */
package com.zaltatra.alpha.remote;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.zaltatra.alpha.AbstractListActivity;
import com.zaltatra.alpha.R;
import com.zaltatra.alpha.local.ContactActivity;
import com.zaltatra.alpha.settings.ContactInformation;

import java.util.ArrayList;
import java.util.List;

/**
 * The contacts to add to the target's phone, kept in the pending setup. A contact opens edit or
 * remove; the last row opens the contact form for a new one.
 */
public class AddContactsListActivity extends AbstractListActivity {

    /**
     * Lets onActivityResult tell the contact form's reply apart from any other.
     */
    private static final int CONTACT_REQUEST_CODE = 1;

    /** The contact being edited, or -1 for a new one. */
    private int editPosition = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list_activity_layout);
        setTitle(R.string.add_contacts_title);
        refresh();
    }

    private void refresh() {
        List<String> rows = new ArrayList<String>();
        for (ContactInformation contactInfo : getSetup().getContactInfoList()) {
            rows.add(contactInfo.getName());
        }
        // The add row is always last, at index contacts.size(); onListItemClick relies on that.
        rows.add("+ " + getString(R.string.add));
        setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rows));
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        List<ContactInformation> contacts = getSetup().getContactInfoList();
        // Example: with two contacts, positions 0 and 1 open the alert and position 2 adds a new
        // contact.
        if (position < contacts.size()) {
            editPosition = position;
            showAlert(contacts.get(position).getName(), null, getString(R.string.edit), getString(R.string.remove), false);
        } else {
            editPosition = -1;
            startActivityForResult(new Intent(this, ContactActivity.class), CONTACT_REQUEST_CODE);
        }
    }

    /** Edit: the form, filled with the contact. */
    @Override
    public void onPositiveButtonClick(View v) {
        cancelDialog();
        Intent intent = new Intent(this, ContactActivity.class);
        // editPosition stays set, so the returned contact replaces this one instead of being
        // appended.
        intent.putExtra("contactInfo", getSetup().getContactInfoList().get(editPosition));
        startActivityForResult(intent, CONTACT_REQUEST_CODE);
    }

    /** Remove. */
    @Override
    public void onNegativeButtonClick(View v) {
        // remove(int) shifts the later contacts down; refresh rebuilds the rows so positions match
        // the list again.
        getSetup().getContactInfoList().remove(editPosition);
        setResult(RESULT_OK);
        refresh();
        cancelDialog();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled form or a missing result leaves the list unchanged.
        if (requestCode == CONTACT_REQUEST_CODE && resultCode == RESULT_OK && data != null) {
            ContactInformation contactInfo = (ContactInformation) data.getSerializableExtra("contactInfo");
            List<ContactInformation> contacts = getSetup().getContactInfoList();
            // Example: editing row 1 puts the returned contact at index 1; a new contact goes on
            // the end.
            if (editPosition >= 0) {
                contacts.set(editPosition, contactInfo);
            } else {
                contacts.add(contactInfo);
            }
            setResult(RESULT_OK);
            refresh();
        }
    }
}

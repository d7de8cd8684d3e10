package com.zaltatra.alpha.local;

import com.zaltatra.alpha.setup.AbstractContactActivity;

/**
 * The contact form; it returns the contact under "contactInfo". LocalManagementListActivity adds it to the
 * address book, remote.AddContactsListActivity to the pending setup.
 */
public class ContactActivity extends AbstractContactActivity {
}

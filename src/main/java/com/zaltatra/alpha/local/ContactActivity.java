package com.zaltatra.alpha.local;

import com.zaltatra.alpha.setup.AbstractContactActivity;

/**
 * The contact form for this phone. LocalManagementListActivity adds the returned contact to the
 * address book.
 */
public class ContactActivity extends AbstractContactActivity {
}

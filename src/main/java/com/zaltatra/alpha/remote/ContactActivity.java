package com.zaltatra.alpha.remote;

import com.zaltatra.alpha.setup.AbstractContactActivity;

/**
 * The contact form for a contact to add to the target's phone; it returns the contact under
 * "contactInfo".
 */
public class ContactActivity extends AbstractContactActivity {
}

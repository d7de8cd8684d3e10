/*
 * Lets the user enter or edit a contact's name, phone numbers and email addresses and hands the
 * result back to the calling activity. onCreate fills the six fields from a ContactInformation
 * passed as the "contactInfo" extra, if any, and then relabels the add button OK. add, reached
 * from that button or the positive menu item, checks the input and returns a new
 * ContactInformation under the same extra key with RESULT_OK. cancel returns RESULT_CANCELED.
 */
package com.zaltatra.alpha.setup;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.zaltatra.alpha.AbstractActivity;
import com.zaltatra.alpha.R;
import com.zaltatra.alpha.settings.ContactInformation;
import com.zaltatra.alpha.util.StringUtils;

/**
 * 
 * Base activity for adding <code>ContactInformation</code>.
 *
 */
public abstract class AbstractContactActivity extends AbstractActivity {

	private EditText etName;
	private EditText etHomeEmail;
	private EditText etHomePhone;
	private EditText etMobile;
	private EditText etWorkEmail;
	private EditText etWorkPhone;
	private ContactInformation contactInfo;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contact);
		etName = (EditText) findViewById(R.id.et_name);
		etMobile = (EditText) findViewById(R.id.et_mobile_phone);
		etHomePhone = (EditText) findViewById(R.id.et_home_phone);
		etWorkPhone = (EditText) findViewById(R.id.et_work_phone);
		etHomeEmail = (EditText) findViewById(R.id.et_home_email);
		etWorkEmail = (EditText) findViewById(R.id.et_work_email);
		
		// With no extra present the fields start empty and the button keeps its layout text.
		contactInfo = (ContactInformation) getIntent().getSerializableExtra("contactInfo");
		
		if(contactInfo!=null){
			etName.setText(contactInfo.getName());
			etMobile.setText(contactInfo.getMobileNumber());
			etHomePhone.setText(contactInfo.getHomeNumber());
			etWorkPhone.setText(contactInfo.getWorkNumber());
			etHomeEmail.setText(contactInfo.getHomeEmail());
			etWorkEmail.setText(contactInfo.getWorkEmail());
			Button btnAdd = (Button) findViewById(R.id.btn_add);
			btnAdd.setText(getString(R.string.ok));
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.options_menu_positive, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		switch (item.getItemId()) {
		case R.id.option_positive:
			// Passes null because add does not use its view argument.
			add(null);
			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	/**
	 * Sets the result intent for this activity to the added <code>ContactInformation</code>.
	 * 
	 * @param v
	 */
	public void add(View v) {
		String name = etName.getText().toString();

		String homeEmail = etHomeEmail.getText().toString();
		String homePhone = etHomePhone.getText().toString();
		String mobile = etMobile.getText().toString();
		String workEmail = etWorkEmail.getText().toString();
		String workPhone = etWorkPhone.getText().toString();
		
		Intent returnIntent = new Intent();

		// A contact is accepted when the name is non-empty and at least one of the five contact
		// fields has text. For example, a name with only a work email passes, while a name with no
		// number or email shows the insufficient-information error and the activity stays open.
		if (StringUtils.isNotEmpty(name)
				&& ((homeEmail != null && homeEmail.length() > 0)
						|| (homePhone != null && homePhone.length() > 0)
						|| (mobile != null && mobile.length() > 0)
						|| (workEmail != null && workEmail.length() > 0) || (workPhone != null && workPhone
						.length() > 0))) {
			// A new object is built from the fields rather than updating the one passed in, so the
			// caller gets a fresh instance when adding and when editing.
			contactInfo = new ContactInformation();
			contactInfo.setHomeEmail(etHomeEmail.getText().toString());
			contactInfo.setHomeNumber(etHomePhone.getText().toString());
			contactInfo.setMobileNumber(etMobile.getText().toString());
			contactInfo.setName(etName.getText().toString());
			contactInfo.setWorkEmail(etWorkEmail.getText().toString());
			contactInfo.setWorkNumber(etWorkPhone.getText().toString());
			Log.d("Creating", contactInfo.toString());
			returnIntent.putExtra("contactInfo", contactInfo);
			setResult(RESULT_OK, returnIntent);
			// Called after setResult so the caller receives the contact when this activity closes.
			finish();
		} else {
			showMessage(
							getString(R.string.contact_info_insufficient),
							getString(R.string.error), null);
		}
	}

	/**
	 * Sets the result intent for this activity to empty. Then calls finish();
	 * 
	 * @param v
	 */
	public void cancel(View v) {
		// An empty intent is still supplied, so the caller gets a data intent carrying no contact.
		setResult(RESULT_CANCELED, new Intent());
		finish();
	}

}

/*
 * Reads a picked contact into a ContactInformation and writes a ContactInformation back as a new
 * contact. getContactInformation queries the phone rows behind the URI returned in a pick Intent
 * and keeps one home, one mobile and one work number. It then queries email rows by the contact id
 * of the first phone row and keeps one home and one work address; any value not found stays an
 * empty string. addContact builds one batch of ContentProviderOperations that inserts a raw
 * contact plus its name, three numbers and two emails, links each data row to the raw contact by
 * back reference, and applies the batch in a single applyBatch call.
 */
package com.zaltatra.alpha.util;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.util.Log;

import com.zaltatra.alpha.settings.ContactInformation;

import java.util.ArrayList;

public class ContactsUtils {

	private static final String TAG = ContactsUtils.class.toString();
	
	public static ContactInformation getContactInformation(Intent data, ContentResolver contentResolver) {
		// Empty strings mark a slot as not yet found for the early-exit checks below, and remain
		// in the result when a field is missing.
		String name = "";
		String homeEmail = "";
		String workEmail = "";
		String workNumber = "";
		String homeNumber = "";
		String mobileNumber = "";
		
		ContactInformation contactInfo = new ContactInformation();
		// The URI from the pick result is queried with phone columns, so each row read is one
		// phone number of the picked contact.
		Uri contactUri = data.getData();
		
		String[] projection = new String[] {
		  CommonDataKinds.Phone.DISPLAY_NAME, 
		  CommonDataKinds.Phone.CONTACT_ID,
		  CommonDataKinds.Phone.NUMBER,
		  CommonDataKinds.Phone.TYPE};
		
		// No selection or sort order is given, so rows are read in provider order.
		Cursor cursor = contentResolver.query(contactUri, projection, null, null, null);
		
		// The name and contact id are taken from the first row only, and the email query is keyed
		// by that id.
		if (cursor.moveToFirst()) {
			name = cursor.getString(cursor.getColumnIndex(CommonDataKinds.Phone.DISPLAY_NAME));
			String contactId = cursor.getString(cursor.getColumnIndex(CommonDataKinds.Phone.CONTACT_ID));
			
			while (!cursor.isAfterLast()) {
				String number = cursor.getString(cursor.getColumnIndex(CommonDataKinds.Phone.NUMBER));
				int type = cursor.getInt(cursor.getColumnIndex(CommonDataKinds.Phone.TYPE));
				
				// Types map to three slots: home, other, car and main fill homeNumber; mobile
				// fills mobileNumber; work, work mobile and company main fill workNumber; other
				// types are ignored. A later row overwrites an earlier row in the same slot, so a
				// home row followed by a main row leaves the main number.
				switch (type) {
				case ContactsContract.CommonDataKinds.Phone.TYPE_HOME:
				case ContactsContract.CommonDataKinds.Phone.TYPE_OTHER:
				case ContactsContract.CommonDataKinds.Phone.TYPE_CAR:
				case ContactsContract.CommonDataKinds.Phone.TYPE_MAIN:
					homeNumber = number;
					break;
				case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE:
					mobileNumber = number;
					break;
				case ContactsContract.CommonDataKinds.Phone.TYPE_WORK:
				case ContactsContract.CommonDataKinds.Phone.TYPE_WORK_MOBILE:
				case ContactsContract.CommonDataKinds.Phone.TYPE_COMPANY_MAIN:
					workNumber = number;
					break;
				}

				// Stops as soon as all three slots are non-empty, so the remaining rows are not
				// read.
				if (!homeNumber.equals("") && !mobileNumber.equals("") && !workNumber.equals("")) {
					break;
				}
				
				cursor.moveToNext();
			}
			
			projection = new String[] {
			  CommonDataKinds.Email.DATA,
			  CommonDataKinds.Email.TYPE};
			
			// Emails live in separate data rows, matched by CONTACT_ID through a bound selection
			// argument.
			Cursor emailCursor = contentResolver.query(CommonDataKinds.Email.CONTENT_URI, 
			  projection,
			  CommonDataKinds.Email.CONTACT_ID + " = ?", 
			  new String[] {contactId}, 
			  null);
			
			if (emailCursor.moveToFirst()) {
				while (!emailCursor.isAfterLast()) {
					String email = emailCursor.getString(emailCursor.getColumnIndex(CommonDataKinds.Email.DATA));
					int type = emailCursor.getInt(emailCursor.getColumnIndex(CommonDataKinds.Email.TYPE));
					
					// Only home and work types are kept; a later match overwrites an earlier one,
					// and the loop ends once both are filled.
					switch (type) {
					case ContactsContract.CommonDataKinds.Email.TYPE_HOME:
						homeEmail = email;
						break;
					case ContactsContract.CommonDataKinds.Email.TYPE_WORK:
						workEmail = email;
						break;
					}
					
					if (!homeEmail.equals("") && !workEmail.equals("")) {
						break;
					}
					
					emailCursor.moveToNext();
				}
			}
			
			emailCursor.close();
			cursor.close();
		}
		
		cursor.close();
		
		// All six fields are set, each left empty when nothing matching was found.
		contactInfo.setName(name);
		contactInfo.setHomeNumber(homeNumber);
		contactInfo.setHomeEmail(homeEmail);
		contactInfo.setMobileNumber(mobileNumber);
		contactInfo.setWorkNumber(workNumber);
		contactInfo.setWorkEmail(workEmail);
		
		Log.d(TAG, contactInfo.toString());
		
		return contactInfo;
	}
	
	public static boolean addContact(ContactInformation contactInfo, ContentResolver contentResolver) {
		boolean successful = false;
		
		String name = contactInfo.getName();
		String homeNumber = contactInfo.getHomeNumber();
		String homeEmail = contactInfo.getHomeEmail();
		String mobileNumber = contactInfo.getMobileNumber();
		String workNumber = contactInfo.getWorkNumber();
		String workEmail = contactInfo.getWorkEmail();
		
		// Requires a non-empty name and all five other fields non-null. Empty strings pass this
		// check and are inserted as data rows. When the check fails, nothing is written and false
		// is returned.
		if (StringUtils.isNotEmpty(name)
				&& homeNumber != null && homeEmail != null && mobileNumber != null && workNumber != null && workEmail != null) {
			// Operations apply in list order, so the raw contact inserted first, with a null
			// account type and name, exists before the data rows that reference it.
			ArrayList<ContentProviderOperation> ops = 
					new ArrayList<ContentProviderOperation>();

			// Index of the raw-contact insert within ops, which is 0 here. Each data insert
			// back-references this index to receive the new raw contact id.
			int rawContactID = ops.size();

			// Adding insert operation to operations list
			// to insert a new raw contact in the table ContactsContract.RawContacts
			ops.add(ContentProviderOperation.newInsert(
					ContactsContract.RawContacts.CONTENT_URI)
					.withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null )
					.withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
					.build());

			// Adding insert operation to operations list
			// to insert display name in the table ContactsContract.Data
			ops.add(ContentProviderOperation.newInsert(
			    ContactsContract.Data.CONTENT_URI)
			    .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContactID)
			    .withValue(ContactsContract.Data.MIMETYPE, 
			    		ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
			    .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, name)
			    .build());

			// Adding insert operation to operations list
			// to insert Mobile Number in the table ContactsContract.Data
			ops.add(ContentProviderOperation.
			    newInsert(ContactsContract.Data.CONTENT_URI)
			    .withValueBackReference(
			    ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, rawContactID)
			    .withValue(ContactsContract.Data.MIMETYPE, 
			    ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
			    .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, mobileNumber)
			    .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, 
			    ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE)
			    .build());

			// Adding insert operation to operations list
			// to insert Home Number in the table ContactsContract.Data
			ops.add(ContentProviderOperation.
			    newInsert(ContactsContract.Data.CONTENT_URI)
			    .withValueBackReference(
			    ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, rawContactID)
			    .withValue(ContactsContract.Data.MIMETYPE, 
			    ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
			    .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, homeNumber)
			    .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, 
			    ContactsContract.CommonDataKinds.Phone.TYPE_HOME)
			    .build());

			// Adding insert operation to operations list
			// to insert Work Number in the table ContactsContract.Data
			ops.add(ContentProviderOperation.
			    newInsert(ContactsContract.Data.CONTENT_URI)
			    .withValueBackReference(
			    ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, rawContactID)
			    .withValue(ContactsContract.Data.MIMETYPE, 
			    ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
			    .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, workNumber)
			    .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, 
			    ContactsContract.CommonDataKinds.Phone.TYPE_WORK)
			    .build());

			// Adding insert operation to operations list
			// to insert Home Email in the table ContactsContract.Data
			ops.add(ContentProviderOperation.
			    newInsert(ContactsContract.Data.CONTENT_URI)
			    .withValueBackReference(
			    ContactsContract.CommonDataKinds.Email.RAW_CONTACT_ID, rawContactID)
			    .withValue(ContactsContract.Data.MIMETYPE, 
			    ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
			    .withValue(ContactsContract.CommonDataKinds.Email.DATA, homeEmail)
			    .withValue(ContactsContract.CommonDataKinds.Email.TYPE, 
			    ContactsContract.CommonDataKinds.Email.TYPE_HOME)
			    .build());

			// Adding insert operation to operations list
			// to insert Work Email in the table ContactsContract.Data
			ops.add(ContentProviderOperation.
			    newInsert(ContactsContract.Data.CONTENT_URI)
			    .withValueBackReference(
			    ContactsContract.CommonDataKinds.Email.RAW_CONTACT_ID, rawContactID)
			    .withValue(ContactsContract.Data.MIMETYPE, 
			    ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
			    .withValue(ContactsContract.CommonDataKinds.Email.DATA, workEmail)
			    .withValue(ContactsContract.CommonDataKinds.Email.TYPE, 
			    ContactsContract.CommonDataKinds.Email.TYPE_WORK)
			    .build());

			// A RemoteException or OperationApplicationException is logged and leaves the result
			// false; other exceptions propagate to the caller.
			try {
				contentResolver.applyBatch(ContactsContract.AUTHORITY, ops);
				// Set only after applyBatch returns without throwing.
				successful = true;
			} catch (RemoteException e) {
			    Log.e(TAG, "RemoteException", e);
			} catch (OperationApplicationException e) {
			    Log.e(TAG, "OperationApplicationException", e);
			}
		}
		
		return successful;
	}
}

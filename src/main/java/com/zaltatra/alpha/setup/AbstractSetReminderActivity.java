/*
 * A screen for choosing a reminder's date, time and title and passing them to the subclass through
 * setReminder. onCreate seeds one Calendar from an optional serializable "reminderInfo" extra, or
 * from the current time if there is none. It shows that Calendar in two labels and builds the time
 * and date picker dialogs from it. The picker callbacks write back into the same Calendar and
 * refresh the matching label. Confirming through the options menu or the OK button accepts only a
 * future moment, then builds a ReminderInformation, calls setReminder, sets RESULT_OK and
 * finishes. Cancel finishes with RESULT_CANCELED.
 */
package com.zaltatra.alpha.setup;

import android.app.DatePickerDialog;
import android.app.DatePickerDialog.OnDateSetListener;
import android.app.TimePickerDialog;
import android.app.TimePickerDialog.OnTimeSetListener;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.TimePicker;

import com.zaltatra.alpha.AbstractActivity;
import com.zaltatra.alpha.R;
import com.zaltatra.alpha.settings.ReminderInformation;

import java.text.DateFormat;
import java.util.Calendar;

public abstract class AbstractSetReminderActivity extends AbstractActivity
		implements OnClickListener, OnDateSetListener, OnTimeSetListener {

	private TextView tvTime;
	private TextView tvDate;
	private EditText etTitle;
	
	private TimePickerDialog timePickerDialog;
	private DatePickerDialog datePickerDialog;
	
	/**
	 * The single holder of the chosen moment; the pickers change only its date or its hour and
	 * minute, so seconds and milliseconds stay as first set.
	 */
	private Calendar calendar;
	private DateFormat timeFormat;
	private DateFormat dateFormat;
	
	/**
	 * Called with the accepted reminder just before RESULT_OK is set and the activity finishes.
	 */
	protected abstract void setReminder(ReminderInformation reminderInfo);
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_reminder);
        
        // Stays null when there are no extras or no "reminderInfo" entry, which leaves the current
        // time and an empty title.
        ReminderInformation reminderInfo = null;
        
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
        	reminderInfo = (ReminderInformation) extras.getSerializable("reminderInfo");
        }
        
        calendar = Calendar.getInstance();
        if (reminderInfo != null) {
        	calendar.setTime(reminderInfo.getDate());
        }
        
        // Setup time and date views
        timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
        dateFormat = DateFormat.getDateInstance(DateFormat.LONG);
        
        tvTime = (TextView) findViewById(R.id.tv_time);
        tvTime.setText(timeFormat.format(calendar.getTime()));
        tvTime.setOnClickListener(this);
        
        tvDate = (TextView) findViewById(R.id.tv_date);
        tvDate.setText(dateFormat.format(calendar.getTime()));
        tvDate.setOnClickListener(this);
        
        // Initialize the time and date pickers
        timePickerDialog = new TimePickerDialog(
        		this,
        		this,
        		calendar.get(Calendar.HOUR_OF_DAY),
        		calendar.get(Calendar.MINUTE),
        		true);
        
        // The month is passed straight from Calendar, whose zero-based months match what
        // DatePickerDialog expects.
        datePickerDialog = new DatePickerDialog(
        		this,
        		this,
        		calendar.get(Calendar.YEAR),
        		calendar.get(Calendar.MONTH),
        		calendar.get(Calendar.DAY_OF_MONTH));
        
        // Clears the default titles the dialogs would otherwise show.
        timePickerDialog.setTitle(null);
        datePickerDialog.setTitle(null);
        
        etTitle = (EditText) findViewById(R.id.et_title);
        if (reminderInfo != null) {
        	etTitle.setText(reminderInfo.getTitle());
        }
        
        // Tapping the title selects all of its text, so typing replaces it.
        etTitle.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				etTitle.setSelectAllOnFocus(true);
				etTitle.selectAll();
			}
        });
        etTitle.setOnEditorActionListener(new OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				// Returning false leaves every editor action to the default handling.
				return false;
			}
        });
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.options_menu_positive, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		
		switch (item.getItemId()) {
		case R.id.option_positive:
			
			// Accepts only a moment strictly later than now. Otherwise an error dialog is shown,
			// nothing is saved and the screen stays open.
			if (Calendar.getInstance().getTime().compareTo(calendar.getTime()) < 0) {
				logDebug(calendar.toString());
				
				ReminderInformation reminderInfo = new ReminderInformation();
				reminderInfo.setDate(calendar.getTime());
				reminderInfo.setTitle(etTitle.getText().toString());
				setReminder(reminderInfo);
				setResult(RESULT_OK);
				finish();
			} else {
				showMessage(getString(R.string.reminder_time_passed), getString(R.string.error), null);
			}
			
			// The confirm item counts as handled even when it is rejected, so it is not passed on
			// to the base class.
			handled = true;
			break;
		default:
			handled = super.onOptionsItemSelected(item);
		}
		
		return handled;
	}
	
	@Override
	public void onClick(View v) {
		
		// Dispatches by view id; the time and date labels open their dialogs, and ids not listed
		// are ignored.
		switch (v.getId()) {
		case R.id.tv_time:
			timePickerDialog.show();
			break;
		case R.id.tv_date:
			datePickerDialog.show();
			break;
		case R.id.button_ok:
			// Same future-time check and result path as the options-menu confirm.
			if (Calendar.getInstance().getTime().compareTo(calendar.getTime()) < 0) {
				logDebug(calendar.toString());
				
				ReminderInformation reminderInfo = new ReminderInformation();
				reminderInfo.setDate(calendar.getTime());
				reminderInfo.setTitle(etTitle.getText().toString());
				setReminder(reminderInfo);
				setResult(RESULT_OK);
				finish();
			} else {
				showMessage(getString(R.string.reminder_time_passed), getString(R.string.error), null);
			}
			break;
		case R.id.button_cancel:
			setResult(RESULT_CANCELED);
			finish();
			break;
		}
	}

	@Override
	public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
		// Only hour and minute change, keeping the date, so time and date can be picked in either
		// order.
		calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
		calendar.set(Calendar.MINUTE, minute);
		tvTime.setText(timeFormat.format(calendar.getTime()));
		logDebug(calendar.toString());
	}

	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
		// Only year, month and day change, keeping the time of day.
		calendar.set(Calendar.YEAR, year);
		calendar.set(Calendar.MONTH, monthOfYear);
		calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
		tvDate.setText(dateFormat.format(calendar.getTime()));
		logDebug(calendar.toString());
	}
}

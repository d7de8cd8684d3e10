/*
 * Shows a reminder's title and message, taken from the launching intent's extras, and lets the
 * user keep or cancel it. onCreate uses the console layout when getCurrentReminderInformation()
 * returns non-null and the plain notification layout otherwise. Every keep path (the OK button,
 * the positive menu item, keepReminder, back) calls reloadNotification before leaving. The cancel
 * paths call cancelReminder() instead.
 */
package com.zaltatra.alpha;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zaltatra.alpha.view.Notifier;

public class ReminderConsoleActivity extends AbstractActivity {
	
	/**
	 * Set in onCreate and read later by reloadNotification, so every keep path reposts the text
	 * this screen showed.
	 */
	private String title;
	private String message;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		int layoutId;
		if (getCurrentReminderInformation() != null) {
			layoutId = R.layout.activity_reminder_console;
		} else {
			layoutId = R.layout.notification_layout;
		}
		
		setContentView(layoutId);
		
		// title
		title = getIntent().getExtras().getString("title");
		
		// message
		message = getIntent().getExtras().getString("message");
		
		// updating the UI fields
		if (layoutId == R.layout.activity_reminder_console) {
			TextView tv = (TextView) findViewById(R.id.tv_title); 
			tv.setText(title); 

			tv = (TextView) findViewById(R.id.tv_message); 
			tv.setText(message); 
		} else {
			TextView tv = (TextView) findViewById(R.id.tv_message); 
			// The notification layout has one text view for both values: title "Lunch" and message
			// "Room 4" show as "Lunch" above "(Room 4)".
			tv.setText(title + "\n(" + message + ")");
			
			final Button button = (Button) findViewById(R.id.button);
			button.setText("OK");
			
			button.setOnClickListener(new View.OnClickListener() {
			    @Override
			    public void onClick(View v) {
			    	reloadNotification();
			    	finish();
			    }
			});
		}
	}

	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.options_menu_positive_negative, menu);
		return true;
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		case R.id.option_positive:
			reloadNotification();
			finish();
			break;
		case R.id.option_negative:
			cancelReminder();
	    	finish();
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}

		return result;
	}
	
	/**
	 * The View parameter gives these two methods the form Android needs for layout onClick
	 * handlers. Each one delegates to the inherited no-argument method or to reloadNotification,
	 * then closes the screen.
	 */
	public void cancelReminder(View v) {
		cancelReminder();
    	finish();
	}
	
	public void keepReminder(View v) {
		reloadNotification();
    	finish();
	}
	
	@Override
	public void onBackPressed() {
		reloadNotification();
		super.onBackPressed();
	}
	
	public void reloadNotification() {
		// The intent targets this activity with the same "title" and "message" keys that onCreate
		// reads, so an activity started from it shows the same text.
		Intent resultIntent = new Intent(this, ReminderConsoleActivity.class);
		resultIntent.putExtra("title", title);
		resultIntent.putExtra("message", message);

		Notifier.displayNotification(getApplicationContext(),
				2,
				title,
				message, 
				resultIntent,
				RemindActivity.class,
				true);
	}

}

/*
 * Displays the text passed in the message extra, and the OK button closes the screen without
 * setting a result.
 */
package com.zaltatra.alpha;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

/**
 * Shows the status text of extra "message"; OK closes it.
 */
public class StatusActivity extends AbstractActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_status);
		((TextView) findViewById(R.id.tv_message)).setText(getIntent().getStringExtra("message"));
		findViewById(R.id.button_ok).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}

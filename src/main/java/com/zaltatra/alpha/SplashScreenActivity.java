package com.zaltatra.alpha;

import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

/**
 * Shows the app's name briefly, then opens the start page with the extra firstTimeUser forwarded.
 */
public class SplashScreenActivity extends AbstractActivity {

	private static final int SPLASH_SECONDS = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_splash);

		Intent intent = new Intent(this, StartPageActivity.class);
		intent.putExtra("firstTimeUser", getIntent().getBooleanExtra("firstTimeUser", false));
		startDelayedActivity(intent, SPLASH_SECONDS);
	}
}

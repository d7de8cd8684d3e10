/*
 * Handles first-run registration. Depending on the stored app state and flags, it runs the
 * tutorial, redirects to the splash screen, or shows a notice, then builds the name-entry form and
 * shows the licence dialog. Entering a name, by button or the keyboard's done action, saves it,
 * registers a receiver, and starts SenderService with a login action behind a progress dialog. The
 * receiver reads the HTTP status from the reply broadcast and either opens the splash screen as a
 * first-time user or shows a closing error.
 */
package com.zaltatra.alpha;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.zaltatra.alpha.util.AnalyticsUtils;
import com.zaltatra.alpha.util.ViewUtils;

import org.springframework.http.HttpStatus;

public class InitActivity extends AbstractActivity implements View.OnClickListener,
		TextView.OnEditorActionListener {
	private EditText editTextName;

	/**
	 * Set only when a name is submitted. Both onReceive and onDestroy unregister it and swallow
	 * the exception thrown if it is already unregistered.
	 */
	private ResponseReceiver mResponseReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_init);

		// In the NULL state, the tutorial runs once and then prepare builds the form. Any other
		// state goes to the splash screen or to the notice branch below.
		switch (getMyState()) {
		case NULL:
			if (!getMyPrefernces().getBoolean("tourShown", false)) {
				// The tutorial's result returns in onActivityResult, which calls prepare on
				// success.
				AnalyticsUtils.trackEvent(this, "first_usage",
						"tutorial", "start");
				Intent intent = new Intent(this, TutorialActivity.class);
				startActivityForResult(intent, 0);
			} else {
				prepare();
			}
			break;

		default:
			// An empty stored phone number goes straight to the splash screen. A stored number
			// resets the state to NULL and shows a notice whose button calls prepare.
			if (getMyPrefernces().getString("myPhoneNumber", "").equals("")) {
				Intent intent = new Intent(this, SplashScreenActivity.class);
				startActivity(intent);
				overridePendingTransition(0, R.anim.fade_out);
				finish();
			} else {
				setMyState(ZikkApplication.State.NULL);
				showMessage(
						getString(R.string.reg_mechanism_changed_notice),
						null,
						new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								cancelDialog();
								prepare();
							}
						});
			}
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Any other result, such as backing out of the tutorial, finishes this activity, and
		// tourShown stays false so the tutorial runs again next launch.
		if (resultCode == RESULT_OK) {
			SharedPreferences.Editor editor = getMyPrefernces().edit();
			editor.putBoolean("tourShown", true);
			editor.commit();

			prepare();
		} else {
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mResponseReceiver != null) {
			try {
				unregisterReceiver(mResponseReceiver);
			} catch (Exception e) {
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Any non-NULL state on resume closes this screen. The branch of onCreate that keeps it
		// open has already set the state to NULL.
		if (getMyState() != ZikkApplication.State.NULL) {
			finish();
		}
	}

	private void prepare() {
		// Without connectivity, a closing message is shown instead and no listeners are attached
		// to the form.
		if (checkNetworkConnectivity()) {
			editTextName = (EditText) findViewById(R.id.edit_text_name);
			editTextName.setOnEditorActionListener(this);

			Button bStartUsingZikk = (Button) findViewById(R.id.button_start_using_zikk);
			bStartUsingZikk.setOnClickListener(this);

			TextView tvEnterName = (TextView) findViewById(R.id.tv_enter_name);
			ViewUtils.scaleTextSize(getResources(), tvEnterName, bStartUsingZikk,
					editTextName);

			// The show() result is ignored. If the licence was already accepted, no dialog appears
			// and the form is usable at once.
			Eula eula = new Eula(this);
			eula.show();
		} else {
			showClosingMessage(getString(R.string.no_network_connection),
					null);
		}
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		boolean handled = false;

		// Only the done action is consumed; returning false for others leaves them to the system.
		if (actionId == EditorInfo.IME_ACTION_DONE) {
			try {
				onNameEntered();
				handled = true;
			} catch (Exception e) {
				logError("Failed to parse input", e);
			}
		}
		return handled;
	}

	@Override
	public void onClick(View v) {
		onNameEntered();
	}

	private void onNameEntered() {
		// 1) Read the entered name.
		String name = "";

		CharSequence s = editTextName.getText();
		if (s != null) {
			name = s.toString().trim();
		}

		// A blank or whitespace-only name does nothing: no receiver is registered and no request
		// is sent.
		if (!name.equals("")) {
			IntentFilter filter = new IntentFilter("com.zaltatra.alpha.MESSAGE_SENT");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			mResponseReceiver = new ResponseReceiver();
			registerReceiver(mResponseReceiver, filter);

			final SharedPreferences preferences = getMyPrefernces();
			SharedPreferences.Editor editor = preferences.edit();
			// The login intent carries no extras, so the name reaches the service only through
			// this committed preference.
			editor.putString("myName", name);
			editor.commit();

			// 2) Send login message.
			Intent intent = new Intent(this, SenderService.class);
			intent.setAction("com.zaltatra.alpha.Login");
			startService(intent);

			// 3) Show progress.
			showProgressDialog(ProgressDialog.show(this, null,
					getString(R.string.send_registration_request_message), true,
					false));
		}
	}

	/**
	 * Runs inside the activity so it can start the splash screen, finish, and show messages. It
	 * unregisters itself first so only one reply is handled.
	 */
	public class ResponseReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			boolean success = false;

			try {
				unregisterReceiver(mResponseReceiver);
			} catch (Exception e) {
			}

			// This default means missing extras, a missing status or a failed cast all lead to the
			// failure message below rather than to success.
			HttpStatus status = HttpStatus.INTERNAL_SERVER_ERROR;
			try {
				Bundle extras = intent.getExtras();
				status = (HttpStatus) extras
						.getSerializable("com.zaltatra.alpha.Status");
				if (status == HttpStatus.OK) {
					success = true;

					// 4) Switch to splash screen.
					Intent i = new Intent(InitActivity.this,
							SplashScreenActivity.class);
					i.putExtra("firstTimeUser",
							true);
					startActivity(i);
					finish();
				}
			} catch (Exception e) {
				logError("ResponseReceiver", e);
			}

			if (!success) {
				showClosingMessage(
						getString(R.string.registration_failed),
						getString(R.string.error));
			}
		}
	}
}

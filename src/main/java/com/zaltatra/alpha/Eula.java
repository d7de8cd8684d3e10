/*
 * Shows a one-time licence dialog and stores acceptance in the activity's preferences, so later
 * calls to show() return false without showing anything. The dialog text comes from a bundled
 * asset read line by line. Accepting records the version and notifies the optional listener.
 * Declining tracks an analytics event and finishes the hosting activity.
 */
package com.zaltatra.alpha;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.util.Log;

import com.zaltatra.alpha.util.AnalyticsUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class Eula {
	public interface OnAcceptListener {
		public void onAccept();
	}

	private static final String TAG = Eula.class.toString();

	private AbstractActivity mActivity;
	private OnAcceptListener listener;

	public Eula(AbstractActivity activity) {
		mActivity = activity;
		listener = null;
	}

	public void setListener(OnAcceptListener listener) {
		this.listener = listener;
	}

	/**
	 * Returns true only when the dialog was shown. The caller learns about acceptance later
	 * through the listener, not from this return value.
	 */
	public boolean show() {
		boolean shouldShow = false;

		final SharedPreferences sharedPreferences = mActivity
				.getMyPrefernces();
		long eulaVersionNumber = sharedPreferences.getLong("eulaVersionNumber",
				0);
		// A missing key defaults to 0, so a fresh install shows the dialog; once 1 is stored, 1 <
		// 1 is false and the dialog is skipped.
		shouldShow = (eulaVersionNumber < 1) ? true : false;

		if (shouldShow) {
			String title = mActivity.getString(R.string.eula_title);
			AlertDialog.Builder builder = new AlertDialog.Builder(mActivity)
					.setTitle(title).setMessage(readEula())
					.setPositiveButton(R.string.accept,
							new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface dialogInterface, int i) {

									SharedPreferences.Editor editor = sharedPreferences
											.edit();
									// Storing 1 makes later show() calls skip the dialog, and
									// commit writes it synchronously before the listener runs.
									editor.putLong("eulaVersionNumber", (long)1);
									editor.commit();

									dialogInterface.dismiss();

									if (listener != null) {
										listener.onAccept();
									}
								}
							})
					.setNegativeButton(R.string.decline,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									AnalyticsUtils.trackEvent(mActivity,
											"dialog", "EULA", "Decline");
									// Because of setCancelable(false) below, back cannot dismiss
									// the dialog, so the user must accept or decline, and
									// declining closes the activity.
									mActivity.finish();
								}
							}).setCancelable(false);
			builder.create().show();
		}
		return shouldShow;
	}

	/**
	 * If the asset cannot be opened or read, the error is logged and whatever text was read so far
	 * is returned, possibly empty, so the dialog still appears.
	 */
	private StringBuffer readEula() {
		StringBuffer stringBufferEula = new StringBuffer();

		InputStream inputStream;
		try {
			inputStream = mActivity.getAssets().open("eula.txt");
			BufferedReader in = new BufferedReader(new InputStreamReader(
					inputStream));
			String line = in.readLine();
			while (line != null) {
				// readLine strips the line terminator, so each line gets its newline back to keep
				// the file's line breaks in the message.
				stringBufferEula = stringBufferEula.append(line + "\n");
				line = in.readLine();
			}
		} catch (IOException e) {
			Log.e(TAG, "readEula", e);
		}

		return stringBufferEula;
	}
}

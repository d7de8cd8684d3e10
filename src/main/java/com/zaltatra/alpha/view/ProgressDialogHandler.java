/*
 * Handler that dismisses a progress dialog on every message; a what value of 0 also finishes the
 * activity, while other values are only logged. Messages run on the Looper of the thread that
 * created it.
 */
package com.zaltatra.alpha.view;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

public class ProgressDialogHandler extends Handler
{
	private static final int FINISH = 0;
	private final ProgressDialog progressDialog;
	private final Activity activity;
	
	public ProgressDialogHandler(ProgressDialog progressDialog, Activity activity)
	{
		this.progressDialog = progressDialog;
		this.activity = activity;
	}
	
	public void handleMessage(Message msg)
	{
		progressDialog.dismiss();
		switch (msg.what)
		{
			case FINISH:
				activity.finish();
				break;
			default:
				Log.w(ProgressDialogHandler.class.toString(), "Invalid what value: " + msg.what);
				break;
		}
	}
}

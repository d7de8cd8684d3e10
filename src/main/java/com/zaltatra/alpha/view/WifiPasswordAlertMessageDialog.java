/*
 * Dialog asking for a Wi-Fi password: onCreate inserts the network name into the layout's message
 * and forwards both button clicks to the listener. The listener can read the entry through
 * getPasswordEditText. Nothing here dismisses the dialog, and touches outside do not cancel it.
 */
package com.zaltatra.alpha.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.zaltatra.alpha.R;
import com.zaltatra.alpha.util.ViewUtils;

public class WifiPasswordAlertMessageDialog extends Dialog
{
	private static final String TAG = WifiPasswordAlertMessageDialog.class.toString();
	
	private String networkName;
	private AlertMessageDialogListener listener;
	
	public WifiPasswordAlertMessageDialog(Context context, AlertMessageDialogListener listener, String networkName)
	{
		super(context);
		this.networkName = networkName;
		this.listener = listener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		try
		{
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		}
		catch (Exception e)
		{
			Log.d(TAG, "requestWindowFeature(Window.FEATURE_NO_TITLE)", e);
		}
		setContentView(R.layout.alert_dialog_wifi_password);
		setCanceledOnTouchOutside(false);
		ViewUtils.resizeDialog(this, 0f, 0.95f);
		TextView textView = findViewById(R.id.tv_message);
		// The layout text carries the placeholder NWNAME, so for a network named Home every
		// occurrence becomes Home.
		textView.setText(textView.getText().toString().replace("NWNAME", networkName));
		Button bPositive = findViewById(R.id.positive_button);
		bPositive.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				listener.onPositiveButtonClick(v);
			}
		});
		Button bNegative = findViewById(R.id.negative_button);
		bNegative.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				listener.onNegativeButtonClick(v);
			}
		});
		ViewUtils.scaleTextSize(getContext().getResources(), textView, bPositive, bNegative);
	}

	/**
	 * The field exists only once onCreate has set the layout, so call this after the dialog is
	 * shown.
	 */
	public EditText getPasswordEditText()
	{
		return (EditText) findViewById(R.id.edittext);
	}
}

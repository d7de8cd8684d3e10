/*
 * Two-button alert dialog whose text, button labels and optional warning icon are fixed at
 * construction and applied in onCreate. Button clicks are only forwarded to the
 * AlertMessageDialogListener, which must be non-null. Nothing here dismisses the dialog, so
 * closing it is left to the listener, and touches outside do not cancel it.
 */
package com.zaltatra.alpha.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.zaltatra.alpha.R;
import com.zaltatra.alpha.util.ViewUtils;

public class AlertMessageDialog extends Dialog
{
	private static final String TAG = AlertMessageDialog.class.toString();
	
	private String title;
	private String message;
	private String positiveButtonText;
	private String negativeButtonText;
	private AlertMessageDialogListener listener;
	private boolean isWarning;
	
	public AlertMessageDialog(Context context, AlertMessageDialogListener listener, String message, String title, String positiveButtonText, String negativeButtonText, boolean isWarning)
	{
		super(context);
		this.title = title;
		this.message = message;
		this.positiveButtonText = positiveButtonText;
		this.negativeButtonText = negativeButtonText;
		this.listener = listener;
		this.isWarning = isWarning;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The title bar is removed before any content is set; if the window rejects the request,
		// the failure is only logged and setup continues.
		try
		{
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		}
		catch (Exception e)
		{
			Log.d(TAG, "requestWindowFeature(Window.FEATURE_NO_TITLE)", e);
		}
		setContentView(R.layout.alert_dialog_simple);
		setCanceledOnTouchOutside(false);
		ViewUtils.resizeDialog(this, 0f, 0.95f);
		TextView textView = findViewById(R.id.tv_message);
		textView.setText(message);
		TextView tvTitle = findViewById(R.id.tv_title);
		// A warning puts the alert_light drawable to the left of the title text.
		if (isWarning)
		{
			tvTitle = findViewById(R.id.tv_title);
			tvTitle.setCompoundDrawablesWithIntrinsicBounds(R.drawable.alert_light, 0, 0, 0);
		}
		// A null title keeps whatever text the layout supplies.
		if (title != null)
		{
			tvTitle.setText(title);
		}
		Button bPositive = findViewById(R.id.positive_button);
		bPositive.setText(positiveButtonText);
		bPositive.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				listener.onPositiveButtonClick(v);
			}
		});
		Button bNegative = findViewById(R.id.negative_button);
		bNegative.setText(negativeButtonText);
		bNegative.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				listener.onNegativeButtonClick(v);
			}
		});
		// Text sizes of the message and both buttons are adjusted together, after all their texts
		// are set.
		ViewUtils.scaleTextSize(getContext().getResources(), textView, bPositive, bNegative);
	}
}

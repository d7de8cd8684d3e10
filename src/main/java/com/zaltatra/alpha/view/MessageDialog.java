/*
 * Single-button message dialog whose fields are read in onCreate, which runs when the dialog is
 * first created or shown. A subclass may therefore still change them after this constructor
 * returns, as SendReportDialog does with listener.
 */
package com.zaltatra.alpha.view;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.zaltatra.alpha.R;
import com.zaltatra.alpha.util.ViewUtils;

public class MessageDialog extends Dialog
{
	protected String title;
	protected String message;
	protected Activity parent;
	protected View.OnClickListener listener;
	
	public MessageDialog(Activity parent, String message, String title, View.OnClickListener listener)
	{
		super(parent);
		this.parent = parent;
		this.title = title;
		this.message = message;
		this.listener = listener;
	}
	
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.simple_dialog);
		this.setCanceledOnTouchOutside(false);
		ViewUtils.resizeDialog(this, 0f, 0.95f);
		if (title != null)
		{
			TextView tvTitle = findViewById(R.id.tv_title);
			tvTitle.setText(title);
		}
		TextView textView = findViewById(R.id.tv_message);
		textView.setText(message);
		// The button gets the OK label and the supplied listener as is. Nothing here dismisses the
		// dialog, and a null listener leaves clicks without effect.
		Button bOk = findViewById(R.id.button);
		bOk.setText(parent.getString(R.string.ok));
		bOk.setOnClickListener(listener);
		ViewUtils.scaleTextSize(parent.getResources(), textView, bOk);
	}
}

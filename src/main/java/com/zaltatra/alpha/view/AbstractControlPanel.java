/*
 * Base for settings panels shown in a title-less Dialog built from an inflated layout. OK runs the
 * subclass's applyChanges and then finish through OnOkClickListener, while Cancel only calls
 * finish, which dismisses the dialog.
 */
package com.zaltatra.alpha.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;

import com.zaltatra.alpha.R;

public abstract class AbstractControlPanel implements Applier
{
	protected Dialog dialog;
	protected View layout;

	public AbstractControlPanel(Activity activity, int layoutId, int widgetId)
	{
		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		layout = inflater.inflate(layoutId, (ViewGroup) activity.findViewById(widgetId));
		dialog = new Dialog(activity);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(layout);
		// The layout must provide button_ok and button_cancel, otherwise findViewById returns null
		// and the listener assignment throws.
		Button bOk = layout.findViewById(R.id.button_ok);
		bOk.setOnClickListener(new OnOkClickListener(this));
		Button bCancel = layout.findViewById(R.id.button_cancel);
		bCancel.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});
	}
	
	/**
	 * The dialog is built once in the constructor, so show can be called again after a dismissal.
	 */
	public void show()
	{
		dialog.show();
	}
	
	@Override
	public void finish()
	{
		dialog.dismiss();
	}
	
	@Override
	public abstract void applyChanges();
}

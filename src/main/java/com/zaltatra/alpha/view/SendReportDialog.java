/*
 * Error dialog whose OK button sends an error report for the stored throwable. The listener is
 * assigned after super because this cannot be referenced in the constructor call.
 */
package com.zaltatra.alpha.view;

import android.app.Activity;
import android.view.View;

import com.zaltatra.alpha.R;
import com.zaltatra.alpha.util.EmailUtils;

public class SendReportDialog extends MessageDialog implements View.OnClickListener
{
	private Throwable tr;
	
	public SendReportDialog(Activity parent, Throwable tr)
	{
		super(parent, parent.getString(R.string.report), parent.getString(R.string.error), null);
		this.tr = tr;
		listener = this;
	}

	@Override
	public void onClick(View v)
	{
		EmailUtils.sendErrorReport(parent, tr);
	}
}

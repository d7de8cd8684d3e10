/*
 * On click, applies the Applier's changes and then finishes it, in that order.
 */
package com.zaltatra.alpha.view;

import android.view.View;

public class OnOkClickListener implements View.OnClickListener
{
	private Applier applier;
	
	public OnOkClickListener(Applier applier)
	{
		this.applier = applier;
	}
	
	@Override
	public void onClick(View v)
	{
		applier.applyChanges();
		applier.finish();
	}
}

/*
 * Click callbacks for the two buttons of the alert dialogs.
 */
package com.zaltatra.alpha.view;

import android.view.View;

public interface AlertMessageDialogListener
{
	void onPositiveButtonClick(View v);
	void onNegativeButtonClick(View v);
}

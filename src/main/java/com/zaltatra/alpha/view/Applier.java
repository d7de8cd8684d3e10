/*
 * Actions for an OK button: apply the changes, then close.
 */
package com.zaltatra.alpha.view;

public interface Applier
{
	void applyChanges();
	void finish();
}

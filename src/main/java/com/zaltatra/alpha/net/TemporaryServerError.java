/*
 * Checked exception without a message, thrown by PostForStringAsyncSender when the reply body
 * equals the temporary-error marker.
 */
package com.zaltatra.alpha.net;

public class TemporaryServerError extends Exception {
	private static final long serialVersionUID = -6250139397105243672L;
}

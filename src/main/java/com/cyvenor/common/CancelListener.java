/*
 * Callback that ProgressHelper invokes on an activity when the back key is pressed on a
 * cancellable progress dialog.
 */
package com.cyvenor.common;

public interface CancelListener {
	void onCancel();
}

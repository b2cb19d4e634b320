/*
 * Shows one spinner ProgressDialog per activity and tracks them in a static map so that dismissAll
 * can close every open dialog. The back key is always consumed so it cannot dismiss a dialog, and
 * it notifies the activity only when the dialog was created as cancellable and the activity
 * implements CancelListener.
 */
package com.cyvenor.common;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ProgressHelper {

	private static Map<Activity, ProgressDialog> dialogs = new HashMap<Activity, ProgressDialog>();
	
	public static final void show(final Activity activity, String message) {
		showDialog(activity, false, message);
	}
	
	public static final void showDialog(final Activity activity, final boolean cancellable, String message) {
		
		synchronized (dialogs) {
			try {
				ProgressDialog dialog = null;
				// A cached dialog is shown again as is, so its first message and cancellable
				// setting are kept and the new arguments are ignored.
				if (dialogs.containsKey(activity)) {
					dialog = dialogs.get(activity);
				} else {
					dialog = new ProgressDialog(contextOf(activity));
					dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					dialog.setMessage(message);
					dialog.setCancelable(false);
					dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
						
						@Override
						public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
							if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
								if (cancellable && activity instanceof CancelListener) {
									((CancelListener) activity).onCancel();
								}
								// Returning true on back key down consumes the key, so the dialog
								// is closed only through dismissAll.
								return true;
							}
							return false;
						}
					});
					dialogs.put(activity, dialog);
				}
				dialog.show();			
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}
	
	public static final void dismissAll() {
		synchronized (dialogs) {
			Iterator<Activity> iterator = dialogs.keySet().iterator();
			while (iterator.hasNext()) {
				Activity activity = iterator.next();
				ProgressDialog dialog = dialogs.get(activity);
				if (null != dialog && dialog.isShowing())
					dialog.dismiss();
				// Removing through the iterator clears the map while looping, so the next show
				// creates a new dialog.
				iterator.remove();
			}
		}
	}
	
	/**
	 * An embedded child activity uses its parent as the dialog's context.
	 */
	private static Context contextOf(final Activity activity) {
		if (activity.getParent() != null) 
			return activity.getParent();
		return activity;
	}
	
}

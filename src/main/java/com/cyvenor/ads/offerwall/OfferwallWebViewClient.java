/*
 * Drives an offerwall WebView. It blocks navigation when a Factory check on the activity fails,
 * shows a progress dialog while a page loads, and replaces failed pages with a message chosen by
 * error code. Each page start launches a watchdog thread that sleeps for the configured timeout.
 * If the page is still loading when it wakes, the watchdog stops the WebView on the UI thread and
 * shows a toast. Page finish or stopLoading interrupts that thread, and the loading flag is
 * guarded by this object's monitor because the watchdog reads it from its own thread.
 */
package com.cyvenor.ads.offerwall;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.cyvenor.common.ProgressHelper;

import java.io.UnsupportedEncodingException;

final class OfferwallWebViewClient extends WebViewClient {

	/**
	 * Set true on page start and false on page finish, always under this object's lock; the
	 * watchdog thread reads it through isLoading().
	 */
	private boolean loading = false;

	/**
	 * Watchdog for the current page; it is replaced on each page start after the previous one is
	 * interrupted.
	 */
	private Thread timeoutThread;

	private WebView webView;

	private boolean resourceLoading = false;

	/**
	 * Compared against resource URLs in onLoadResource; it starts empty and changes only through
	 * setCurrentUrl.
	 */
	private String currentUrl = "";

	private Activity activity;

	protected OfferwallWebViewClient(Activity activity, WebView webView) {
		super();
		this.activity = activity;
		this.webView = webView;
	}

	@Override
	public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
		if (!Factory.checkApplicationInfo(activity)) {
			return true;
		}
		return false;
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {

		synchronized (this) {
			loading = true;
		}

		try {
			// Without this interrupt, a watchdog from an earlier page could still fire and stop
			// this new load.
			if (timeoutThread != null) {
				timeoutThread.interrupt();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		ProgressHelper.showDialog(this.activity, true, SettingsLoader.getMessage(Const.loadingMessageKey));
		// Stops the page and notifies the user if loading is still running after the configured time
		timeoutThread = new Thread() {
			public void run() {
				try {
					// The delay comes from the loaded settings; a missing or non-numeric value
					// parses to 0, so the check runs at once.
					Thread.sleep(SettingsLoader.getSettingLong(Const.webViewTimeOutKey));
					// An interrupt during the sleep jumps to the catch, so this flag check covers
					// an interrupt that arrives just after the sleep ends.
					if (!isInterrupted() && isLoading() && null != activity) {
						// The WebView and Toast calls are posted to the UI thread rather than run
						// on this background thread.
						activity.runOnUiThread(new Runnable() {
							public void run() {
								webView.stopLoading();
								ProgressHelper.dismissAll();
								Toast.makeText(activity, SettingsLoader.getMessage(Const.timeOutKey), Toast.LENGTH_SHORT).show();
							}
						});
					}
				} catch (InterruptedException e) {
				}
			}
		};
		timeoutThread.start();
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		ProgressHelper.dismissAll();
		setResourceLoading(true);
		synchronized (this) {
			loading = false;
		}

		try {
			if (timeoutThread != null) {
				timeoutThread.interrupt();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onLoadResource(WebView view, String url) {
		super.onLoadResource(view, url);
		// Sets the flag on the first resource whose URL differs from currentUrl; once true, it
		// stays true until it is changed through setResourceLoading.
		if (!isResourceLoading() && !url.equals(getCurrentUrl())) {
			setResourceLoading(true);
		}
	}

	public boolean isLoading() {
		synchronized (this) {
			return this.loading;
		}
	}

	/**
	 * Callable from any thread: the watchdog is cancelled here, and the WebView stop is posted to
	 * the UI thread.
	 */
	public void stopLoading() {
		try {
			if (timeoutThread != null) {
				timeoutThread.interrupt();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (null != activity) {
			activity.runOnUiThread(new Runnable() {
				public void run() {
					webView.stopLoading();
				}
			});
		}
	}

	@Override
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		// When the Factory check fails, the WebView's own error page is left in place.
		if (!Factory.checkApplicationInfo(activity)) {
			return;
		}
		try {
			String errorMessage = null;
			// Codes of 500 and above get the maintenance message; anything lower, including
			// WebView's negative error constants, gets the no-network message.
			if (500 <= errorCode) {
				errorMessage = SettingsLoader.getMessage(Const.webviewErrorMaintenanceKey);
			} else {
				errorMessage = SettingsLoader.getMessage(Const.webviewErrorTimeOutKey);
			}
			// Round-trips the text through UTF-8 bytes, which is what can raise the checked
			// encoding exception caught below.
			errorMessage = new String(errorMessage.getBytes("UTF8"), "UTF8");
			// With a null MIME type, the WebView renders the message text as an HTML page.
			view.loadDataWithBaseURL(null, errorMessage, null, "utf-8", null);
		} catch (UnsupportedEncodingException e) {
			if (null != activity) {
				activity.runOnUiThread(new Runnable() {
					public void run() {
						Toast toast = Toast.makeText(activity, SettingsLoader.getMessage(Const.webviewErrorTimeOutKey), Toast.LENGTH_LONG);
						toast.setGravity(Gravity.CENTER, 0, 0);
						toast.show();
					}
				});
			}
		} catch (Exception e) {
			if (null != activity) {
				final String errorText = e.getMessage();
				activity.runOnUiThread(new Runnable() {
					public void run() {
						Toast toast = Toast.makeText(activity, errorText, Toast.LENGTH_LONG);
						toast.setGravity(Gravity.CENTER, 0, 0);
						toast.show();
					}
				});
			}
		}
	}

	protected String getCurrentUrl() {
		return currentUrl;
	}

	protected void setCurrentUrl(String currentUrl) {
		this.currentUrl = currentUrl;
	}

	public boolean isResourceLoading() {
		return resourceLoading;
	}

	public void setResourceLoading(boolean resourceLoading) {
		this.resourceLoading = resourceLoading;
	}
}

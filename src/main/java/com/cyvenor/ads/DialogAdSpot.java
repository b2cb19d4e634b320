/*
 * A dialog-type ad view that takes no layout options. initialize sets a match-parent overlay with
 * background alpha 200, marks the ad to show once it loads, and installs a click listener that
 * dismisses with DISMISS_OUTSIDE. Refresh stops once the dialog has been shown. The page width is
 * a percentage of the smaller of the screen width and the height below the visible window frame.
 */
package com.cyvenor.ads;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.cyvenor.common.DebugLog;

/** 
 * Dialog AdSpotView
 */
final class DialogAdSpot extends AdSpotView {

	private static final int BACKGROUND_ALPHA = 200;
	
	private static final int WIDTH_PERCENT = 95;

	protected DialogAdSpot (Context context, String spotCode,
			AdSpotTypeHandler adRequester, AdSpotListener listener) {
		super(context, spotCode, adRequester, AdSpotFactory.TYPE_DIALOG, listener, null);
	}

	@Override
	protected void initialize () {
		this.overlayHeight = ViewGroup.LayoutParams.MATCH_PARENT;
		this.overlayWidth = ViewGroup.LayoutParams.MATCH_PARENT;
		this.backgroundAlpha = BACKGROUND_ALPHA;
		this.pendingShow = true;
		this.clickListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				DebugLog.debug(DialogAdSpot.this.getClass().toString(), "catch the out of dialog click event");
				dismissWithCause(AdSpotListener.DISMISS_OUTSIDE);
			}
		};
	}
	
	@Override
	protected boolean shouldStopRefresh () {
		// Adds the shown flag to the base stop conditions, so a dialog that has been displayed is
		// not reloaded.
		return super.shouldStopRefresh() || shown;
	}

	@Override
	protected int getPageWidth() {
		int result = 0;
		final DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
		final int frameTop = getWindowFrameTop();
		// The multiply happens before the divide in integer maths. For example, 1080x1920 pixels
		// with a frame top of 63 gives min(1857, 1080) = 1080, and 1080 * 95 / 100 = 1026.
		result = Math.min(metrics.heightPixels - frameTop, metrics.widthPixels) * WIDTH_PERCENT / 100;
		// Zero display metrics produce 0; the error is logged, but 0 is still returned.
		if (result == 0) {
			DebugLog.error(this.getClass().toString(), "Error when computing the webview size. parentActivity.getResources().getDisplayMetrics() returned metrics.widthPixels : " + metrics.widthPixels + " and metrics.heightPixels " + metrics.heightPixels);
		}
		return result;
	}

	// Top of the visible window frame (below the status bar)
	private int getWindowFrameTop () {
		final Rect frame = new Rect();
		// The cast requires an Activity context; any other context throws ClassCastException.
		final Activity context = (Activity)getContext();
		final Window window = context.getWindow();
		window.getDecorView().getWindowVisibleDisplayFrame(frame);
		return frame.top;
	}
}

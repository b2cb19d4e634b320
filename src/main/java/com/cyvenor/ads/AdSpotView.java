/*
 * Shows ad pages in an overlay view. The constructor builds the view on the main thread and asks
 * the AdSpotTypeHandler for ads, and the results come back through onAdsLoaded or onAdsFailed.
 * Each HTML response has its placeholders filled and becomes an AdPage wrapping a WebView. That
 * page is swapped in as currentPage, reported as an impression once the window is visible, and a
 * refresh timer reloads ads periodically. Page JavaScript calls tapAppProcess and dismiss on this
 * object. show and dismissWithCause add and remove the view from the activity's WindowManager,
 * blocking on latches until the main thread has run the change, and every listener callback is
 * posted to the main thread.
 */
package com.cyvenor.ads;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Picture;
import android.graphics.PixelFormat;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.cyvenor.common.DebugLog;
import com.cyvenor.common.DeviceUtils;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;

/**
 * Subclasses set the layout fields (sizes, gravity, background, dialogMode, windowOverlay) in
 * initialize(), which the constructor runs before buildView reads the background fields.
 */
abstract class AdSpotView extends FrameLayout {

    /**
     * Name under which this view is exposed to page JavaScript, so the ad HTML can reach
     * tapAppProcess and dismiss.
     */
    private final static String JS_INTERFACE_NAME = "CyvenorAdsJS";

    /**
     * Placeholders in the ad HTML, numbered from 1 per slot; buildHtml formats them with the slot
     * number, e.g. the second ad replaces "{code_ad_2}".
     */
    private final static String CODE_PLACEHOLDER = "{code_ad_%d}";
    private final static String URL_PLACEHOLDER = "{url_ad_%d}";
    private final static String STYLE_PLACEHOLDER = "{style_ad_%d}";

    /**
     * Slots that received an ad get the empty style, so they keep their own CSS; slots past the ad
     * count get the hidden style.
     */
    private final static String EMPTY_STYLE = "";
    private final static String HIDDEN_STYLE = "display: none;";

    /**
     * Bound to the main looper: loads, timer ticks and JavaScript calls arrive on other threads,
     * so view changes and listener callbacks are posted here.
     */
    private final Handler handler;

    private final AdSpotTypeHandler adRequester;
    private final String spotCode;
    protected final int spotType;

    private final AdSpotListener listener;

    // Page currently displayed
    private AdPage currentPage = null;

    // Refresh
    private long refreshSeconds;

    // Visibility
    private Object visibilityLock = new Object();
    /**
     * Guarded by visibilityLock; set true after every load attempt, whether it succeeded or
     * failed.
     */
    private boolean ready;

    protected Activity activity;
    protected boolean shown;
    /**
     * When true and no page has been loaded, show reports failCause instead of adding the view.
     */
    protected boolean pendingShow;
    /**
     * Reported by show when there is no page; starts as not-loaded and onAdsFailed overwrites it
     * with the latest failure cause.
     */
    private int failCause = AdSpotListener.SHOW_NOTICE_NOT_LOADED;
    protected final SpotLayoutOptions options;

    /**
     * Attached to each AdPage when the page is built; onDismissed clears it, so pages built after
     * a dismiss have no click listener.
     */
    protected View.OnClickListener clickListener = null;
    // Background
    protected int backgroundColor = Color.BLACK;
    /**
     * Alpha 0 makes the black background fully transparent unless a subclass changes it in
     * initialize().
     */
    protected int backgroundAlpha = 0;
    /**
     * When true, show attaches the view through the WindowManager, and canShow no longer requires
     * a live activity.
     */
    protected boolean windowOverlay = true;

    /**
     * In dialog mode, new pages stay hidden until their WebView first draws, and a tap reloads
     * instead of dismissing. The back key is not intercepted, and opening a link does not dismiss.
     */
    protected boolean dialogMode = false;
    // Size and position
    protected int overlayHeight = LayoutParams.WRAP_CONTENT;
    protected int overlayWidth = LayoutParams.WRAP_CONTENT;
    protected int pageHeight = LayoutParams.WRAP_CONTENT;
    protected int pageWidth = LayoutParams.WRAP_CONTENT;
    protected int gravity = Gravity.CENTER;

    /**
     * When set, every load hides the whole view (GONE) instead of scheduling a refresh, and the
     * picture listener never makes it visible.
     */
    private boolean hideAfterLoad;

    protected int getPageWidth() {
        return pageWidth;
    }

    //////////////////////
    // Refresh timer
    //////////////////////
    private Timer refreshTimer = null;
    private Object timerLock = new Object();

    /**
     * Must not run on the main thread: buildView waits for a runnable posted to the main looper,
     * so calling it there would block forever. The first ad request is queued only after the view
     * is built.
     */
    protected AdSpotView(Context context, String spotCode, AdSpotTypeHandler adRequester, int spotType, AdSpotListener listener, SpotLayoutOptions options) {
        super(context);
        this.spotCode = spotCode;

        this.adRequester = adRequester;
        this.spotType = spotType;

        this.listener = listener;
        this.options = options;
        this.handler = new Handler(Looper.getMainLooper());

        initialize();
        buildView();
        loadCurrentAd();
    }

    /**
     * Empty hook for subclasses; runs before any view setup or ad request.
     */
    protected void initialize() {
    }

    /**
     * Runs on the WebView's JavaScript thread. Holding the view's lock keeps it from interleaving
     * with replacePage, which swaps pages under the same lock.
     */
    @JavascriptInterface
    synchronized public void tapAppProcess(final String adId) {
        if (currentPage != null) {
            sendTapEvent(currentPage, adId);
        }
    }

    private synchronized void sendTapEvent(final AdPage page, String adId) {
        // consumeAd returns an ad only for the first tap on a page. A second tap, or an id that
        // matches no ad, returns null and nothing else happens.
        AdItem ad = page.consumeAd(adId);
        if (ad != null) {

            // Stop refresh
            cancelRefresh();

            adRequester.applyAdvertisingId(ad, page.pageId);

            // Tap
            AdSpot.getManager().enqueueNotification(ad);
            // Dialog spots stay up and request a new page 500 ms later; other spots are removed
            // with DISMISS_DOWNLOAD before the click URL opens.
            if (dialogMode) {
                refreshAfterDelay();
            } else {
                dismissWithCause(AdSpotListener.DISMISS_DOWNLOAD);
            }

            // Click URL
            String clickUrl = adRequester.buildClickUrl(ad, spotCode);
            // A null or empty click URL opens nothing; a URL that no installed app handles is
            // logged and skipped.
            if (clickUrl != null && clickUrl.length() > 0) {
                final Intent intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse(clickUrl));
                // NEW_TASK is required because getContext() need not be an Activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    getContext().startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    DebugLog.debug(AdSpotView.class.toString(), "No Activity found to handle this url scheme", e);
                }
            }
        }
    }

    /**
     * Sleeps on its own thread so the tapping thread is not held; loadCurrentAd then requests
     * again using the current page's first ad, if any.
     */
    private void refreshAfterDelay() {
        // Refresh after short delay
        new Thread() {
            @Override
            public void run() {
                try {
                    Thread.sleep(500);
                } catch (Exception e) {
                    DebugLog.warn(AdSpotView.class.toString(), "Failed to wait for delayed refresh of the AdSpotView");
                }
                loadCurrentAd();
            }
        }.start();
    }

    /**
     * Called from page JavaScript. Refresh is stopped before removal so the timer cannot reload a
     * spot that is being dismissed.
     */
    @JavascriptInterface
    public void dismiss() {
        cancelRefresh();
        dismissWithCause(AdSpotListener.DISMISS_CLOSE_BUTTON);
    }

    /**
     * Blocks the caller until the main thread has applied focusability and the background. The
     * view starts INVISIBLE, and the picture listener makes it visible once a page draws.
     */
    private void buildView() {

        // setFocusable
        final CountDownLatch latch = new CountDownLatch(1);
        handler.post(new Runnable() {
            public void run() {
                setFocusable(true);
                setFocusableInTouchMode(true);

                AdSpotView.this.setVisibility(View.INVISIBLE);

                // Background color
                ColorDrawable colorDrawable = new ColorDrawable(backgroundColor);
                colorDrawable.setAlpha(backgroundAlpha);
                AdSpotView.this.setBackgroundDrawable(colorDrawable);
                latch.countDown();
            }
        });

        try {
            // An interrupted wait is only logged; the constructor continues even if the
            // main-thread setup has not run yet.
            latch.await();
        } catch (InterruptedException e) {
            DebugLog.debug(AdSpotView.class.toString(), "Failed to wait for view build", e);
        }
    }

    /**
     * Stores the activity first, because canShow, addOverlay and later removal all read it. On
     * success it blocks until the overlay has been added on the main thread, then posts onShow.
     */
    protected void show(Activity activityToUse) {

        DebugLog.debug(AdSpotView.class.toString(), "AdSpotView.show() is called");

        this.activity = activityToUse;

        // If not ready and pending show, show not shown
        if (this.currentPage == null && pendingShow) {
            showNotPossible(failCause);
            return;
        }

        // canShow fails only for non-overlay spots whose activity is null or finishing; that case
        // reports SHOW_ERROR_GUI.
        if (canShow()) {
            CountDownLatch latch = new CountDownLatch(1);
            // Add view
            addOverlayOf(latch);

            try {
                latch.await();
            } catch (InterruptedException e) {
                DebugLog.debug(AdSpotView.class.toString(), "Failed to wait for view show", e);
            }
            // Notify shown
            notifyShown();

        } else {
            // Cannot show
            showNotPossible(AdSpotListener.SHOW_ERROR_GUI);
        }
    }

    /**
     * Reads the activity under the lock and removes the overlay on the UI thread only while that
     * activity is alive, then runs onDismissed under the lock. When called from the UI thread, as
     * the back key does, runOnUiThread runs the removal immediately, so the wait returns. Once
     * onDismissed has cleared the activity, a later dismiss still runs onDismissed but skips
     * removal.
     */
    protected void dismissWithCause(int cause) {
        final Activity activityToUse;
        synchronized (this) {

            DebugLog.debug(this.getClass().toString(), "dismiss for cause " + cause);
            activityToUse = activity;
        }

        // The lock is not held while waiting for the UI thread: a page queued there takes it
        if (activityToUse != null && !activityToUse.isFinishing()) {
            final CountDownLatch latch = new CountDownLatch(1);
            activityToUse.runOnUiThread(new Runnable() {
                public void run() {
                    removeOverlay();
                    latch.countDown();
                }
            });

            try {
                latch.await();
            } catch (InterruptedException e) {
                DebugLog.debug(AdSpotView.class.toString(), "Failed to wait for dismiss process", e);
            }
        }

        synchronized (this) {
            onDismissed(cause);
        }
    }

    /**
     * Does nothing for non-overlay spots. An add that the WindowManager rejects is logged, and
     * show still reports onShow.
     */
    private void addOverlay() {
        if (this.isWindowOverlay()) {

            DebugLog.debug(this.getClass().toString(), "Overlay is added to the WindowManager");

            try {
                WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
                wm.addView(AdSpotView.this, createLayoutParams());
            } catch (RuntimeException e) {
                DebugLog.debug(AdSpotView.class.toString(), "Failed to show the overlay", e);
            }
        }
    }

    /**
     * The shown flag stops a second add of the same view. An impression is reported right away if
     * a page already exists, and the latch is counted down on every path so show never waits
     * forever.
     */
    private void addOverlayOf(final CountDownLatch latch) {
        handler.post(new Runnable() {
            public void run() {
                if (!shown) {
                    shown = true;
                    addOverlay();
                    synchronized (AdSpotView.this) {
                        if (isWindowVisible() && currentPage != null) {
                            currentPage.reportImpression();
                        }
                    }
                }
                latch.countDown();
            }
        });
    }

    /**
     * Skipped when no activity is stored, e.g. after onDismissed; removal errors are logged only.
     */
    private void removeOverlay() {
        if (this.isWindowOverlay() && activity != null) {

            DebugLog.debug(this.getClass().toString(), "Overlay is removed from the WindowManager");

            try {
                WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
                wm.removeView(AdSpotView.this);
            } catch (RuntimeException e) {
                DebugLog.debug(AdSpotView.class.toString(), "Failed to remove the overlay", e);
            }
        }
    }

    /**
     * Example: with windowOverlay false and the activity finishing, this returns false; with
     * windowOverlay true, it returns true regardless of the activity.
     */
    private boolean canShow() {
        // windowOverlay && activity.isFinishing -> Can show
        if (!windowOverlay) {
            if (activity == null || activity.isFinishing()) {
                DebugLog.debug("Cannot show because activity is no more displayed");
                return false;
            }
        }
        return true;
    }

    private void notifyShown() {
        DebugLog.debug(AdSpotView.class.toString(), "onShow() is called");
        if (listener != null) {
            handler.post(new Runnable() {
                public void run() {
                    listener.onShow();
                }
            });
        }
    }

    /**
     * Posts onShowNotPossible to the main thread with the given cause, from show's two failure
     * paths.
     */
    protected void showNotPossible(final int cause) {

        DebugLog.debug(AdSpotView.class.toString(), "onShowNotPossible() is called");

        if (listener != null) {
            handler.post(new Runnable() {
                public void run() {
                    listener.onShowNotPossible(cause);
                }
            });
        }
    }

    protected String getSpotCode() {
        return spotCode;
    }

    protected int getSpotType() {
        return spotType;
    }

    /**
     * Called with the view's lock held. It drops the click listener and activity, so later
     * removals are skipped, and posts onDismiss to the main thread.
     */
    private void onDismissed(final int cause) {
        clickListener = null;
        if (listener != null) {
            handler.post(new Runnable() {
                public void run() {
                    listener.onDismiss(cause);
                }
            });
        }
        activity = null;
    }

    protected void setRefreshSeconds(long refreshSecond) {
        this.refreshSeconds = refreshSecond;
    }

    /**
     * Number of HTML slots in a page; buildHtml hides the slots numbered from ads.size()+1 up to
     * this count.
     */
    protected int getAdSlotCount() {
        return 1;
    }

    protected void setHideAfterLoad(boolean hideAfterLoad) {
        this.hideAfterLoad = hideAfterLoad;
    }

    protected boolean isWindowOverlay() {
        return windowOverlay;
    }

    protected void setWindowOverlay(boolean windowOverlay) {
        this.windowOverlay = windowOverlay;
    }

    /**
     * Example: with refreshSeconds at 0, calling this with 30 sets 30; with 60 already set, it
     * stays 60. Values of 0 or less leave refresh off in scheduleRefresh.
     */
    protected void setRefreshSecondsIfUnset(long refreshSeconds) {
        if (this.refreshSeconds <= 0) {
            this.refreshSeconds = refreshSeconds;
        }
    }

    /**
     * Runs from the constructor, the timer thread and the delayed-refresh thread. A page with ads
     * sends its first ad's type and code with the request; otherwise both are null.
     */
    private void loadCurrentAd() {
        if (currentPage != null && currentPage.ads.size() > 0) {
            AdItem ad = currentPage.ads.get(0);
            adRequester.enqueueRequest(this, String.valueOf(ad.getAdType()), ad.getCode());
        } else {
            adRequester.enqueueRequest(this, null, null);
        }
    }

    /**
     * The page swap is only posted here, so the timer and ready flag are set before the new page
     * is actually on screen.
     */
    protected void onAdsLoaded(String html, List<AdItem> ads) {
        replacePage(html, ads);
        scheduleRefresh();
        setReady(true);
    }

    /**
     * An unconsumed page stays on screen after a failed load; only a page that was tapped is
     * cleared, and only outside dialog mode, since replacePage then shows a null page.
     */
    protected void onAdsFailed(int cause) {
        failCause = cause;
        if (currentPage != null && currentPage.isConsumed()) {
            // Consumed: remove the page
            replacePage(null, null);
        }
        scheduleRefresh();
        setReady(true);
    }

    protected void setReady(boolean ready) {
        synchronized (visibilityLock) {
            this.ready = ready;
        }
    }

    protected boolean isReady() {
        synchronized (visibilityLock) {
            return ready;
        }
    }

    /**
     * Runs on the main thread under the view's lock. A new page is inserted at index 0, behind
     * existing children. Outside dialog mode it is shown at once; in dialog mode it waits for its
     * WebView's first picture. A null html or ads yields no page, which clears the current one
     * outside dialog mode.
     */
    private void replacePage(final String html, final List<AdItem> ads) {
        handler.post(new Runnable() {
            public void run() {
                synchronized (AdSpotView.this) {
                    AdPage page = null;
                    if (html != null && ads != null) {
                        String formattedhtml = buildHtml(html, ads);
                        page = new AdPage(formattedhtml, ads);
                    }
                    if (page != null) {
                        AdSpotView.this.addView(page, 0);
                    }

                    if (!dialogMode) {
                        showPage(page);
                    }
                }
            }
        });
    }

    /**
     * Example: one ad with getAdSlotCount() returning 3. Slot 1 gets that ad's code, image URL and
     * an empty style, and slots 2 and 3 get "display: none;". The code and URL placeholders of
     * slots 2 and 3 are left as they are.
     */
    protected String buildHtml(String html, List<AdItem> ads) {
        // HTML
        // Code and Image URL
        String formattedHtml = html;
        for (int i = 0; i < ads.size(); i++) {
            // Replace spot and image
            formattedHtml = formattedHtml.replace(String.format(CODE_PLACEHOLDER, i + 1), ads.get(i).getCode())
                    .replace(String.format(URL_PLACEHOLDER, i + 1), ads.get(i).getImageUrl())
                    .replace(String.format(STYLE_PLACEHOLDER, i + 1), EMPTY_STYLE);
        }
        for (int i = ads.size(); i < getAdSlotCount(); i++) {
            // Hide unnecessary slots
            formattedHtml = formattedHtml.replace(String.format(STYLE_PLACEHOLDER, i + 1), HIDDEN_STYLE);
        }
        return formattedHtml;
    }

    /**
     * Runs on the main thread, from replacePage or the picture listener. It removes the previous
     * page view, makes the new one visible and reports its impression if the window is not GONE.
     */
    private void showPage(AdPage page) {
        if (currentPage != null) {
            removeView(currentPage);
        }
        currentPage = page;

        if (currentPage != null) {
            currentPage.setVisibility(VISIBLE);
        }

        synchronized (this) {
            if (isWindowVisible() && currentPage != null) {
                currentPage.reportImpression();
            }
        }
    }

    /**
     * True when the window is GONE, or when an overlay spot has no live activity, as after
     * onDismissed clears it.
     */
    protected boolean shouldStopRefresh() {
        return !isWindowVisible() || (windowOverlay && (activity == null || activity.isFinishing()));
    }

    /**
     * A tapped page skips the screen and foreground checks, so the refresh timer can reload after
     * a tap even in the background.
     */
    public boolean isVisibleToUser() {

        // Skip visibility testing once an ad was tapped
        if (currentPage != null && currentPage.consumed) {
            return true;
        }

        if (!DeviceUtils.isScreenVisible(getContext())) {
            DebugLog.debug(AdSpotView.class.toString(), "Application is not visible (screen off or behind screen lock)");
            return false;
        }

        if (!DeviceUtils.isAppInForeground(getContext())) {
            DebugLog.debug(AdSpotView.class.toString(), "Application is not in foreground");
            return false;
        }

        return true;
    }

    /**
     * With hideAfterLoad set, the view is hidden and no timer starts. Otherwise any previous timer
     * is replaced by one that ticks every refreshSeconds on its own thread. A tick while not
     * visible just waits for the next period; a visible tick cancels the timer and loads, and that
     * load's result starts a fresh timer.
     */
    private void scheduleRefresh() {

        if (hideAfterLoad) {
            handler.post(new Runnable() {
                public void run() {
                    AdSpotView.this.setVisibility(View.GONE);
                }
            });
            return;
        }

        if (this.refreshSeconds > 0) {
            // Start the timer
            synchronized (timerLock) {
                // A load that finished meanwhile may have started one already
                if (refreshTimer != null) {
                    refreshTimer.cancel();
                }
                refreshTimer = new Timer();
                TimerTask timerTask = new TimerTask() {
                    public void run() {
                        synchronized (AdSpotView.this) {

                            DebugLog.debug(AdSpotView.class.toString(), "Timer time over " + spotCode);

                            if (shouldStopRefresh()) {
                                refreshTimer.cancel();
                                refreshTimer = null;
                                return;
                            }

                            if (isVisibleToUser()) {
                                // Stop timer meanwhile
                                refreshTimer.cancel();
                                refreshTimer = null;
                                loadCurrentAd();
                            }
                        }
                    }
                };

                // Example: refreshSeconds 30 gives a first tick at 30000 ms and then one every
                // 30000 ms.
                long timeMs = refreshSeconds * 1000;
                refreshTimer.scheduleAtFixedRate(timerTask, timeMs, timeMs);
            }
        }
    }

    /**
     * Cancels the timer but keeps the reference; the next scheduleRefresh cancels it again and
     * replaces it, which Timer permits.
     */
    private void cancelRefresh() {
        synchronized (timerLock) {
            if (refreshTimer != null) {
                refreshTimer.cancel();
            }
        }
    }

    /**
     * For overlay spots, the impression is reported once the WindowManager attaches the view, and
     * the layout parameters are reapplied.
     */
    @Override
    public void onAttachedToWindow() {
        if (this.isWindowOverlay()) {
            synchronized (this) {
                if (isWindowVisible() && currentPage != null) {
                    currentPage.reportImpression();
                }
            }
            updateOverlayLayout();
        } else {
            super.onAttachedToWindow();
        }
    }

    private void updateOverlayLayout() {
        try {
            WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
            wm.updateViewLayout(this, createLayoutParams());
        } catch (RuntimeException e) {
            DebugLog.debug(this.getClass().toString(), "Error when updating view layout", e);
        }
    }

    /**
     * Dialog mode uses a non-focusable attached-dialog window. Every mode lets touches outside the
     * view reach the windows behind and receive ACTION_OUTSIDE events, and clears
     * FLAG_LAYOUT_IN_SCREEN.
     */
    private WindowManager.LayoutParams createLayoutParams() {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();

        // Size
        params.height = overlayHeight;
        params.width = overlayWidth;

        // Position
        params.format = PixelFormat.RGBA_8888;
        params.gravity = gravity;
        params.verticalMargin = 0;
        params.horizontalMargin = 0;

        if (dialogMode) {
            params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
            params.type = WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG;
        }

        // Input
        params.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        params.flags &= ~WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
        params.flags |= WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
        return params;
    }

    /**
     * Only GONE counts as hidden; an INVISIBLE window still counts as visible.
     */
    protected boolean isWindowVisible() {
        return getWindowVisibility() != View.GONE;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only the first ACTION_DOWN of BACK outside dialog mode dismisses; repeats, other keys
        // and dialog spots get default handling. Keys reach this view because buildView makes it
        // focusable.
        if (dialogMode || event.getRepeatCount() != 0 || event.getAction() != KeyEvent.ACTION_DOWN || event.getKeyCode() != KeyEvent.KEYCODE_BACK) {
            return super.dispatchKeyEvent(event);
        }
        DebugLog.debug(AdSpotView.class.toString(), "Back button click event");
        dismissWithCause(AdSpotListener.DISMISS_BACK_BUTTON);
        return true;
    }

    /**
     * One ad response: its HTML, its ads and a random pageId that every ad takes as its impression
     * id. consumed flips on the first tap, and impressionSent allows one impression request per
     * page.
     */
    class AdPage extends RelativeLayout {

        private final WebView webView;
        private boolean consumed;
        private boolean pictureShown;

        /**
         * Locked on the page, so calls from the main thread and from the view's lock both send the
         * request at most once.
         */
        protected synchronized void reportImpression() {
            if (!impressionSent) {
                impressionSent = true;
                adRequester.sendAdRequest(pageId, spotCode, ads);
            }
        }

        private boolean impressionSent;

        private final List<AdItem> ads;
        private final String html;
        private final String pageId;

        /**
         * The page starts INVISIBLE until showPage makes it visible. The WebView is centred and
         * sized by the page width and height, and the HTML is loaded with a null base URL.
         */
        protected AdPage(String formattedhtml, List<AdItem> ads) {
            super(AdSpotView.this.getContext());
            this.html = formattedhtml;
            this.ads = ads;
            this.pageId = UUID.randomUUID().toString();
            for (AdItem ad : ads) {
                ad.setImpressionId(pageId);
            }
            webView = createWebView();

            setVisibility(View.INVISIBLE);
            LayoutParams params = new RelativeLayout.LayoutParams(getPageWidth(), pageHeight);
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
            addView(webView, params);

            // The listener is captured only when the page is built; later changes to clickListener
            // don't reach existing pages.
            if (clickListener != null) {
                setOnClickListener(clickListener);
            }

            // Load HTML
            webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
        }

        private WebView createWebView() {
            // Load ad
            WebView web = new WebView(getContext());
            web.setHorizontalScrollBarEnabled(false);
            web.setVerticalScrollBarEnabled(false);

            // Transparent
            web.setBackgroundColor(Color.TRANSPARENT);
            // A software layer is requested through reflection on API 11 and later; any failure
            // leaves the default layer.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                try {
                    Method method = View.class.getMethod("setLayerType", int.class, Paint.class);
                    method.invoke(web, View.LAYER_TYPE_SOFTWARE, null);
                } catch (Exception e) {
                }
            }

            // JavaScript must be on for the HTML to call tapAppProcess and dismiss through
            // CyvenorAdsJS; the cache is bypassed on every load.
            web.getSettings().setJavaScriptEnabled(true);
            web.addJavascriptInterface(AdSpotView.this, JS_INTERFACE_NAME);
            web.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
            web.getSettings().setDefaultTextEncodingName("utf-8");

            web.setWebChromeClient(new WebChromeClient() {
                public void onConsoleMessage(String message,
                        int lineNumber, String sourceId) {
                    DebugLog.debug(AdSpotView.class.toString(), "JS console : [" + message + "] at line " + lineNumber);
                }
            });

            web.setWebViewClient(new WebViewClient() {
                // Every navigation the page attempts is handed to an external app and never loaded
                // in the WebView (return true); non-dialog spots are then dismissed with
                // DISMISS_OPEN_URL.
                public boolean shouldOverrideUrlLoading(WebView view, String url) {

                    // Open the URL
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    try {
                        getContext().startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        DebugLog.debug(AdSpotView.class.toString(), "No Activity found to handle this url scheme", e);
                    }

                    // Close the Ad View
                    if(!dialogMode) {
                        dismissWithCause(AdSpotListener.DISMISS_OPEN_URL);
                    }

                    return true;
                }
            });

            // Runs on each redraw, but pictureShown limits the work to the first qualifying
            // picture: the outer view not yet VISIBLE, or a dialog page whose impression is
            // unsent.
            web.setPictureListener(new WebView.PictureListener() {

                public void onNewPicture(WebView view, Picture arg1) {
                    synchronized (view) {
                        if (!hideAfterLoad && !pictureShown) {

                            if (AdSpotView.this.getVisibility() != View.VISIBLE
                                    // If dialog mode, wait impression sent
                                    || (dialogMode && !impressionSent)) {
                                pictureShown = true;
                                AdSpotView.this.setVisibility(View.VISIBLE);
                                if (dialogMode) {
                                    // Webview rendered, show
                                    showPage(AdPage.this);
                                } else {
                                    if (isWindowVisible() && currentPage != null) {
                                        currentPage.reportImpression();
                                    }
                                }
                            }

                        }
                    }
                }
            });
            return web;
        }

        protected synchronized boolean isConsumed() {
            return consumed;
        }

        /**
         * Example: a page with ads "A" and "B". Tapping "B" marks the page consumed, gives B a
         * click id and returns it; a later tap on "A" returns null.
         */
        protected synchronized AdItem consumeAd(String id) {
            if (!consumed) {
                consumed = true;
                for (AdItem ad : ads) {
                    if (ad.getCode().equals(id)) {
                        ad.generateClickId();
                        return ad;
                    }
                }
            }
            return null;
        }
    }
}

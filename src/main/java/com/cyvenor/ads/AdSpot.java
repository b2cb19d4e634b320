/*
 * Public entry point for showing ads. initialize creates one AdSpot whose AdSpotFactory builds
 * every ad view; the nested Banner, BigBanner, RectangleBanner, Icon and Interstitial classes
 * gather options, then queue work on their own WorkerThread, where createAdSpot builds the view
 * and show or dismiss acts on it, so requests made on one object run in the order made. Offerwall
 * passes its settings to the offerwall Factory or JSController and records itself in a static
 * field that isInitialized reads. Tasks that create a view check instance first and only log an
 * error if AdSpot was not initialized.
 */
package com.cyvenor.ads;

import android.app.Activity;
import android.content.Context;
import android.webkit.WebView;

import com.cyvenor.ads.offerwall.AdSpotOfferwallReceiver;
import com.cyvenor.ads.offerwall.Const;
import com.cyvenor.ads.offerwall.Factory;
import com.cyvenor.ads.offerwall.JSController;
import com.cyvenor.common.DebugLog;
import com.cyvenor.common.WorkerTask;
import com.cyvenor.common.WorkerThread;

/**
 * CyvenorAdSpotでは以下の広告枠のうち1つ以上を使用して広告を表示します。
 * <p>
 * <b>アイコン</b><br>
 * <table>
 * <tr><td align="right">広告枠 : </td><td>{@link AdIcon}</td></tr>
 * <tr><td align="right">メソッド : </td><td>{@link AdSpot.Icon#show(Activity)}</td></tr>
 * <tr><td align="right">XMLレイアウトタグ :</td><td>&lt;com.cyvenor.ads.AdIcon /&gt;</td></tr>
 * </table>
 * </p>
 * <p>
 * <b>バナー</b><br>
 * <table>
 * <tr><td align="right">広告枠 :</td><td>{@link AdBanner}</td></tr>
 * <tr><td align="right">メソッド :</td><td>{@link AdSpot.Banner#show(Activity)}</td></tr>
 * <tr><td align="right">XMLレイアウトタグ :</td><td>&lt;com.cyvenor.ads.AdBanner /&gt;</td></tr>
 * </table>
 * </p>
 * <p>
 * <b>BIGバナー</b><br>
 * <table>
 * <tr><td align="right">広告枠 :</td><td>{@link AdBanner}</td></tr>
 * <tr><td align="right">メソッド :</td><td>{@link AdSpot.BigBanner#show(Activity)}</td></tr>
 * </table>
 * </p>
 * <p>
 * <b>長方形バナー</b><br>
 * <table>
 * <tr><td align="right">広告枠 :</td><td>{@link AdBanner}</td></tr>
 * <tr><td align="right">メソッド :</td><td>{@link AdSpot.RectangleBanner#show(Activity)}</td></tr>
 * </table>
 * </p>
 * <p>
 * <b>オーバーレイ</b><br>	
 * <table>
 * <tr><td align="right">メソッド :</td><td>{@link AdSpot.Interstitial#show(Activity)}</td></tr>
 * </table>
 * </p>
 * <p>
 * <b>オファーウォール</b><br>
 * <table>
 * <tr><td align="right">メソッド :</td><td>{@link AdSpot.Offerwall#launch(Activity, String, String)}</td></tr>
 * </table>
 * </p>
 */
public final class AdSpot {
	
	/**
	 * Created once by initialize and never reset, so the first Context passed is the one kept.
	 */
	private static AdSpot instance = null;
	/**
	 * Set by Offerwall.initialize or initializeJs once they get past the instance check; the
	 * latest call wins.
	 */
	private static Offerwall offerwall = null;
	private final AdSpotFactory manager;
	
	private AdSpot(Context context) {
		this.manager = new AdSpotFactory(context);
	}
	
	/**
	 * 初期化します。<br>
	 * Offerwall以外のAdSpotを利用する場合は利用前に呼び出してください。
	 * @param context Contextインスタンス
	 */
	public static synchronized void initialize(Context context) {
		// Repeated calls are ignored; synchronized so two threads cannot both create an instance.
		if (instance == null) {
			instance = new AdSpot(context);
		}
	}

	/**
	 * 初期化済みの場合はマネージャーを返します。未初期化の場合はnullです。
	 * @hide
	 */
	protected static synchronized AdSpotFactory getManager() {
		// Null until initialize has run; AdItem relies on this for package, install and config
		// data.
		if (instance != null) {
			return instance.manager;
		}
		return null;
	}

	/**
	 * オファーウォールを扱います。
	 */
	public static final class Offerwall {
		final private Activity activity;
		final private String spotCode;
		private AdSpotOfferwallReceiver receiver = null;
		private boolean testMode = false;
		
		public Offerwall(final Activity activity, String spotCode) {
			this.activity = activity;
			this.spotCode = spotCode;
		}

		/**
		 * 初期化し、オファーウォールを開始可能にします。
		 */
		public void initialize() {
			// Without AdSpot initialized this only logs, and offerwall stays unset, so
			// isInitialized keeps returning false.
			if (instance == null) {
				DebugLog.error("You must call Cyvenor.initialize() before to use AdSpot.");
				return;
			}
			// setReceiver() and setTestMode() must be called before this, because their values are
			// read only here.
			int offerwallType = this.testMode == true ? Const.SDK_MODE_TEST : Const.SDK_MODE_PRODUCTION;
			Factory.initialize(this.activity, this.receiver, this.spotCode, offerwallType);
			// Recorded after Factory.initialize returns; isInitialized also waits for Factory to
			// report its own initialization finished.
			AdSpot.offerwall = this;
		}

		/**
		 * AdSpotからのイベント受信を設定します。
		 */
		public Offerwall setReceiver(AdSpotOfferwallReceiver receiver) {
			this.receiver = receiver;
			return this;
		}

		/**
		 * テストモードのAdSpotを利用する場合は true を設定します。
		 */
		public Offerwall setTestMode(boolean testMode) {
			this.testMode = testMode;
			return this;
		}

		/**
		 * 現在のオファーウォール状態が開始可能であるか判定します。
		 * @return trueの場合、オファーウォール開始可能。falseの場合、不可能。
		 */
		public static boolean isInitialized() {
			// Both conditions are needed: a recorded Offerwall and a finished Factory
			// initialization.
			if (offerwall == null) {
				return false;
			}
			return Factory.isInitializationFinished();
		}

		/**
		 * オファーウォールを開始します。
		 * @param activity Activityインスタンス
		 * @param endUserId エンドユーザーID。未定の場合はnull
		 * @param scenario シナリオ
		 */
		public static void launch(Activity activity, final String endUserId, final String scenario) {
			// Static and passes straight to Factory; it does not consult isInitialized.
			Factory.launchOfferWall(activity, endUserId, scenario);
		}

		/**
		 * インストール報告を実行します。
		 */
		public static void confirmRewards() {
			Factory.runInstallReport();
		}

		/**
		 * HTMLを利用してオファーウォールを構築する場合はこのメソッドで初期化します。
		 * @param webView WebViewインスタンス
		 */
		public void initializeJs(WebView webView) {
			if (instance == null) {
				DebugLog.error("You must call Cyvenor.initialize() before to use AdSpot.");
				return;
			}
            // Same mode choice and same static record as initialize(), but the offerwall is driven
            // through the given WebView by JSController instead of Factory.
            int offerwallType = this.testMode == true ? Const.SDK_MODE_TEST : Const.SDK_MODE_PRODUCTION;
            JSController.start(this.activity, webView, this.spotCode, offerwallType);
            AdSpot.offerwall = this;
		}
	}


	/**
	 * One-shot overlay: load() once, show() once, then dismiss(); each Interstitial owns a worker
	 * thread started in its constructor, and every task runs there in call order.
	 */
	public static final class Interstitial {
		private final Context context;
		private final String spotCode;
		private final WorkerThread worker;
		/**
		 * Set on the calling thread by load(); it freezes the listener and is required by show()
		 * and dismiss().
		 */
		private boolean loadRequested;
		/**
		 * Read and written only inside worker tasks, so a second show() sees the value left by the
		 * first.
		 */
		private boolean shown;
		private AdSpotListener listener;
		private AdSpotView adView;

		public Interstitial(Context context, String spotCode) {
			this.context = context;
			this.spotCode = spotCode;
			this.worker = new WorkerThread();
			this.worker.start();
		}

		public Interstitial setAdSpotListener(AdSpotListener listener) {
			// After load() a new listener is ignored, keeping the one the load task passes to
			// createAdSpot.
			if (this.loadRequested == false) {
				this.listener = listener;
			}
			return this;
		}

		public Interstitial load() {
			// Later load() calls do nothing, so at most one view is built per Interstitial.
			if (this.loadRequested == false) {
				this.loadRequested = true;
				WorkerTask task = new WorkerTask() {
					@Override
					public void execute() {
						if (instance == null) {
							DebugLog.error("You must call Cyvenor.initialize() before to use AdSpot.");
							return;
						}
						DebugLog.debug(Interstitial.class.toString(), "Build view for overlay");
						// Built with TYPE_DIALOG and the listener; adView stays null if initialize
						// was never called.
						adView = instance.manager.createAdSpot(context, spotCode, AdSpotFactory.TYPE_DIALOG, listener, null, true);
					}
				};
				this.worker.enqueue(task);
			}
			return this;
		}

		/**
		 * False until the load task has assigned adView and the view reports itself ready.
		 */
		public boolean isLoaded() {
			if (this.adView != null) {
				return this.adView.isReady();
			}
			return false;
		}

		/**
		 * The show task is queued behind the load task on the same worker, so createAdSpot has
		 * returned before the check runs, but the view may still not be ready.
		 */
		public void show(final Activity activity) {
			if (this.loadRequested == false) {
				DebugLog.error("load() method must be called before to call show()");
				return;
			} else if (activity == null) {
				DebugLog.error("passed Activity instance cannot be null");
				return;
			}
			WorkerTask task = new WorkerTask() {
				@Override
				public void execute() {
					DebugLog.debug(Interstitial.class.toString(), "Try to show overlay");
					/* 既に表示済みの場合は実行しない */
					if (shown == false) {
						if (isLoaded()) {
							// Marked before showing, so any later show() is refused.
							shown = true;
							DebugLog.debug(Interstitial.class.toString(), "Overlay is loaded");
							adView.show(activity);
						} else {
							DebugLog.error("load is not finished");
							if (listener != null) {
								// onShowNotPossible runs on the UI thread, not on the worker.
								activity.runOnUiThread(new Runnable(){
									@Override
									public void run() {
										listener.onShowNotPossible(AdSpotListener.SHOW_NOTICE_NOT_LOADED);
									}
								});
							}
						}
					} else {
						DebugLog.error("Show has already been called and processed. You must load another interstitial");
					}
				}
			};
			this.worker.enqueue(task);
		}

		public void dismiss() {
			if (this.loadRequested == false) {
				DebugLog.error("load() method must be called before to call dismiss()");
				return;
			}
			// Queued like show(), so it runs after any pending show task.
			WorkerTask task = new WorkerTask() {
				@Override
				public void execute() {
					if (adView != null) {
						adView.dismissWithCause(AdSpotListener.DISMISS_METHOD_CALL);
					}
					// Unlike the banner and icon dismiss(), this also interrupts the worker
					// thread.
					worker.interrupt();
				}
			};
			this.worker.enqueue(task);
		}
	}

	/**
	 * Show a rectangle 
	 */
	public static final class RectangleBanner extends BannerBase {
		public RectangleBanner(Context context, String spotCode) {
			super(context, spotCode, AdSpotFactory.TYPE_RECTANGLE);
		}

		/**
		 * Covariant overrides so chained calls keep the RectangleBanner type; BigBanner and Banner
		 * follow the same pattern.
		 */
		@Override
		public RectangleBanner show(final Activity activity) {
			return (RectangleBanner)super.show(activity);
		}

		@Override
		public RectangleBanner setPosition(int position) {
			return (RectangleBanner)super.setPosition(position);
		}

		@Override
		public RectangleBanner setFitScreenWidth(boolean value) {
			return (RectangleBanner)super.setFitScreenWidth(value);
		}
	}

	/**
	 * A banner built with TYPE_BIG.
	 */
	public static final class BigBanner extends BannerBase {
		public BigBanner(Context context, String spotCode) {
			super(context, spotCode, AdSpotFactory.TYPE_BIG);
		}

		@Override
		public BigBanner show(final Activity activity) {
			return (BigBanner)super.show(activity);
		}

		@Override
		public BigBanner setPosition(int position) {
			return (BigBanner)super.setPosition(position);
		}

		@Override
		public BigBanner setFitScreenWidth(boolean value) {
			return (BigBanner)super.setFitScreenWidth(value);
		}
	}

	public static final class Banner extends BannerBase {
		public Banner(Context context, String spotCode) {
			super(context, spotCode, AdSpotFactory.TYPE_NORMAL);
		}

		@Override
		public Banner show(final Activity activity) {
			return (Banner)super.show(activity);
		}

		@Override
		public Banner setPosition(int position) {
			return (Banner)super.setPosition(position);
		}

		@Override
		public Banner setFitScreenWidth(boolean value) {
			return (Banner)super.setFitScreenWidth(value);
		}
	}

	// バナー用インスタンス
	public static abstract class BannerBase {
		private final Context context;
		private final String spotCode;
		private final SpotLayoutOptions options;
		private final WorkerThread worker;
		protected final int adType;
		/**
		 * Replaced by each show(); dismiss() acts on the latest view only.
		 */
		private AdSpotView adView;

		/**
		 * Each banner owns a worker, whose thread runs only while it has tasks. show() and dismiss()
		 * run in call order.
		 */
		protected BannerBase(Context context, String spotCode, int adType) {
			this.context = context;
			this.spotCode = spotCode;
			this.adType = adType;
			this.options = new SpotLayoutOptions();
			this.worker = new WorkerThread();
			this.worker.start();
		}

		/**
		 * options is one shared object read when a show task runs or build() is called, so set
		 * position and width first.
		 */
		public BannerBase setPosition(int bannerPosition) {
			this.options.setBannerPosition(bannerPosition);
			return this;
		}

		public BannerBase setFitScreenWidth(boolean fitScreenWidth) {
			this.options.setBannerFitScreenWidth(fitScreenWidth);
			return this;
		}

		/**
		 * Builds the view directly on the calling thread, without the worker or the instance
		 * check.
		 */
		public AdBanner build() {
			return new AdBanner(this.context, this.options, this.spotCode, this.adType);
		}

		public BannerBase show(final Activity activity) {
			WorkerTask task = new WorkerTask() {
				@Override
				public void execute() {
					if (instance == null) {
						DebugLog.error("You must call Cyvenor.initialize() before to use AdSpot.");
						return;
					}
					// Banners get no listener, and options are read here, when the task runs.
					adView = instance.manager.createAdSpot(context, spotCode, adType, null, options, true);
					adView.show(activity);
				}
			};
			this.worker.enqueue(task);
			return this;
		}

		/**
		 * Queued behind earlier show() tasks, so it dismisses the view they created; before any
		 * show() it does nothing.
		 */
		public void dismiss() {
			WorkerTask task = new WorkerTask() {
				@Override
				public void execute() {
					if (adView != null) {
						adView.dismissWithCause(AdSpotListener.DISMISS_METHOD_CALL);
					}
				}
			};
			this.worker.enqueue(task);
		}
	}

	// アイコン用インスタンス
	public static final class Icon {
		private final Context context;
		private final String spotCode;
		private final SpotLayoutOptions options;
		private final WorkerThread worker;
		private AdSpotView adView;

		public Icon(Context context, String spotCode) {
			this.context = context;
			this.spotCode = spotCode;
			this.options = new SpotLayoutOptions();
			this.worker = new WorkerThread();
			this.worker.start();
		}

		/**
		 * Count, position and orientation go into options, which build() and each queued show
		 * read, so set them first.
		 */
		public Icon setCount(int iconCount) {
			this.options.setIconCount(iconCount);
			return this;
		}

		public Icon setPosition(int iconPosition) {
			this.options.setIconPosition(iconPosition);
			return this;
		}

		public Icon setOrientation(int iconOrientation) {
			this.options.setIconOrientation(iconOrientation);
			return this;
		}

		/**
		 * Built on the calling thread, outside the worker.
		 */
		public AdIcon build() {
			return new AdIcon(this.context, this.options, this.spotCode);
		}

		public Icon show(final Activity activity) {
			WorkerTask task = new WorkerTask() {
				@Override
				public void execute() {
					if (instance == null) {
						DebugLog.error("You must call Cyvenor.initialize() before to use AdSpot.");
						return;
					}
					// Uses the icon type with the icon options. As with banners, each show()
					// replaces adView.
					adView = instance.manager.createAdSpot(context, spotCode, AdSpotFactory.TYPE_TABLE, null, options, true);
					adView.show(activity);
				}
			};
			this.worker.enqueue(task);
			return this;
		}

		/**
		 * Runs after queued show() tasks; does nothing if none has created a view yet.
		 */
		public void dismiss() {
			WorkerTask task = new WorkerTask() {
				@Override
				public void execute() {
					if (adView != null) {
						adView.dismissWithCause(AdSpotListener.DISMISS_METHOD_CALL);
					}
				}
			};
			this.worker.enqueue(task);
		}
	}
}

package com.cyvenor.ads;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.util.SparseArray;

import com.cyvenor.common.Config;
import com.cyvenor.common.DebugLog;
import com.cyvenor.common.HttpClient;
import com.cyvenor.common.Notification;
import com.cyvenor.common.NotificationQueue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/** 
 * Base factory used to create/manage AdSpotViews
 */
final class AdSpotFactory {

	/*
	 * All the constants for the various spot size
	 */
	protected static final int TYPE_TABLE = 1;
	protected static final int TYPE_DIALOG = 2;
	protected static final int TYPE_NORMAL = 3;
	protected static final int TYPE_BIG = 4;
	protected static final int TYPE_RECTANGLE = 5;

	private final ExecutorService executor;

	private final SparseArray<AdSpotTypeHandler> handlers;
	private final PackageManager packageManager;
	private final String packageName;
	private Object lock = new Object();
	private Config config;
	private NotificationQueue notificationScheduler;
	
	/**
	 * Each handler keeps one pool thread for good. Five threads therefore cover the five type
	 * constants, and any handler beyond the fifth would never run.
	 */
	private static final int THREAD_POOL_SIZE = 5;

	
	protected AdSpotFactory (Context context) { 
		this.executor = Executors.newFixedThreadPool(THREAD_POOL_SIZE);
		this.handlers = new SparseArray<AdSpotTypeHandler>();
		this.packageManager = context.getPackageManager();
		this.packageName = context.getPackageName();
		initSeparately(context);
	}

	private void initSeparately (final Context context) {
		// The worker counts the latch down only after taking lock. Once await returns, the worker
		// holds lock until config and the notification queue exist. The empty synchronized(lock)
		// blocks elsewhere rely on this. Counting down before taking lock would let them pass
		// early and see null fields.
		final CountDownLatch latch = new CountDownLatch(1);

		new Thread() {
			@Override
			public void run() {
				synchronized(lock) {
					latch.countDown();
					config = new Config(new HttpClient(), 1);
					initNotifications(context);
				}
			}
		}.start();
		
		try {
			latch.await();
		} catch (InterruptedException e) {
			// If interrupted, the constructor returns without that guarantee.
			DebugLog.debug(AdSpotFactory.class.toString(), "separateInit process failed",e);
		}
	}
	

	private void initNotifications(Context context) {
		final List<Class<?>> classes = new ArrayList<Class<?>>();
		classes.add(AdItem.class);
		classes.add(ImpressionRequest.class);
		final SharedPreferences prefs = context.getSharedPreferences("mADS", 0);
		// The config value is in seconds and is converted to milliseconds. For example, 30 gives
		// 30000.
		notificationScheduler = new NotificationQueue(classes, prefs, "notifs.list", config.getLong("ads.notif.sleep") * 1000l);
		
		final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
		// Pending notifications are started 5 seconds after initialization.
		scheduler.schedule(new Runnable() {
			@Override
			public void run() {
				notificationScheduler.startIfPending();
			}
		}, 5, TimeUnit.SECONDS);
		// Its thread ends once the task has run.
		scheduler.shutdown();
		
	}
	
	
	/**
	 * Creates an AdSpotView instance ready in the given context. It is linked
	 * to the specified spot code. It is possible to specify that a presentation
	 * type or layout is being applied.
	 * @param context The context in which the view is to be presented.
	 * @param code The spot code (actually AdSpot id) to be used.
	 * @param type The type to be used. Is one of TYPE_TABLE, TYPE_DIALOG,
	 * TYPE_BIG, TYPE_RECTANGLE or TYPE_NORMAL
	 * @param listener The listener to be called if any event happens on the
	 * spot.
	 * @param options The spot layout options
	 * @param overlayMode Whether the spot is displayed as a window overlay.
	 * @return An instance of the specified AdSpotView sub class.
	 */
	protected AdSpotView createAdSpot (Context context, String code,
			int type, AdSpotListener listener, SpotLayoutOptions options,
			boolean overlayMode) {
		// Waits for the separate initialization to be done
		synchronized (lock) {
		}
			
		AdSpotTypeHandler handler;
		// One handler per type, created lazily and submitted to the executor only once.
		synchronized (handlers) {
			handler = handlers.get(type);
			if (handler == null) {
				handler = new AdSpotTypeHandler(context, type, config);
				handlers.put(type, handler);
				executor.execute(handler);
			}
		}
		
		AdSpotView result = null;
		switch (type) {
		case TYPE_TABLE:
			result = new TableAdSpot(context, code, handler, options,
					overlayMode);
			break;
		case TYPE_NORMAL:
		case TYPE_BIG:
		case TYPE_RECTANGLE:
			result = new FixedSizeAdSpot(context, code, handler, options,
					overlayMode, type);
			break;
		case TYPE_DIALOG:
			result = new DialogAdSpot(context, code, handler, listener);
			break;
		// An unknown type creates no view and returns null.
		default:
			break;
		}
		
		return result;
	}

	protected void enqueueNotification(final Notification notification) {
		// Runs on its own thread so the caller never blocks on lock.
		new Thread() {
			@Override
			public void run () {
				// Waits for the separate initialization to be done
				synchronized(lock) {
					
				}
				notificationScheduler.enqueue(notification);
				
				
			}
		}.start();
	}
	
	/**
	 * NameNotFoundException means the package is not installed.
	 */
	protected boolean isPackageInstalled (String packageName) {
		try {
				packageManager.getApplicationInfo(packageName, 0);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
		return true;
	}

	protected Config getConfig () {
		// Waits for the separate initialization to be done
		synchronized(lock) {
			
		}
		return config;
	}

	protected String getPackageName () {
		return packageName;
	}
	
}

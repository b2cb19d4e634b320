package com.cyvenor.ads.offerwall;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Queue;
import java.util.Random;
import java.util.concurrent.ConcurrentLinkedQueue;

import com.cyvenor.common.DebugLog;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.ConnectionPoolTimeoutException;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * タップ履歴を端末に保存し、オファーのステータスをバックグラウンドで送信・確認するレポーター
 */
public class OfferReporter
{
	protected static final String notifyTag = "_Notify";//ログフィルタ用に追加した文字列
	private final Queue<Offer> offerHistories = new ConcurrentLinkedQueue<Offer>();
	/**
	 * 最後に送信要求実行した時間
	 */
	private long lastConfirmTime = 0;
	private static OfferReporter instance = null;
	private static Object lock = new Object();
	private static volatile boolean running = false;
	/** The thread of the background loop started last; an older one leaves its loop. */
	private static volatile Thread loopThread = null;
	/**
	 * -1 means no run is in progress. Otherwise it holds the queue size when the current run
	 * began.
	 */
	private Integer pendingCount = -1;
	
	/**
	 * コンストラクタ<br>
	 * 端末に保存してある履歴をロードする
	 */
	private OfferReporter() {
		//前回queueのロードをする
		try {
			// A load error is only logged. The reporter still starts, with an empty queue.
			loadSavedOfferHistories();
		} catch (JSONException e) {
			DebugLog.error(OfferReporter.class.toString(),"Error while loading offer histories " + Log.getStackTraceString(e));
		}
	}
	
	/**
	 * インスタンスがなければ生成して返す
	 * 
	 * @return     リポオブジェクト
	 */
	private static final OfferReporter getInstance() {
		synchronized (lock) {
			if (null == instance) {
				instance = new OfferReporter();
			}
			
			return instance;
		}
	}

	/**
	 * オファーを履歴に追加し、バックグラウンド処理が未起動であれば起動する
	 * 
	 * @param  offer 追加するオファー
	 */
	protected static final void addOffer(Offer offer) {
		synchronized (lock) {
			OfferReporter r = getInstance();
			try {
				r.addHistory(offer);
				if(running) {
					return;//backgroundProcess含めスレッド起動しない
				}
				// The flag is set under lock before the thread starts, so repeated calls start
				// only one loop while running stays true.
				running = true;
				r.startBackgroundProcess("Reporter start!");//起動済みでない場合に呼び出す
			} catch (JSONException e) {
				DebugLog.error(OfferReporter.class.toString(),"Reporter Failed to add campaign " + Log.getStackTraceString(e));
			}
		}
	}
	
	/**
	 * バックグラウンドの確認スレッドを起動するメソッド
	 *
	 */
	protected static final void startReporter() {
		synchronized (lock) {
			OfferReporter r = getInstance();
			if(running) {
				return;//backgroundProcess含めスレッド起動しない
			}
			running = true;
			r.startBackgroundProcess("Reporter start!");//起動済みでない場合に呼び出す
		}
	}
	/**
	 * バックグラウンドの確認スレッドを停止させるメソッド
	 *
	 */
	protected static final void stopReporter() {
		synchronized (lock) {
			running = false;
		}
	}
	
	private void addHistory(Offer offer) throws JSONException {
		synchronized (offerHistories) {
			DebugLog.debug(OfferReporter.class.toString(),notifyTag + " Reporter.addHistory()");

			// Reloading first lets the duplicate check see what an earlier save stored.
			loadSavedOfferHistories();
			
			for (Iterator<Offer> iterator = offerHistories.iterator();iterator.hasNext();) {
				Offer ref = iterator.next();
				// Offers are duplicates when app id, campaign id and package name all match. A
				// match in status 11 or 12 is dropped and the new offer goes to the end. Any other
				// match keeps the old entry, and nothing is added or saved.
				if(offer.getAppId().equals(ref.getAppId()) && offer.getCampaignId().equals(ref.getCampaignId()) && offer.getPackageName().equals(ref.getPackageName())) {
					DebugLog.debug(OfferReporter.class.toString(),notifyTag + " Reporter.addHistory() " + offer.getAppId() + ":" + offer.getPackageName() + " already in queue");
					if(ref.getStatus() == Offer.STATUS_BEFORE_INSTALLING || ref.getStatus() == Offer.STATUS_BEFORE_INSTALLING_RETRY) {
						DebugLog.debug(OfferReporter.class.toString(),notifyTag + " Reporter.addHistory() " + offer.getAppId() + ":" + offer.getPackageName() + " is replaced as status if before logging");
						iterator.remove();
					} else {
						return;
					}
				}
			}
			DebugLog.debug(OfferReporter.class.toString(),notifyTag + " Reporter.addHistory() do notification of tap. " + offer.getAppId() + "=" + offer.getPackageName());
			offerHistories.add(offer);
			DebugLog.debug(OfferReporter.class.toString(),notifyTag + " Reporter.addHistory() " + offerHistories.toString());
			saveOfferHistories();
		}
	}
	/**
	 * キューの情報をSharedProferenceに保存する
	 * 
	 * @return boolean True:保存成功 or False:保存失敗
	 * @throws JSONException
	 */
	private boolean saveOfferHistories() throws JSONException {
		synchronized (offerHistories) {
			String json = toHistoryJson();
			DebugLog.debug(OfferReporter.class.toString(),notifyTag + " Reporter.saveOfferHistories() " + json);
			SharedPreferences.Editor editor = Const.getSharedPreferences().edit();
			editor.putString(Const.tapHistoryKey, json);
			return editor.commit();
		}
	}
	private String toHistoryJson() throws JSONException {
		synchronized (offerHistories) {
			JSONObject jsonObj = new JSONObject();
			int c = 0;
			for (Offer offer : offerHistories) {
				// JSONObject keeps no key order, so each offer's queue position is stored before
				// writing. Keys are the app id, campaign id and package name that tell offers apart
				// in addHistory, so offers of one app in other campaigns or packages are all saved.
				offer.setOrderNumber(c++);
				jsonObj.put(keyOf(offer), offer.toJson());
			}
			return jsonObj.toString();
		}
	
	}
	/** The key of a saved offer: the app id, campaign id and package name that tell offers apart. */
	private static String keyOf(Offer offer) {
		return offer.getAppId() + ":" + offer.getCampaignId() + ":" + offer.getPackageName();
	}

	/**
	 * This does not create the reporter. It returns an empty string until something has created
	 * it.
	 */
	protected static String getSavedHistories() throws JSONException {
		if(null != instance) {
			return instance.readHistoryPrefs();
		} else {
			return "";
		}
	}
	private String readHistoryPrefs() throws JSONException {
		return Const.getSharedPreferences().getString(Const.tapHistoryKey,"");
	}
	
	private void loadSavedOfferHistories() throws JSONException {
		synchronized (offerHistories) {
			// Each load empties the in-memory queue and rebuilds it from preferences, so the
			// saved JSON is the source of truth. An offer counts only once it has been saved.
			// Entries are added only after every one has parsed, so a parse error leaves the queue
			// empty.
			offerHistories.clear();
			String json = readHistoryPrefs();
			DebugLog.debug(OfferReporter.class.toString(),notifyTag + " Reporter.loadSavedOfferHistories() " + json);
			if(json.length()>0) {
				JSONObject jsonObj = new JSONObject(json);
				Iterator<String> iterator = jsonObj.keys();
				List<Offer> list = new ArrayList<Offer>();
				while(iterator.hasNext()) {
					String key = iterator.next();
					JSONObject jsObject = (JSONObject)jsonObj.get(key);
					list.add(new Offer(jsObject));
				}
				// The keys come back in no fixed order, so the list is sorted with Offer's natural
				// ordering before it is queued.
				Collections.sort(list);
				offerHistories.addAll(list);
			}
		}
	}
	
	protected static void startConfirmAll() {
		getInstance();
		// The thread starts only when no run is in progress. confirmAll checks again itself.
		if (null != instance && !instance.isConfirming()) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					instance.confirmAll();
				}
			}).start();
		}
	}
	
	protected static void resetOfferStatuses() {
		getInstance().resetAllOfferStatus();
	}
	
	protected void resetAllOfferStatus() {
		synchronized (offerHistories) {
			try {
				loadSavedOfferHistories();
				// An empty history still reaches the finally and is saved as an empty JSON object.
				if (offerHistories.size()!=0) {
					for (Offer offer : offerHistories) {
						offer.resetStatus();
					}
				} else {
					return;
				}
			} catch (Exception e) {
				DebugLog.error(OfferReporter.class.toString(),notifyTag + " Reporter.resetAllOfferStatus() " + e.getClass().getName() + " " + e.getMessage());
			} finally {
				try {
					saveOfferHistories();
				} catch (JSONException e) {
					DebugLog.error(OfferReporter.class.toString(),notifyTag + " Reporter.resetAllOfferStatus() " + e.getClass().getName() + " " + e.getMessage());
					e.printStackTrace();
				}
			}
		}
	}
	
	protected boolean isConfirming() {
		synchronized (this) {
			return pendingCount >= 0;
		}
	}
	
	protected int confirmAll() {
		synchronized (this) {
			// A run already in progress is not repeated. The caller gets the count that run
			// started with. Otherwise this run is claimed before the lock is left.
			if (isConfirming()) {
				return pendingCount;
			}
			pendingCount = offerHistories.size();
		}
		synchronized (offerHistories) {
			try {
				loadSavedOfferHistories();
				if (offerHistories.size() != 0) {
					// Calls within minimum_execution_millisec of the last run do nothing. The time
					// is stamped before the network check, so a run stopped by a missing network
					// still counts.
					if (System.currentTimeMillis() - lastConfirmTime < SettingsLoader.getSettingLong(Const.minimumExecutionMillisecKey)) {//最終送信時間から既定時間が経過していない
						// Every return inside this try still passes through the finally below,
						// which saves the queue and resets pendingCount to -1.
						return offerHistories.size();
					} else {
						synchronized (this) { pendingCount = offerHistories.size(); }
						lastConfirmTime = System.currentTimeMillis();
					}
					DebugLog.debug(OfferReporter.class.toString(),notifyTag + " Reporter.confirmAll() the history queue is loaded.");
					//ネットワークの確認に入る
					ConnectivityManager manager = (ConnectivityManager)Factory.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
					NetworkInfo netInfo = manager.getActiveNetworkInfo();
					if (null == netInfo) {
						DebugLog.debug(OfferReporter.class.toString(),notifyTag + " _Noti null");
						return offerHistories.size();
					}
					if (!netInfo.isConnected()) {
						DebugLog.debug(OfferReporter.class.toString(),notifyTag + " _Noti !netInfo.isConnected()");
						return offerHistories.size();
					}
					DebugLog.debug(OfferReporter.class.toString(),notifyTag + " Report.confirmAll() the confirming network is passed.");
					Queue<Offer> tempQueue = new ConcurrentLinkedQueue<Offer>();
					// The queue is drained into tempQueue, which then refills it. Only offers put in
					// tempQueue, or logged as errors, survive the run.
					while (!offerHistories.isEmpty()) {
						Offer wo = offerHistories.poll();
						// Offers past their time limit are never sent. They go to the error log if
						// finalizeAfterError says so, and otherwise stay queued.
						if (wo.isNotifyTimeLimitExceeded()) {
							//期限切れの場合、確定したものはエラーとして記録し、それ以外はキューに戻す
							if (wo.finalizeAfterError()) {
								saveLocalError(wo);
							} else {
								tempQueue.add(wo);
							}
							continue;
						}
						try {
							//必要であればステータスを送信する
							if (wo.isSendOfferStatus()) {
								sendOfferStatus(wo);
							}
						} catch (ConnectionPoolTimeoutException cpte) {
							DebugLog.error(OfferReporter.class.toString(),notifyTag + " Reporter.confirmAll() " + cpte.getClass().getName() + " " + cpte.getMessage());
						} catch (ConnectTimeoutException cte) {
							DebugLog.error(OfferReporter.class.toString(),notifyTag + " Reporter.confirmAll() " + cte.getClass().getName() + " " + cte.getMessage());
						} catch (Exception e) {
							DebugLog.error(OfferReporter.class.toString(),notifyTag + " Reporter.confirmAll() " + e.getClass().getName() + " " + e.getMessage());
						} finally {
							// The status left after sending decides what happens. 101 drops the
							// offer. 201 and 202 go to the error log when finalized and are
							// otherwise kept. Every other status is kept for the next run.
							if (wo.getStatus() == Offer.STATUS_ALL_PASSED) {
								//101の場合はキューに戻さない
							} else if (wo.getStatus() == Offer.STATUS_ERROR_INSTALLED_BY_ANOTHER_APP) {
								if (wo.finalizeAfterError()) {
									saveLocalError(wo);
								} else {
									tempQueue.add(wo);
								}
							} else if (wo.getStatus() == Offer.STATUS_ERROR_INSTALLED_DUPLICATED) {
								if (wo.finalizeAfterError()) {
									saveLocalError(wo);
								} else {
									tempQueue.add(wo);
								}
								continue;
							} else {
								tempQueue.add(wo);
								continue;
							}
						}
					}
					offerHistories.addAll(tempQueue);
				} else {
					return 0;
				}
			} catch (Exception e) {
				DebugLog.error(OfferReporter.class.toString(),notifyTag + " Reporter.confirmAll() " + e.getClass().getName() + " " + e.getMessage());
			} finally {
				try {
					saveOfferHistories();
				} catch (JSONException e) {
					DebugLog.error(OfferReporter.class.toString(),notifyTag + " Reporter.confirmAll() " + e.getClass().getName() + " " + e.getMessage());
					e.printStackTrace();
				}
				synchronized (this) { pendingCount = -1; }
			}
		}
		return offerHistories.size();
	}
	private void sendOfferStatus(Offer offer) throws Exception{
		if(null != offer) {
			// These are separate checks, not a chain. If a step moves the status on, the next step
			// runs in the same pass. For example, 11 can become 21 and then be confirmed.
			// checkStatus always runs last.
			if(Offer.STATUS_BEFORE_INSTALLING == offer.getStatus() || Offer.STATUS_BEFORE_INSTALLING_RETRY == offer.getStatus()) {
				DebugLog.debug(OfferReporter.class.toString(),notifyTag + " Reporter.sendOfferStatus() do notification of installing. " + offer.getAppId() + "=" + offer.getPackageName());
				//インストール通知済みで無いなら、インストール通知リクエストを送信する
				offer.notifyInstall();
			}
			if(Offer.STATUS_BEFORE_CONFIRMATION_ON_DEVICE == offer.getStatus() || Offer.STATUS_BEFORE_APROVAL_BY_ADVERTISER == offer.getStatus()) {
				DebugLog.debug(OfferReporter.class.toString(),notifyTag + " Reporter.sendOfferStatus() do confirm installing result. " + offer.getAppId() + "=" + offer.getPackageName());
				offer.confirmReward();
			}
			if(Offer.STATUS_BEFORE_RETRIEVE == offer.getStatus()) {
				DebugLog.debug(OfferReporter.class.toString(),notifyTag + " Reporter.sendOfferStatus() do retrieve installing result. " + offer.getAppId() + "=" + offer.getPackageName());
				offer.retrieveReward();
			}
			
			//for checking for all status
			offer.checkStatus();

		}
		
	}

	/**
	 * 動作中かつ前回の確認から指定時間が経過していれば、キューの確認を実行する
	 * @param sleepMillis 確認間隔(ミリ秒)
	 * @return 次回のログ用メッセージ
	 */
	public String checkProcessAndConfirmAll(long sleepMillis) {
		// confirmAll runs while this lock is held. addOffer, startReporter and stopReporter wait
		// until the current run ends.
		synchronized (lock) {
			if(!running) {
				return  "stop background process. ";
			}
	
			// The loop sleeps sleepMillis and then checks again here. A confirm run that happened
			// in the meantime pushes the next one back.
			if ((System.currentTimeMillis() - this.lastConfirmTime) < sleepMillis) {
				return "Skip and post delayed!";
			}
			DebugLog.debug(OfferReporter.class.toString(),notifyTag + " Reporter.checkProcessAndConfirmAll() do confirm queue.");
			int count = confirmAll();
			DebugLog.debug(OfferReporter.class.toString(),notifyTag + " Reporter.checkProcessAndConfirmAll() Queue count is " + count);
			return "Unconfirmed count post delayed!";
		}
	}
	
	
	/**
	 * 停止されるまで、間隔を空けてキューの確認を繰り返すスレッドを起動する
	 * 
	 * @param message 最初のログ用メッセージ
	 */
	private void startBackgroundProcess(final String message) {
		synchronized (lock) {
			loopThread = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						final long baseMillis = SettingsLoader.getSettingLong(Const.bgConfirmingSleepMillisecKey);
						long sleepMillis = baseMillis;
						String msg = message;
						// stopReporter only clears the flag. The thread leaves once its current
						// sleep and check are done, or once a later start has replaced it.
						while(running && loopThread == Thread.currentThread()) {
							StringBuffer sb = new StringBuffer(msg)
							.append(" : sleep time = ").append(sleepMillis).append("ms");
							DebugLog.debug(OfferReporter.class.toString(),notifyTag + "Reporter.checkProcessAndConfirmAll() " + sb.toString());
							Thread.sleep(sleepMillis);
							DebugLog.debug(OfferReporter.class.toString(),notifyTag + " Reporter.checkProcessAndConfirmAll() : Thread for Reporter.postProcess finished to sleep " + sleepMillis + " ms");
							msg = instance.checkProcessAndConfirmAll(sleepMillis);
							sleepMillis = nextSleepMillis(baseMillis);
						}
						DebugLog.debug(OfferReporter.class.toString(),notifyTag + " Reporter.checkProcessAndConfirmAll() stop background process. ");
					} catch (InterruptedException e) {
						DebugLog.error(OfferReporter.class.toString(),notifyTag + " Reporter.checkProcessAndConfirmAll() " + e.getClass() + " " + e.getMessage());
					}
				}
			});
			loopThread.start();
		}
	}
	private long nextSleepMillis(long sleepMillis) {
		Random rand = new Random();
		// Jitter is the remainder of a random long by a tenth of the interval, so it is less than
		// 10% either way. For example, 60000 ms gives a value between 54001 and 65999 ms. Below
		// 10 ms there is none. A value of zero or less falls back to one minute.
		if(sleepMillis > 0) {
			//最大で前後10%の揺らぎを加える
			return (sleepMillis + rand.nextLong() % Math.max(sleepMillis/10, 1));
		}
		//エラーケース。default値は1分
		return 60000L;
	}
	
	protected static String getSavedErrorsJson() {
		if(null != instance) {
			return instance.readTapErrorsPrefs();
		} else {
			return "";
		}
	}
	protected String readTapErrorsPrefs() {
		return Const.getSharedPreferences().getString(Const.tapErrorsKey,"");
	}

	protected List<Offer> loadLocalErrors() throws JSONException {
		synchronized (offerHistories) {
			List<Offer> list = new ArrayList<Offer>();
			String json = readTapErrorsPrefs();
			if(json.length()>0) {
				JSONObject jsonObj = new JSONObject(json);
				Iterator<String> iterator = jsonObj.keys();	
				while(iterator.hasNext()) {
					String key = iterator.next();
					JSONObject jsObject = (JSONObject)jsonObj.get(key);
					list.add(new Offer(jsObject));
				}
				Collections.sort(list);
			}
			return list;
		}
	}

	private boolean saveLocalError(Offer offer) throws JSONException {
		synchronized (offerHistories) {
			List<Offer> list = loadLocalErrors();
			// Oldest entries are removed first, by sort order, until fewer than 20 remain, so at
			// most 20 errors are stored. Entries are keyed like the history.
			while (list.size() >= 20) {
				//古いものから削除する
				list.remove(0);
			}
			list.add(offer);
			JSONObject jsonObj = new JSONObject();
			for (Offer obj : list) {
				jsonObj.put(keyOf(obj), obj.toJson());
			}
			String json = jsonObj.toString();
			DebugLog.debug(OfferReporter.class.toString(),notifyTag + " Reporter.saveLocalError() " + json);
			SharedPreferences.Editor editor = Const.getSharedPreferences().edit();
			editor.putString(Const.tapErrorsKey, json);
			return editor.commit();
		}
	}

}

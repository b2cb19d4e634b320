/*
 * Models one offerwall offer and moves it through numbered statuses. notifyInstall reports the
 * install and moves status 11 or 12 to 21 or 22. confirmReward asks the server about the reward
 * and moves 21 or 22 to 31. retrieveReward hands the reward to the receiver on the UI thread and
 * moves 31 or 32 to 101, and finalizeAfterError reports offers that ended in error. The steps
 * check where the offer was tapped before acting and set notifyOk, which checkStatus turns into a
 * retry count and a backoff waitTime that isSendOfferStatus compares with the clock. toJson and
 * readFromJson persist the offer, and installed package names live in one SharedPreferences list
 * shared by all offers under a static lock.
 */
package com.cyvenor.ads.offerwall;

import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import com.cyvenor.common.ApiException;
import com.cyvenor.common.DebugLog;

/**
 * オファー情報のデータモデル
 */
public class Offer implements Comparable<Offer> {

	/**
	 * Class.toString yields "class " followed by the qualified name, and that whole string is the
	 * tag of every log line written here.
	 */
	private static final String TAG = Offer.class.toString();
	/**
	 * JSON keys read by the inner ConfirmResponse; they can be instance fields because
	 * ConfirmResponse is a non-static inner class and reads them through its enclosing Offer.
	 */
	private String resultKey = "result";
	private String pointKey = "point";
	private String ucurKey = "ucur";
	private String messageKey = "message";
	private String nextCallKey = "next_call";

	protected static final String NOTIFY_TAG = "_Notify";

	/**
	 * Status codes by stage: 1x awaiting the install report, 2x awaiting reward confirmation, 3x
	 * awaiting handover to the receiver, 101 finished, 2xx ended in error.
	 */
	public static final int STATUS_BEFORE_INSTALLING = 11;
	public static final int STATUS_BEFORE_INSTALLING_RETRY = 12;

	public static final int STATUS_BEFORE_CONFIRMATION_ON_DEVICE = 21;
	public static final int STATUS_BEFORE_APROVAL_BY_ADVERTISER = 22;

	public static final int STATUS_BEFORE_RETRIEVE = 31;
	public static final int STATUS_BEFORE_RETRIEVE_WITH_EXCEPTION = 32;

	public static final int STATUS_ALL_PASSED = 101;

	public static final int STATUS_ERROR_INSTALLED_BY_ANOTHER_APP = 201;
	public static final int STATUS_ERROR_INSTALLED_DUPLICATED = 202;

	/**
	 * Result codes returned by the server; they are compared case-insensitively, and in
	 * notifyInstall after trimming the response.
	 */
	public static final String STATUS_CODE_INSTALLED_IN_THIS_MEDIA = "e012-01-006";
	public static final String STATUS_CODE_ERROR_INSTALLED_BY_ANOTHER_APP_NOTIFY = "e012-01-007";
	public static final String STATUS_CODE_ERROR_INSTALLED_BY_ANOTHER_APP_CONFIRM = "e011-01-005";

	public static final long NOCHANGE_STATUS_WAIT_MINITUS = 2;
	public static final int NOCHANGE_STATUS_WAIT_COUNT = 3;

	private String appId;
	private String campaignId;
	private String appName;
	private String sourceAppId;
	private String packageName;
	private String scenario;
	private long createTime;
	/**
	 * Absolute time in epoch milliseconds; isSendOfferStatus holds the offer back until the clock
	 * reaches it, and both checkStatus and confirmReward push it forward.
	 */
	private long waitTime;
	private int rewardForUser;
	private int rewardForMedia;
	/**
	 * 0 sends the offer to device confirmation (21) and 1 to advertiser approval (22); a new offer
	 * defaults to -1, but readFromJson defaults a missing value to 0.
	 */
	private int sdkFlag = -1;
	private boolean useReceiver;
	private String data;

	/**
	 * Epoch milliseconds when notifyInstall first found the package installed; 0 means it has not
	 * been seen yet.
	 */
	private long installConfirmationTime = 0;
	private int status = STATUS_BEFORE_INSTALLING;
	private String endUserId = null;
	/**
	 * Last result code or message from the server, returned by getErrorCode and sent by
	 * reportError as last_response.
	 */
	private String lastResponse = "";
	/**
	 * Consecutive failed passes counted by checkStatus; it sets the backoff length and is
	 * persisted.
	 */
	private int noChangeStatusCount = 0;
	/**
	 * Cleared by the failure paths of the three steps and read by checkStatus; it is not
	 * persisted, so a restored offer starts as true.
	 */
	private boolean notifyOk = true;

	/**
	 * Written by the UI-thread callback and read by the calling thread after the wait returns.
	 */
	private boolean retrieved = false;
	private boolean finalized = false;
	/**
	 * True when the package was already in the installed-history list as the offer was created;
	 * buildParams then adds the alreadyInstalled flag.
	 */
	private boolean alreadyInstalled = false;

	// オファーの処理順
	private int orderNumber = 0;

	// ////////////////////////////////////////////////////////////////////////////////////
	// Initialize
	// ////////////////////////////////////////////////////////////////////////////////////

	protected Offer(String appName, String appId, String campaignId, String packageName, int sdkFlag, boolean useReceiver, String data, String cuId, String scenario) {

		// The offer records the current client id as its source, so isTappedOnThisApp matches for
		// as long as the client id stays the same.
		this.sourceAppId = Factory.getClientId();

		// 入力パラメータからオファーの初期化
		this.appName = appName;
		this.appId = appId;
		this.campaignId = campaignId;
		this.packageName = packageName;
		this.sdkFlag = sdkFlag;
		this.useReceiver = useReceiver;
		this.data = data;
		this.endUserId = cuId;
		this.rewardForUser = 0;
		this.scenario = scenario;

		// オファーステータスの初期化
		this.status = STATUS_BEFORE_INSTALLING;

		// 作成時刻を記録
		this.createTime = System.currentTimeMillis();

		// 既にインストール済みリストにあるかをチェック
		this.alreadyInstalled = containsPackage(packageName);

	}

	/**
	 * sourceAppId is set first and then replaced by the stored value, or by an empty string when
	 * absent, which isTappedOnThisApp accepts.
	 */
	protected Offer(JSONObject json) throws JSONException {
		this.sourceAppId = Factory.getClientId();

		// JSONで保存されているオファーを復元
		readFromJson(json);
	}

	/**
	 * Only the status goes back to 11; the retry count, times and last response keep their values.
	 */
	protected void resetStatus() {
		this.status = STATUS_BEFORE_INSTALLING;
	}

	public String getAppId() {
		return this.appId;
	}

	protected void setAppId(String appId) {
		this.appId = appId;
	}

	public String getCampaignId() {
		return this.campaignId;
	}

	protected void setCampaignId(String campaignId) {
		this.campaignId = campaignId;
	}

	public String getAppName() {
		return this.appName;
	}

	protected String getSourceAppId() {
		return sourceAppId;
	}

	protected void setSourceAppId(String sourceAppId) {
		this.sourceAppId = sourceAppId;
	}

	public String getPackageName() {
		return this.packageName;
	}

	protected void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public String getScenario() {
		return this.scenario;
	}

	protected void setScenario(String scenario) {
		this.scenario = scenario;
	}

	protected long getCreateTime() {
		return this.createTime;
	}

	protected long getWaitTime() {
		return this.waitTime;
	}

	/**
	 * The limit is compared with a millisecond difference, so the setting is read as milliseconds.
	 * An age exactly at the limit is not expired. notifyInstall resets createTime after a
	 * successful report, which restarts this window.
	 */
	protected boolean isNotifyTimeLimitExceeded() {
		long now = System.currentTimeMillis();
		long limit = SettingsLoader.getSettingLong(Const.sendNotifyTimeLimitKey);

		// 現在時刻を元に対象オファーが完了通知期限を過ぎていないかチェック
		return (now - this.getCreateTime()) > limit;
	}

	protected int getSdkFlag() {
		return this.sdkFlag;
	}

	protected void setSdkFlag(int sdkFlag) {
		this.sdkFlag = sdkFlag;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public int getStatus() {
		return this.status;
	}

	public String getErrorCode() {
		return this.lastResponse;
	}

	public int getRewardForMedia() {
		return this.rewardForMedia;
	}

	protected void setRewardForMedia(int rewardForMedia) {
		this.rewardForMedia = rewardForMedia;
	}

	public int getRewardForUser() {
		return this.rewardForUser;
	}

	protected void setRewardForUser(int rewardForUser) {
		this.rewardForUser = rewardForUser;
	}

	/**
	 * Json でシリアライズ
	 */
	protected JSONObject toJson() throws JSONException {
		// Some keys differ from the field names (campaign, rewardEndUser, rewardDeveloper,
		// offerStatus) and must match readFromJson; notifyOk, retrieved and finalized are not
		// written.
		JSONObject json = new JSONObject();

		json.put("appId", this.appId);
		json.put("campaign", this.campaignId);
		json.put("appName", this.appName);
		json.put("packageName", this.packageName);
		// JSONObject.put with a null value removes the key, so a null end user id or data value is
		// simply missing from the output.
		json.put("endUserId", this.endUserId);
		json.put("scenario", this.scenario);
		json.put("createTime", this.createTime);
		json.put("waitTime", this.waitTime);
		json.put("rewardEndUser", this.rewardForUser);
		json.put("orderNumber", this.orderNumber);
		json.put("sdkFlag", this.sdkFlag);
		json.put("useReceiver", this.useReceiver);
		json.put("data", this.data);

		json.put("installConfirmationTime", this.installConfirmationTime);
		json.put("sourceAppId", this.sourceAppId);
		json.put("offerStatus", this.status);
		json.put("noChangeStatusCount", this.noChangeStatusCount);
		json.put("lastResponse", this.lastResponse);
		json.put("rewardDeveloper", this.rewardForMedia);
		json.put("alreadyInstalled", this.alreadyInstalled);

		return json;
	}

	/**
	 * Json でデシリアライズ
	 */
	protected void readFromJson(JSONObject json) throws JSONException {

		// 必須
		this.appId = json.getString("appId");
		// appId, packageName, scenario and createTime are read without a fallback, so a missing
		// one throws JSONException out of the constructor; campaign falls back to an empty string.
		try {
			this.campaignId = json.getString("campaign");
		} catch (Exception e) {
			this.campaignId = "";
		}
		this.packageName = json.getString("packageName");
		this.scenario = json.getString("scenario");
		this.createTime = json.getLong("createTime");

		// 以下、項目が無い場合は既定値を設定
		try {
			this.noChangeStatusCount = json.getInt("noChangeStatusCount");
		} catch (Exception e) {
			this.noChangeStatusCount = 0;
		}
		try {
			this.waitTime = json.getLong("waitTime");
		} catch (Exception e) {
			this.waitTime = 0;
		}
		try {
			this.appName = json.getString("appName");
		} catch (Exception e) {
			this.appName = "";
		}
		try {
			// A missing key leaves endUserId as it was, which is null for an offer restored from
			// JSON.
			this.endUserId = json.getString("endUserId");
		} catch (Exception e) {
		}
		try {
			// When rewardEndUser is missing the older currencyAmount key is used; if that is also
			// missing, its JSONException leaves this method.
			this.rewardForUser = json.getInt("rewardEndUser");
		} catch (Exception e) {
			// rewardEndUserという項目がない場合はcurrencyAmountの値を設定
			this.rewardForUser = json.getInt("currencyAmount");
		}
		try {
			this.orderNumber = json.getInt("orderNumber");
		} catch (Exception e) {
			this.orderNumber = 0;
		}
		try {
			this.sdkFlag = json.getInt("sdkFlag");
		} catch (Exception e) {
			this.sdkFlag = 0;
		}
		try {
			this.useReceiver = json.getBoolean("useReceiver");
		} catch (Exception e) {
			this.useReceiver = false;
		}
		try {
			this.data = json.getString("data");
		} catch (Exception e) {
			this.data = "";
		}
		try {
			this.installConfirmationTime = json.getLong("installConfirmationTime");
		} catch (Exception e) {
			this.installConfirmationTime = 0;
		}
		try {
			this.sourceAppId = json.getString("sourceAppId");
		} catch (Exception e) {
			this.sourceAppId = "";
		}
		try {
			// A missing status restarts the offer at 11, so the install report is attempted again.
			this.status = json.getInt("offerStatus");
		} catch (Exception e) {
			this.status = STATUS_BEFORE_INSTALLING;
		}
		try {
			this.lastResponse = json.getString("lastResponse");
		} catch (Exception e) {
			this.lastResponse = "";
		}
		try {
			this.rewardForMedia = json.getInt("rewardDeveloper");
		} catch (Exception e) {
			this.rewardForMedia = 0;
		}
		try {
			this.alreadyInstalled = json.getBoolean("alreadyInstalled");
		} catch (Exception e) {
			this.alreadyInstalled = false;
		}

	}

	/**
	 * パッケージのインストールを報告する
	 * 
	 * @throws ApiException
	 */
	protected boolean notifyInstall() throws ApiException {
		// Guards run in order: tapped in another app returns false, a status other than 11 or 12
		// returns true without changes, and a package not yet on the device returns false.
		if (!this.isTappedOnThisApp()) {
			// 別のアプリでタップされたオファーは処理を中止
			return false;
		} else if (STATUS_BEFORE_INSTALLING != this.status && STATUS_BEFORE_INSTALLING_RETRY != this.status) {
			// 期待するステータスでない場合
			this.logMessage("doNotify", "Return false with invalid process call. retry later.");
			return true;
		} else if (!Factory.isPackageInstalled(this.packageName)) {
			// このパッケージ名がまだ端末にインストールされていない場合
			this.logMessage("doNotify", "Return false with this package is not installed.");
			return false;
		}

		// パッケージのインストールを最初に確認した日時を保存
		if (this.installConfirmationTime == 0) {
			// Set only once, so later retries keep the time of the first sighting.
			this.installConfirmationTime = System.currentTimeMillis();
		}

		// sdkFlag = 1 の場合は広告主の承認待ちにする
		if (this.sdkFlag == 1) {
			// With sdkFlag 1 no install report is sent and the package is not added to the history
			// here; confirmReward saves it once the reward is approved.
			DebugLog.debug(TAG, "Offer App is now installed and sdkFlag = 1 so we wait for advertiser approval");
			this.status = STATUS_BEFORE_APROVAL_BY_ADVERTISER;
			this.lastResponse = "";

			return true;
		}

		// 端末のインストール済みリストに書き込む
		savePackage(this.packageName);

		// Reset to true so that only the exception paths below make checkStatus back off.
		this.notifyOk = true;

		// サーバと通信するためのオブジェクトとパラメータリストを作成
		WallRequest request = new WallRequest();
		// The package is already in the history at this point, whatever the server answers below.
		List<NameValuePair> params = this.buildParams();

		try {
			// インストール完了報告のAPIコールを行う
			String url = SettingsLoader.getUrl(Const.reportInstallKey);
			String response = request.post(url, params, true);
			this.logMessage("doNotify", new StringBuffer("response=[").append(response).append("]").toString());

			// 正しいレスポンスが得られなかった場合はリトライする
			if (null == response) {
				// Status 12 keeps the offer eligible for another notifyInstall call.
				this.status = STATUS_BEFORE_INSTALLING_RETRY;
				// A null response leaves notifyOk true, so checkStatus resets the retry count
				// instead of extending waitTime, and status 12 is retried on the next pass.
				this.lastResponse = "";

				return false;

				// 正常ケース
			} else if ("OK".equalsIgnoreCase(response)) {
				// createTime restarts here, so isNotifyTimeLimitExceeded measures from the
				// successful report; any sdkFlag other than 0, such as -1, goes to advertiser
				// approval.
				this.createTime = System.currentTimeMillis();
				if (0 == this.sdkFlag) {
					this.status = STATUS_BEFORE_CONFIRMATION_ON_DEVICE;
				} else {
					this.status = STATUS_BEFORE_APROVAL_BY_ADVERTISER;
				}
				this.lastResponse = "";

			} else if (STATUS_CODE_INSTALLED_IN_THIS_MEDIA.equalsIgnoreCase(response.trim())) {
				// Already installed through this media is treated like OK.
				this.createTime = System.currentTimeMillis();
				if (0 == this.sdkFlag) {
					this.status = STATUS_BEFORE_CONFIRMATION_ON_DEVICE;
				} else {
					this.status = STATUS_BEFORE_APROVAL_BY_ADVERTISER;
				}
				this.lastResponse = "";

				// 別のアプリからオファーを取得してインストールした場合
			} else if (STATUS_CODE_ERROR_INSTALLED_BY_ANOTHER_APP_NOTIFY.equalsIgnoreCase(response.trim())) {

				// テストモード時は先に進むようにする
				if (Const.isTestMode()) {
					// In test mode the offer still advances, but lastResponse keeps the code and
					// the method returns false; otherwise it ends in status 201.
					if (0 == this.sdkFlag) {
						this.status = STATUS_BEFORE_CONFIRMATION_ON_DEVICE;
					} else {
						this.status = STATUS_BEFORE_APROVAL_BY_ADVERTISER;
					}
				} else {
					this.status = STATUS_ERROR_INSTALLED_BY_ANOTHER_APP;
				}
				this.lastResponse = response.trim();

				return false;

				// その他のレスポンスはリトライする
			} else {
				// Any other response is kept in lastResponse and the offer goes back to the retry
				// status 12.
				this.status = STATUS_BEFORE_INSTALLING_RETRY;
				this.lastResponse = response.trim();

				return false;
			}

			return true;
		} catch (ApiException aex) {
			// 通信エラーの場合はそのまま例外を上位クラスに伝播させる
			this.notifyOk = false;
			// Communication errors go to the caller with notifyOk false, so checkStatus extends
			// waitTime; the status is left unchanged.
			throw aex;
		} catch (Exception e) {
			// 予期しない例外が発生した場合はリトライする
			this.notifyOk = false;
			// Other exceptions end at the final return false with status 12.
			this.status = Offer.STATUS_BEFORE_INSTALLING_RETRY;
			this.logMessage("doNotify", new StringBuffer("Exception=[").append(e.getMessage()).append("]").toString());
		}

		return false;
	}

	/**
	 * サーバに報酬付与を確認する<br/>
	 * Receiverを使用しない場合はステータスのみ進める
	 * 
	 * @throws ApiException
	 */
	protected boolean confirmReward() throws ApiException {

		// Test mode skips the tap check here, though notifyInstall applies it in every mode.
		if (!Const.isTestMode() && !this.isTappedOnThisApp()) {
			// 本番モードで異なるアプリからのインストールの場合は報酬付与しない
			this.status = STATUS_ERROR_INSTALLED_BY_ANOTHER_APP;
			// Test mode skips this check and continues with the status checks below.
			this.logMessage("doConfirm", "Return false with installed by another media app.");
			return false;

		} else if (Offer.STATUS_BEFORE_CONFIRMATION_ON_DEVICE != this.status && Offer.STATUS_BEFORE_APROVAL_BY_ADVERTISER != this.status) {
			// 期待した現在ステータスでない場合は報酬処理をしない
			this.logMessage("doConfirm", "Return false with invalid process call. retry later.");
			// The server is asked only in status 21 or 22.
			return false;

		} else if (!this.useReceiver && this.sdkFlag == 0) {
			// Receiverを使用しない場合は確認をスキップする
			this.status = STATUS_BEFORE_RETRIEVE;
			// With no receiver in use and sdkFlag 0, the reward goes to status 31 without a
			// request.
			this.logMessage("doConfirm", "Return true. Do not use Receiver.");
			return true;
		}

		this.notifyOk = true;

		// サーバと通信するためのオブジェクトとパラメータリストを作成
		WallRequest request = new WallRequest();
		List<NameValuePair> params = this.buildParams();
		// An early success returns true; every other outcome of the request returns false.
		try {

			// サーバへの報酬付与の確認を行う
			String url = SettingsLoader.getUrl(Const.getRewardKey);
			this.logMessage("doConfirm", new StringBuffer("url=[").append(url).append("]").toString());
			String response = request.post(url, params, true);
			this.logMessage("doConfirm", new StringBuffer("response=[").append(response).append("]").toString());

			// 正しいレスポンスが得られなかった場合はリトライする
			if (null == response) {

				// No response: status and waitTime are left as they were, so the next pass asks
				// again.
				this.lastResponse = "";

				return false;

			} else {
				// ConfirmResponse catches JSON errors itself, so a response that is not JSON
				// leaves result null and falls into the next branch.
				ConfirmResponse cr = new ConfirmResponse(response);
				if (null == cr.getResult()) {
					this.lastResponse = "";

				} else if (ConfirmResponse.STATUS_OK.equalsIgnoreCase(cr.getResult()) || ConfirmResponse.STATUS_ADDED.equalsIgnoreCase(cr.getResult())) {

					// OK and ADDED overwrite both rewards with the server values: point for the
					// media and ucur for the user.
					this.rewardForMedia = cr.getPoint();
					this.rewardForUser = cr.getUcur();

					this.status = Offer.STATUS_BEFORE_RETRIEVE;

					this.lastResponse = cr.getMessage();

					if(this.sdkFlag==1){
						// Records the package for sdkFlag 1, which notifyInstall skipped.
						Offer.savePackage(this.packageName);
					}

					return true;

				} else if (STATUS_CODE_INSTALLED_IN_THIS_MEDIA.equalsIgnoreCase(cr.getResult())) {
					// この媒体で既にインストールされていた場合の処理
					this.status = STATUS_ERROR_INSTALLED_DUPLICATED;
					// Status 202 ends the offer in error; lastResponse keeps the server message.
					this.lastResponse = cr.getMessage();

				} else if (STATUS_CODE_ERROR_INSTALLED_BY_ANOTHER_APP_CONFIRM.equalsIgnoreCase(cr.getResult())) {
					// 別媒体にてインストールされた場合の処理
					this.status = STATUS_ERROR_INSTALLED_BY_ANOTHER_APP;
					this.lastResponse = cr.getMessage();

				} else {
					// それ以外は次回コールまで待つ
					this.lastResponse = cr.getMessage();
					// next_call is added to the clock in milliseconds; for example a next_call of
					// 60000 delays the next pass by one minute, and a missing value (0) allows it
					// at once.
					this.waitTime = System.currentTimeMillis() + cr.getNextCall();

				}
			}
			DebugLog.debug(TAG, "_Notify (SEQ ): " + this.notifyOk);

			return false;

		} catch (ApiException aex) {
			// 通信エラーの場合はそのまま例外を上位クラスに伝播させる
			this.notifyOk = false;
			throw aex;
		} catch (Exception e) {
			// 予期しない例外が発生した場合はリトライする
			this.notifyOk = false;
			// Unlike notifyInstall, the status is left unchanged here and only notifyOk drives the
			// backoff.
			this.logMessage("doConfirm", new StringBuffer("Exception=[").append(e.getMessage()).append("]").toString());
			return false;
		}
	}

	/**
	 * コンテナアプリにリワード通知を行う
	 */
	protected boolean retrieveReward() {

		if (!Const.isTestMode() && !this.isTappedOnThisApp()) {
			// 本番モードで異なるアプリからのインストールの場合は報酬付与しない
			this.status = STATUS_ERROR_INSTALLED_BY_ANOTHER_APP;
			// Test mode skips the tap check; otherwise an offer tapped elsewhere ends in 201.
			this.logMessage("doRetrieve", "Return false with installed by another media app.");
			return false;

		} else if (Offer.STATUS_BEFORE_RETRIEVE != this.status && Offer.STATUS_BEFORE_RETRIEVE_WITH_EXCEPTION != this.status) {
			// 期待した現在ステータスでない場合は報酬処理をしない
			this.logMessage("doRetrieve", "Return false with invalid process call. retry later.");
			// Only statuses 31 and 32 are handed to the receiver.
			return false;
		}

		// Receiverが無い場合はステータスのみ完了にする
		if (null == Factory.getReceiver()) {

			// Without a receiver the offer counts as finished and returns true.
			this.status = Offer.STATUS_ALL_PASSED;

			this.logMessage("doRetrieve", "Return true. Receiver is not work because null.");

			return true;

		}

		// retrieved is cleared first so that a true value left by an earlier call cannot count as
		// success.
		try {
			// Receiver.retrieveメソッドの結果
			this.retrieved = false;

			// Receiverのコールバックメソッドをメインスレッドで実行する
			Runnable task = new Runnable() {

				@Override
				public void run() {

					try {
						// Runs on the UI thread; an exception leaves retrieved false, so the
						// method returns false with status 32 and notifyOk false.
						retrieved = Factory.getReceiver().retrieve(rewardForUser, Offer.this);

					} catch (Exception ex) {
						// リトライするためステータスを戻す
						notifyOk = false;
						status = Offer.STATUS_BEFORE_RETRIEVE_WITH_EXCEPTION;

						logMessage("doRetrieve", new StringBuffer("Exception=[").append(ex.getMessage()).append("]").toString());

					}

					// コールバックの終了を通知する
					synchronized (this) {
						// The task locks and notifies itself, the same object the caller waits on.
						notify();
					}
				}
			};

			// The caller holds the task's lock until wait releases it, so the task cannot notify
			// before the wait starts; the calling thread blocks until the task finishes, so this
			// must run off the UI thread.
			synchronized (task) {
				// タスクをメッセージキューに投入
				Factory.activity.runOnUiThread(task);

				// タスクの完了が通知される（=notifyメソッドが呼ばれる）まで待つ
				task.wait();
			}

			// タスクによる処理結果の真偽値を返す
			if (this.retrieved) {

				// Only a true result from the receiver finishes the offer.
				this.status = Offer.STATUS_ALL_PASSED;

				this.logMessage("doRetrieve", "All process passed. callback is success.");

				return true;
			} else {
				this.logMessage("doRetrieve", "Fail to callback.");
			}

		} catch (InterruptedException e) {
			// 予期しない例外が発生した場合
			this.notifyOk = false;
			// An interrupted wait moves the offer to 32 so that retrieveReward tries again.
			this.status = Offer.STATUS_BEFORE_RETRIEVE_WITH_EXCEPTION;
			this.logMessage("doRetrieve", new StringBuffer("Exception=[").append(e.getMessage()).append("]").toString());
		}

		return false;
	}

	/**
	 * エラー終了したオファーをコンテナアプリに通知する
	 */
	protected boolean finalizeAfterError() {

		// 他のアプリでタップされたオファーはNG
		if (!this.isTappedOnThisApp()) {
			// Only the tap origin is checked; the current status is not.
			return false;
		}

		try {
			// Receiverのコールバックメソッドを実行
			AdSpotOfferwallReceiver rec = Factory.getReceiver();

			// Cleared so that the value returned comes from this call only.
			this.finalized = false;

			if (null == rec) {
				// Without a receiver the offer counts as finalized, and the error is still
				// reported to the server.
				this.finalized = true;
				this.reportError("finalizeOnError", "End with error, Receiver is not found.");

			} else {

				// What the callback throws is reported after the wait, off the UI thread.
				final Exception[] thrown = new Exception[1];
				// A one-element array carries the callback's exception out of the anonymous task.
				Runnable task = new Runnable() {

					@Override
					public void run() {

						try {
							finalized = Factory.getReceiver().finalizeOnError(Offer.this);

						} catch (Exception ex) {

							thrown[0] = ex;
						}

						// コールバックの終了を通知する
						synchronized (this) {
							notify();
						}
					}
				};

				// Same handshake as in retrieveReward: the caller holds the lock until wait, and
				// the task notifies on itself.
				synchronized (task) {
					// タスクをメッセージキューに投入
					Factory.activity.runOnUiThread(task);

					// タスクの完了が通知される（=notifyメソッドが呼ばれる）まで待つ
					task.wait();
				}

				if (null != thrown[0]) {
					this.reportError("finalizeOnError", "End with error, Receiver.finalizeOnError throw exception. retry later. " + thrown[0].getMessage());
				}

				// タスクによる処理結果を報告する
				if (this.finalized) {
					// The server is told about the error in both outcomes; only the message
					// differs.
					this.reportError("finalizeOnError", "End with error, Receiver.finalizeOnError is success.");

				} else {
					this.reportError("finalizeOnError", "End with error, Receiver.finalizeOnError is failure. retry later.");
					
				}
			}

			// false means the receiver did not accept the offer and finalizing should be tried
			// again.
			return this.finalized;

		} catch (InterruptedException e) {
			// 予期しない例外が発生した場合
			this.reportError("finalizeOnError", "End with error, Receiver.finalizeOnError throw exception. retry later. " + e.getMessage());
			return false;
		}
	}

	protected int getOrderNumber() {
		return orderNumber;
	}

	protected void setOrderNumber(int orderNumber) {
		this.orderNumber = orderNumber;
	}

	@Override
	public int compareTo(Offer offer) {
		// Sorts by ascending orderNumber; for example 3 against 5 gives -2, so the offer numbered
		// 3 comes first.
		return this.getOrderNumber() - offer.getOrderNumber();
	}

	// ////////////////////////////////////////////////////////////////////////////////////
	// Local methods
	// ////////////////////////////////////////////////////////////////////////////////////

	/**
	 * パッケージがインストール済みリストに含まれているか判定する
	 */
	protected static boolean containsPackage(String search) {

		// Null or empty names return false without reading the preferences.
		if (null != search && search.length() > 0) {

			// loadPackageList takes the same lock again, which is allowed because Java monitors
			// are reentrant.
			synchronized (lock) {
				return (loadPackageList().contains(search));
			}
		} else {
			return false;
		}
	}

	/**
	 * One static lock makes the load, append and save of the package history atomic across threads
	 * and offers.
	 */
	private static Object lock = new Object();

	/**
	 * 保存されているインストール済みパッケージのリストを読み込む
	 */
	private static ArrayList<String> loadPackageList() {
		synchronized (lock) {
			SharedPreferences prefs = Const.getSharedPreferences();
			// A missing list reads as an empty string, which gives an empty list.
			String values = prefs.getString(Const.getHistoryListName(), "");

			// This TextUtils.split overload treats the separator as a regular expression; the
			// result is copied into an ArrayList so that savePackage can append to it.
			return new ArrayList<String>(Arrays.asList(TextUtils.split(values, Const.separator)));
		}
	}

	/**
	 * パッケージをインストール済みリストに追加して保存する
	 */
	private static void savePackage(String packageName) {

		synchronized (lock) {
			ArrayList<String> packageList = loadPackageList();
			// No duplicate check is made, so a package may appear more than once; containsPackage
			// gives the same answer either way.
			packageList.add(packageName);

			SharedPreferences prefs = Const.getSharedPreferences();
			SharedPreferences.Editor ed = prefs.edit();
			// パッケージ名を";"区切りで保存
			ed.putString(Const.getHistoryListName(), TextUtils.join(Const.separator, packageList.toArray()));

			// commit writes synchronously while the lock is still held, so the next load sees the
			// new entry.
			ed.commit();
		}
	}

	/**
	 * sourceAppIdとclientIdの一致チェック
	 * 
	 * @return 一致する true 一致しない false
	 */
	private boolean isTappedOnThisApp() {

		// Null ids become empty strings so the comparison below cannot throw.
		String sourceId = null == this.sourceAppId ? "" : this.sourceAppId;
		String id = null == Factory.getClientId() ? "" : Factory.getClientId();

		// An empty source counts as this app; otherwise the ids must match ignoring case, so "ABC"
		// and "abc" match.
		if ("".equalsIgnoreCase(sourceId) || sourceId.equalsIgnoreCase(id)) {
			this.logMessage("isTapOnThisApp", new StringBuffer("OK Source app=[").append(sourceId).append("] This app=[").append(id).append("]").toString());
			return true;
		}

		this.logMessage("isTapOnThisApp", new StringBuffer("NG Source app=[").append(sourceId).append("] This app=[").append(id).append("]").toString());
		return false;
	}

	/**
	 * サーバにオファーのステータスを送信するためのパラメータを生成
	 */
	private List<NameValuePair> buildParams() {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// Values are passed as they are, including null fields; the same list is the base of the
		// install, reward and error requests.
		params.add(new BasicNameValuePair(Const.cuidKey, this.endUserId));
		params.add(new BasicNameValuePair(Const.scnKey, this.scenario));
		params.add(new BasicNameValuePair(Const.aidKey, this.appId));
		params.add(new BasicNameValuePair(Const.campaignKey, this.campaignId));
		params.add(new BasicNameValuePair("packageName", this.packageName));
		params.add(new BasicNameValuePair("data", this.data));
		// The flag is added only when true; otherwise the parameter is omitted.
		if (alreadyInstalled) {
			params.add(new BasicNameValuePair(Const.alreadyInstalledKey, String.valueOf(1)));
		}
		return params;
	}

	/** ログを出力する */
	private void logMessage(String tag, String message) {
		StringBuffer sb = new StringBuffer();
		sb.append("Offer.").append(tag);

		StringBuffer sb2 = new StringBuffer();
		sb2.append("app=[").append(this.appId).append(":").append(this.appName).append("]")
		   .append(",").append("campaign=[").append(this.campaignId).append("]").append(",")
		   .append("cuid=[").append(this.endUserId).append("]").append(",")
		   .append("rewardUser=[").append(this.rewardForUser).append("]").append(",")
		   .append("scenario=[").append(this.scenario).append("]")

		.append(" status=[").append(this.status).append("] package=[").append(this.packageName).append("] ").append(message);

		// Output is the notify tag, then "Offer." with the step name, then the offer's fields and
		// the message.
		DebugLog.debug(TAG, NOTIFY_TAG + sb.toString() + sb2.toString());
	}

	/**
	 * NGケースをログに出力し、サーバに報告する
	 */
	protected void reportError(String tag, String message) {
		// The log line carries the status and last response from before the report.
		this.logMessage(tag, new StringBuffer("last_status=[").append(this.status).append("]").append(" last_response=[").append(this.lastResponse)
				.append("]").append(" tag=[").append(tag).append("]").append(" message=[").append(message).append("]").toString());
		// Every exception is swallowed, so reporting an error never changes the outcome of
		// finalizeAfterError.
		try {
			// 送信先URLを取得
			String url = SettingsLoader.getUrl(Const.reportErrorKey);
			// パラメータに各種エラー情報をセット
			List<NameValuePair> params = this.buildParams();
			params.add(new BasicNameValuePair("last_status", String.valueOf(this.status)));
			params.add(new BasicNameValuePair("last_response", String.valueOf(this.lastResponse)));
			params.add(new BasicNameValuePair("tag", String.valueOf(tag)));
			params.add(new BasicNameValuePair(Const.messageKey, String.valueOf(message)));
			// エラーを送信
			WallRequest request = new WallRequest();
			request.post(url, params, true);
		} catch (RuntimeException ex) {
		} catch (Exception ex) {
		}
	}

	/**
	 * 通知の成否に応じてリトライ回数と次回処理時刻を更新する
	 */
	public void checkStatus() {

		DebugLog.debug(TAG, NOTIFY_TAG + " Retry count: " + this.appName + ":" + this.noChangeStatusCount);

		// Success clears the retry count and leaves waitTime as it is.
		if (this.notifyOk) {
			// リトライ回数を初期化
			this.noChangeStatusCount = 0;

		} else {
			// リトライ回数を加算し、次回処理時刻を延ばす
			this.noChangeStatusCount++;
			// For example, a third failure gives a backoff of 8 minutes, so waitTime becomes now
			// plus 480000 ms; from the sixth failure on it stays at 64 minutes.
			this.waitTime = System.currentTimeMillis() + 1000 * 60 * calcBackoff(this.noChangeStatusCount);
			DebugLog.debug(TAG, NOTIFY_TAG + " Extended time: " + calcBackoff(this.noChangeStatusCount) + " minutes");
		}
	}

	/**
	 * 次回処理すべき時刻を過ぎているか判定する
	 */
	public boolean isSendOfferStatus() {
		DebugLog.debug(TAG, NOTIFY_TAG + "Time   : " + this.appName + ":" + (this.waitTime <= System.currentTimeMillis()));
		DebugLog.debug(TAG, NOTIFY_TAG + "Time   : " + this.appName + ":" + this.status + ":" + this.waitTime + " : " + System.currentTimeMillis());

		// A waitTime of 0, the value of a new offer, is always in the past, so such an offer is
		// sent on the first pass.
		return this.waitTime <= System.currentTimeMillis();
	}

	/**
	 * リトライ回数に応じた待ち時間（分）を返す。2のnum乗、最大は2の6乗
	 */
	private long calcBackoff(int num) {
		// A num of 0 or 1 skips the loop and yields 2 minutes; values above 6 are clamped, so the
		// longest wait is 64 minutes.
		long c = 2L;
		if (num > 6) {
			num = 6;
		}
		for (int i = 0; i < num - 1; i++)
			c *= 2L;
		return c;
	}

	/**
	 * 報酬確認APIのレスポンス
	 * 
	 */
	class ConfirmResponse {

		/** 正常終了ステータス */
		public static final String STATUS_OK = "OK";

		/** 追加済みステータス */
		public static final String STATUS_ADDED = "ADDED";

		/** リザルト */
		private String result;

		/** 獲得ポイント */
		private int point;

		/** ユーザーの獲得通貨 */
		private int ucur;

		/** メッセージ */
		private String message = "";

		/** 次回コールまでの待ち時間 */
		private long nextCall;

		/** コンストラクタ */
		public ConfirmResponse(String json) {
			try {
				// A body that is not JSON is caught below, leaving every field at its default, so
				// confirmReward sees a null result.
				JSONObject jsonObject = new JSONObject(json);
				// Absent or JSON-null keys leave the field at its default: null for result, empty for
				// message, 0 for numbers.
				if (jsonObject.has(resultKey) && !jsonObject.isNull(resultKey)) {
					// getString also accepts a number and returns its text, so a numeric result
					// still compares as a string.
					this.result = jsonObject.getString(resultKey);
				}
				if (jsonObject.has(messageKey) && !jsonObject.isNull(messageKey)) {
					this.message = jsonObject.getString(messageKey);
				}
				if (jsonObject.has(pointKey) && !jsonObject.isNull(pointKey)) {
					this.point = jsonObject.getInt(pointKey);
				}
				if (jsonObject.has(ucurKey) && !jsonObject.isNull(ucurKey)) {
					this.ucur = jsonObject.getInt(ucurKey);
				}
				if (jsonObject.has(nextCallKey) && !jsonObject.isNull(nextCallKey)) {
					// next_call is read as a long, and confirmReward adds it to the clock in
					// milliseconds.
					this.nextCall = jsonObject.getLong(nextCallKey);
				}
			} catch (JSONException e) {
				DebugLog.error(TAG, "Failed to decode doConfirm response : " + Log.getStackTraceString(e));
			}
		}

		public String getResult() {
			return result;
		}

		public void setResult(String result) {
			this.result = result;
		}

		public String getMessage() {
			return message;
		}

		public void setMessage(String message) {
			this.message = message;
		}

		public int getPoint() {
			return point;
		}

		public void setPoint(int point) {
			this.point = point;
		}

		public int getUcur() {
			return ucur;
		}

		public void setUcur(int ucur) {
			this.ucur = ucur;
		}

		public long getNextCall() {
			return nextCall;
		}

		public void setNextCall(long nextCall) {
			this.nextCall = nextCall;
		}
	}
}

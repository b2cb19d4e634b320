package com.cyvenor.ads;

/**
 * 広告枠のイベントリスナ
 */
public interface AdSpotListener {
    /**
     * インタースティシャル広告の表示に失敗した場合の理由
     */
	/** 表示できる広告が存在しない */
    public final static int SHOW_ERROR_NO_APPLICATION = 0;
    /** 画面要素を生成することができなかった */
    public final static int SHOW_ERROR_GUI = 1;
    /** 広告掲載申請がされているアプリケーションが存在しない */
    public final static int SHOW_NOTICE_NO_QUALIFIED_APP = 2;
    /** show()を呼び出したが、まだ広告はロードされていません */
    public final static int SHOW_NOTICE_NOT_LOADED = 3;

    /**
     * 広告枠が非表示になった場合の理由
     */
	/** バックボタン押下時 */
    public final static int DISMISS_BACK_BUTTON = 0;
    /** インタースティシャル広告のクローズボタン押下時 */
    public final static int DISMISS_CLOSE_BUTTON = 1;
    /** インタースティシャル広告面の外側押下時 */
    public final static int DISMISS_OUTSIDE = 2;
    /** アプリのダウンロード */
    public final static int DISMISS_DOWNLOAD = 3;
    /** 広告枠の表示中に dismiss() メソッドを呼び出した場合 */
    public final static int DISMISS_METHOD_CALL = 4;
    /** URLをオープンした場合 */
    public final static int DISMISS_OPEN_URL = 5;

    /**
     * 広告枠が表示されたことをハンドリングするイベントです。
     */
    public void onShow();

    /**
     * 広告枠が表示される前に、表示されない場合の理由を通知します。
     * 
     * @param cause 広告枠が表示されない理由
     */
    public void onShowNotPossible(int cause);

    /**
     * 広告枠が非表示になったことをハンドリングします。
     * 
     * @param cause 広告枠が非表示になった理由
     */
    public void onDismiss(int cause);
}

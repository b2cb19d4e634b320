/*
 * Shows the offer list in a full-screen WebView and wires the page to native code through a
 * JavaScript bridge object, the WebView client and the options menu. onCreate checks Factory
 * state, builds the WebView and layout, then calls loadList, which has WallRequest build the list
 * URL with the common device parameters added and hands it to both the WebView client and the
 * WebView. Later user actions (back key, menu, confirm button, cancel of a progress dialog) act on
 * that same WebView and client. Progress dialogs are dismissed through ProgressHelper when the
 * activity pauses, resumes or a load is cancelled.
 */
package com.cyvenor.ads.offerwall;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.cyvenor.common.ApiException;
import com.cyvenor.common.CancelListener;
import com.cyvenor.common.DebugLog;
import com.cyvenor.common.ProgressHelper;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Activity class that shows Offerwall
 */
@SuppressLint("SetJavaScriptEnabled")
public class WallActivity extends Activity implements CancelListener {
    /**
     * Null until onCreate gets past its Factory checks; onResume and onKeyDown use it without a
     * null check.
     */
    private WebView webView = null;
    /**
     * Kept so loadList can record the current URL and onCancel can stop a running load.
     */
    private OfferwallWebViewClient webClient = null; 
    private JSController jsController = null;
    
    /** Menu items */
    private static final int MENU_CONFIRM = Menu.FIRST;
    /**
     * Menu ids are consecutive from Menu.FIRST; onOptionsItemSelected switches on them, so they
     * must stay distinct.
     */
    private static final int MENU_REFRESH = Menu.FIRST + 1;
    private static final int MENU_PREVIOUS = Menu.FIRST + 2;
    private static final int MENU_FINISH = Menu.FIRST + 3;

    /**
     * Sets up initial settings and loads URL on WebView.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Without a client id or a Factory activity no request can be built, so the activity
        // closes before any view is created.
        if (null == Factory.getClientId() || null == Factory.activity ) {
            finish();
            return;
        }
        else if ( !Factory.checkApplicationInfo(this) ) {
            // Returns without calling finish, so the activity stays open with no content view and
            // a null webView.
            return;
        }
        
        // Create WebView
        webView = new WebView(this);
        // The bridge gets the WebView now and is exposed to page scripts under
        // Const.JSC_OBJECT_NAME further down.
        jsController = new JSController(this, webView);
        webView.setId(1);
        webView.getSettings().setUserAgentString("Cyvenor SDK ver" + Const.SDK_VERSION);
        // LOAD_NO_CACHE makes every load and reload fetch the list from the network instead of
        // reusing a cached copy.
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.setWebChromeClient(new WebChromeClient(){
            // Routes page console output to the debug log, tagged with the JavaScript line number.
            public void onConsoleMessage(String message, int lineNumber, String sourceID) {
                DebugLog.debug(WallActivity.class.toString(), "JS console : [" + message + "] at line " + lineNumber);
            }
        });
        
        // Set Settings for WebView
        webClient = new OfferwallWebViewClient(this, webView);
        // Must be set before loadList runs, because loadList calls setCurrentUrl on webClient.
        webView.setWebViewClient(webClient);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.addJavascriptInterface(jsController, Const.JSC_OBJECT_NAME);
        webView.setVerticalScrollbarOverlay(true);
        webView.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT, 0.9f));
        
        // Layout settings
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(webView);
        this.setContentView(layout);
        
        // Get URL and load it into WebView
        Intent intent = getIntent();
        // A missing extra is null; WallRequest.encode sends null as an empty value, so the URL
        // then carries "cuid=" or "scn=" with nothing after it.
        loadList(intent.getStringExtra(Const.cuidKey), intent.getStringExtra(Const.scnKey));
    }

	@Override
	protected void onPause() {
		ProgressHelper.dismissAll();
		super.onPause();
	}

    /**
     * resume
     */
    @Override
    public void onResume(){
        super.onResume();
        // onResume also runs right after onCreate, so the page that loadList just requested is
        // reloaded at once.
        ProgressHelper.dismissAll();
        if (Factory.checkApplicationInfo(this)) {
            webView.reload();
        } else {
            return;
        }
    }

    /**
     * Initializing Option Menu
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Labels come from SettingsLoader; if one fails, a toast shows the error and the menu
        // still opens with the items added before the failure.
        try {
            menu.add(Menu.NONE, MENU_CONFIRM, Menu.FIRST, 
                    SettingsLoader.getMessage(Const.optionConfirmKey))
                    .setIcon(android.R.drawable.ic_menu_set_as);
            menu.add(Menu.NONE, MENU_REFRESH, Menu.FIRST + 1, 
                    SettingsLoader.getMessage(Const.optionRefreshKey))
                    .setIcon(android.R.drawable.stat_notify_sync);
            menu.add(Menu.NONE, MENU_PREVIOUS, Menu.FIRST + 2, 
                    SettingsLoader.getMessage(Const.optionPreviousKey))
                    .setIcon(android.R.drawable.ic_media_rew);
            menu.add(Menu.NONE, MENU_FINISH, Menu.FIRST + 3, 
                    SettingsLoader.getMessage(Const.optionFinishKey))
                    .setIcon(android.R.drawable.ic_media_previous);
        } catch (Exception e) {
            e.printStackTrace();
            Toast toast = Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
        return true;
    }

    /**
     * Event handler when Option Menu is selected
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case MENU_CONFIRM:
            try {
                // Does the same as reportInstall; any failure is shown as a long toast with the
                // exception message.
                Factory.runInstallReport();
            } catch (Exception e) {
                Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
            }
            break;
        case MENU_REFRESH:
            webView.reload();
            break;
        case MENU_PREVIOUS:
            webView.goBack();
            break;
        case MENU_FINISH:
            finish();
            break;
        }
        return true;
    }

    /**
     * Event handler when Confirm button is pressed
     * 
     * @param v View
     */
    public void reportInstall(View v) {
        // The public void method taking a View has the shape of a layout onClick handler and
        // shares its behaviour with the confirm menu item.
        try {
            Factory.runInstallReport();
        } catch (Exception e) {
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Function to load Offerwall list
     * 
     * @param cuid
     *               cuid
     * @param scn
     *               scn
     */
    public void loadList(String cuid, String scn) {
        try {
            WallRequest request = new WallRequest();
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair(Const.cuidKey, cuid));
            params.add(new BasicNameValuePair(Const.scnKey, scn));
            // Passing true adds the common parameters after cuid and scn, giving for example
            // listUrl?cuid=a%20b&scn=1&... with spaces encoded as %20.
            String url = request.buildUrl(SettingsLoader.getUrl(Const.listViewKey), params,
                    true);
            // The client is told the URL before the load starts.
            webClient.setCurrentUrl(url);
            webView.loadUrl(url);
        } catch (ApiException e) {
            e.printStackTrace();
            Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Back key goes back in the WebView history, or finishes the activity
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent msg) {
        try {
            // Only the down action of BACK is handled: it steps back through WebView history, or
            // closes the activity when there is none. Both cases return true, so the event never
            // reaches super.
            if (msg.getAction() == KeyEvent.ACTION_DOWN) {
                switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                    if (webView.canGoBack()) {
                        webView.goBack();
                        return true;
                    }
                    finish();
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
            return super.onKeyDown(keyCode, msg);
        }
        return super.onKeyDown(keyCode, msg);
    }
    
    /**
     * Implementation of CancelListener
     */
    @Override
    public void onCancel() {
        // The null check covers an activity whose onCreate returned before the client was built;
        // progress dialogs are dismissed only when a load was really stopped.
        if (null != webClient && webClient.isLoading()) {
            webClient.stopLoading();
            ProgressHelper.dismissAll();
        }
    }
}

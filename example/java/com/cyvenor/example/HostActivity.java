/*
 * Hosts one ad spot of each kind from onCreate. Cyvenor.initialize runs first, as Cyvenor requires
 * before any AdSpot. The layout holding the banner is then set, the interstitial starts loading
 * with this activity as its listener, and the offerwall initializes with this activity as its
 * receiver. The interstitial waits until onBreak calls show(), and onShow sets the flag that
 * isInterstitialShown exposes to ExampleRun's polling. The receiver callbacks add each reward to a
 * running point total.
 */
package com.cyvenor.example;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.cyvenor.ads.AdSpot;
import com.cyvenor.ads.AdSpotListener;
import com.cyvenor.ads.offerwall.AdSpotOfferwallReceiver;
import com.cyvenor.ads.offerwall.Offer;
import com.cyvenor.common.Cyvenor;

/**
 * The example's host app: a banner in its layout, an interstitial at a break, and an offerwall
 * behind its "Offers" button. cyvenor.server names the back end.
 */
public class HostActivity extends Activity implements AdSpotListener, AdSpotOfferwallReceiver {

    private AdSpot.Interstitial interstitial;
    /**
     * Volatile, so a read from a thread other than the one running onShow sees the write.
     */
    private volatile boolean interstitialShown = false;
    private int points = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Cyvenor.initialize(this, "app-1");
        setContentView(getResources().getIdentifier("example_host", "layout", getPackageName()));
        interstitial = new AdSpot.Interstitial(this, "spot-inter").setAdSpotListener(this).load();
        new AdSpot.Offerwall(this, "wall-1").setReceiver(this).initialize();
    }

    public boolean isInterstitialLoaded() {
        return interstitial.isLoaded();
    }

    public boolean isInterstitialShown() {
        return interstitialShown;
    }

    /** A break in the app, where the interstitial is shown. */
    public void onBreak() {
        // Called before the load completes, this yields onShowNotPossible rather than a shown ad,
        // as AdSpotTest checks.
        interstitial.show(this);
    }

    /** The "Offers" button. */
    public void openOfferwall(View view) {
        // Until the offerwall's initialize() completes, the button does nothing.
        if (AdSpot.Offerwall.isInitialized()) {
            AdSpot.Offerwall.launch(this, "user-1", "main");
        }
    }

    @Override
    public void onShow() {
        interstitialShown = true;
        System.out.println("Host: interstitial shown");
    }

    @Override
    public void onShowNotPossible(int cause) {
        System.out.println("Host: interstitial not shown, cause " + cause);
    }

    @Override
    public void onDismiss(int cause) {
        System.out.println("Host: interstitial dismissed, cause " + cause);
    }

    @Override
    public boolean retrieve(int amount, Offer offer) {
        // Kept only in this activity instance, so a recreated activity starts again from 0.
        points += amount;
        System.out.println("Host: " + amount + " points for " + offer.getAppName() + ", " + points + " in all");
        return true;
    }

    @Override
    public boolean finalizeOnError(Offer offer) {
        System.out.println("Host: offer " + offer.getAppName() + " ended with error " + offer.getErrorCode());
        return true;
    }
}

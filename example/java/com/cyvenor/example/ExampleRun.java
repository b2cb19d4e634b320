package com.cyvenor.example;

import static com.cyvenor.common.TestBackEnd.await;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;

import com.cyvenor.ads.AdSpot;
import com.cyvenor.ads.PictureWebView;
import com.cyvenor.ads.offerwall.WallActivity;
import com.cyvenor.common.TestBackEnd;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Runs the example host app under Robolectric against the stand-in back end (started by the rule,
 * which points cyvenor.server at it), doing the system's and the user's part, and prints what came
 * back. From the repository's root:
 * mvn -q test -Dtest=ExampleRun
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PictureWebView.class)
public class ExampleRun {

    @Rule
    public TestBackEnd backEnd = new TestBackEnd();

    @Test
    public void run() throws Exception {
        HostActivity host = Robolectric.buildActivity(HostActivity.class).setup().get();
        // The system shows the window; Robolectric leaves it hidden.
        View window = host.getWindow().getDecorView();
        window.getViewRootImpl().dispatchAppVisibility(true);
        window.requestLayout();

        // The pages are drawn once loaded, and the banner's impression goes out.
        await("the banner's impression", () -> {
            PictureWebView.drawPages();
            return !backEnd.requests("POST /ads/impression").isEmpty();
        });
        System.out.println("Example: banner shown, impression posted: " + backEnd.requests("POST /ads/impression").get(0));

        await("the interstitial", host::isInterstitialLoaded);
        PictureWebView.drawPages();
        host.onBreak();
        await("the interstitial shown", host::isInterstitialShown);

        await("the offerwall", AdSpot.Offerwall::isInitialized);
        host.findViewById(host.getResources().getIdentifier("offers", "id", host.getPackageName())).performClick();
        await("the offerwall opened", () -> shadowOf(host).peekNextStartedActivity() != null);
        WallActivity wall = Robolectric.buildActivity(WallActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
        System.out.println("Example: offerwall page loaded: " + shadowOf((WebView) wall.findViewById(1)).getLastLoadedUrl());
    }
}

package com.cyvenor.ads;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

/**
 * Robolectric's WebView renders nothing, so it never calls a PictureListener: this shadow keeps
 * the listeners so that a test can report the pages as drawn, as a real WebView does.
 */
@Implements(WebView.class)
public class PictureWebView extends ShadowWebView {

    private static final List<Object[]> listeners = new ArrayList<Object[]>();

    @RealObject
    private WebView webView;

    @Implementation
    @SuppressWarnings("deprecation")
    protected void setPictureListener(WebView.PictureListener listener) {
        synchronized (listeners) {
            listeners.add(new Object[] {webView, listener});
        }
    }

    /** Reports every page loaded since the last call as drawn, once the main looper has run. */
    @SuppressWarnings("deprecation")
    public static void drawPages() {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
        List<Object[]> drawn;
        synchronized (listeners) {
            drawn = new ArrayList<Object[]>(listeners);
            listeners.clear();
        }
        for (Object[] pair : drawn) {
            ((WebView.PictureListener) pair[1]).onNewPicture((WebView) pair[0], null);
        }
    }
}

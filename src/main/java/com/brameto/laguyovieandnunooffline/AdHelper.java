package com.brameto.laguyovieandnunooffline;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

import adnetwork.ContentAdLoader;

/**
 * Fills a screen's content-ad slot; the slot stays hidden until an ad arrives.
 */
public final class AdHelper {

    /**
     * One flag for the whole app, so only one content-ad request is under way at a time, whichever
     * screen asked.
     */
    private static boolean loading;

    private AdHelper() {
    }

    public static void loadContentAd(Activity activity, final LinearLayout layout) {
        // A missing slot, or a request already under way, starts nothing.
        if (layout == null || loading) {
            return;
        }
        loading = true;
        // Hidden before asking; if the request fails the slot stays hidden.
        layout.setVisibility(View.GONE);
        new ContentAdLoader().load(new ContentAdLoader.Listener() {
            @Override
            public void onAdLoaded(View ad) {
                loading = false;
                layout.removeAllViews();
                layout.addView(ad);
                layout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                // The next call may try again; the slot stays hidden.
                loading = false;
            }
        });
    }

    /**
     * Forgets a request still under way, so the next screen start asks again.
     */
    public static void reset() {
        loading = false;
    }
}

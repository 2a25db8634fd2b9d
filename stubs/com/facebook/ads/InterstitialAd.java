// Stand-in for Facebook Audience Network's interstitial ad: no ad server here, so it never loads
// and show() does nothing.
package com.facebook.ads;

import android.content.Context;
import android.util.Log;

public class InterstitialAd {
    private static final String TAG = "InterstitialAd";
    private final String placementId;
    private boolean destroyed;

    public InterstitialAd(Context context, String placementId) {
        this.placementId = placementId;
    }

    public void loadAd() {
        Log.i(TAG, "Ad " + placementId + " failed to load: " + (destroyed ? "destroyed" : "no ad server"));
    }

    public boolean isAdLoaded() {
        return false;
    }

    public boolean show() {
        Log.i(TAG, "Ad " + placementId + " not shown: not loaded");
        return false;
    }

    public void destroy() {
        destroyed = true;
    }
}

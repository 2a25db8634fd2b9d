// Stand-in for Facebook Audience Network: no ad server here; initializing only logs.
package com.facebook.ads;

import android.content.Context;
import android.util.Log;

public final class AudienceNetworkAds {
    private AudienceNetworkAds() {
    }

    public static void initialize(Context context) {
        Log.i("AudienceNetworkAds", "Initialized: no ad server, no ad will load");
    }
}

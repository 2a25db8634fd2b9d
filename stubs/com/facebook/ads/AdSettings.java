// Stand-in for Facebook Audience Network settings: no ad server here; test devices are only logged.
package com.facebook.ads;

import android.util.Log;

public final class AdSettings {
    private AdSettings() {
    }

    public static void addTestDevice(String deviceIdHash) {
        Log.d("AdSettings", "Test device " + deviceIdHash);
    }
}

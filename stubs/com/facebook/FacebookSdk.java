// Stand-in for the Facebook SDK core: no Facebook server here; initializing only records the state.
package com.facebook;

import android.util.Log;

public final class FacebookSdk {
    private static boolean autoInitEnabled;

    private FacebookSdk() {
    }

    public static synchronized void setAutoInitEnabled(boolean flag) {
        autoInitEnabled = flag;
    }

    public static synchronized void fullyInitialize() {
        Log.i("FacebookSdk", "Initialized (auto init " + autoInitEnabled + "): no Facebook server, nothing is sent");
    }
}

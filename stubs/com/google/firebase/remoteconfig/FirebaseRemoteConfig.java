// Stand-in for Firebase Remote Config: no Google server here, so a fetch always fails and nothing is
// ever activated; getString then gives the library's default for strings, "".
package com.google.firebase.remoteconfig;

import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.IOException;

public class FirebaseRemoteConfig {
    private static final String TAG = "FirebaseRemoteConfig";
    private static final FirebaseRemoteConfig INSTANCE = new FirebaseRemoteConfig();
    private long minimumFetchIntervalInSeconds;

    private FirebaseRemoteConfig() {
    }

    public static FirebaseRemoteConfig getInstance() {
        return INSTANCE;
    }

    public Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        minimumFetchIntervalInSeconds = settings.getMinimumFetchIntervalInSeconds();
        return Tasks.forResult(null);
    }

    public Task<Boolean> fetchAndActivate() {
        Log.w(TAG, "Fetch failed (minimum interval " + minimumFetchIntervalInSeconds + " s): no config server");
        return Tasks.forException(new IOException("The client had an error while calling the backend: no config server"));
    }

    public String getString(String key) {
        return "";
    }
}

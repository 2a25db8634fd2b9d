/*
 * A single shared tracker that sends screen views and custom events to Firebase Analytics.
 * getInstance creates it lazily under the class lock, after which any screen can call init or
 * trackEvent. trackEvent catches and logs its own failures, while init lets them reach the caller.
 */
package dordeza.sts.com.dordeza.analytics;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import dordeza.sts.com.dordeza.logging.Loggable;

/**
 * Logs the app's events to Firebase Analytics.
 */
public final class AnalyticsTracker implements Loggable {

    private static final String TAG = AnalyticsTracker.class.getSimpleName();
    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static AnalyticsTracker instance;

    /**
     * synchronized, so two threads calling at once cannot create two instances.
     */
    public static synchronized AnalyticsTracker getInstance() {
        if (instance == null) {
            instance = new AnalyticsTracker();
        }
        return instance;
    }

    /** Records the screen the app was opened on. */
    public void init(Activity activity) {
        Bundle params = new Bundle();
        params.putString("screen_class", activity.getClass().getSimpleName());
        // There is no catch here, so a failure propagates to the calling activity.
        FirebaseAnalytics.getInstance(activity).logEvent("screen_view", params);
    }

    /** Logs an event named after the category, with category, action and label as parameters. */
    public void trackEvent(Context context, FirebaseAnalytics analytics, String category, String action, String label) {
        try {
            // Uses the caller's instance when one is given, and otherwise the instance for the
            // context.
            FirebaseAnalytics target = analytics != null ? analytics : FirebaseAnalytics.getInstance(context);
            Bundle params = new Bundle();
            params.putString("category", category);
            params.putString("action", action);
            params.putString("label", label);
            // Event names may contain only letters, digits and underscores, so "Call Ended"
            // becomes "Call_Ended". A null category throws here and is only logged.
            target.logEvent(category.replaceAll("[^A-Za-z0-9_]", "_"), params);
        } catch (Exception e) {
            logger.error(TAG, "Analytics event failed " + e);
        }
    }
}

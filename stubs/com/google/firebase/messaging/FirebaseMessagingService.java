// Stand-in for Firebase Cloud Messaging's service: no Google server delivers here, so messages and
// tokens reach a subclass only when the app or a test calls these methods.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

public class FirebaseMessagingService extends Service {
    private static final String TAG = "FirebaseMessaging";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onMessageReceived(RemoteMessage message) {
        Log.d(TAG, "Message received from " + message.getFrom());
    }

    public void onNewToken(String token) {
        Log.d(TAG, "New token");
    }

    public void onMessageSent(String msgId) {
        Log.d(TAG, "Message sent " + msgId);
    }

    public void onSendError(String msgId, Exception exception) {
        Log.w(TAG, "Send error " + msgId, exception);
    }
}

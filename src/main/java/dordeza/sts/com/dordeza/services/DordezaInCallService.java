/*
 * Each added call gets the one shared callback and is published to CallManager at once, and again
 * on every state change, so CallManager holds whichever call was last added or changed. Only a
 * call that is already ringing when added records the incoming flags, while CallActivity is opened
 * for every added call. Removing a call unregisters the callback, clears the current call and
 * cancels the in-call notification.
 */
package dordeza.sts.com.dordeza.services;

import android.content.Intent;
import android.net.Uri;
import android.telecom.Call;
import android.telecom.InCallService;

import dordeza.sts.com.dordeza.CallActivity;
import dordeza.sts.com.dordeza.logging.Loggable;
import dordeza.sts.com.dordeza.util.DordezaUtils;

/**
 * Bound by telecom while the app is the default dialer: hands each call and each state change to
 * CallManager and opens CallActivity. For a ringing call it leaves dordeza_incomingevent and
 * dordeza_incomingno for DordezaCallReceiver, which clears them at IDLE.
 */
public class DordezaInCallService extends InCallService implements Loggable {
    private static String tag = DordezaInCallService.class.getSimpleName();

    /**
     * A single instance is reused for every call, so unregisterCallback in onCallRemoved removes
     * the same object that was registered.
     */
    private final Call.Callback callCallback = new Call.Callback() {
        @Override
        public void onStateChanged(Call call, int state) {
            logger.info(tag, "Call state changed to " + state);
            // Publishes the call that changed, so with two calls the one that changed last becomes
            // current.
            publishCall(call);
        }
    };

    private void publishCall(Call call) {
        try {
            CallManager.INSTANCE.setCurrentCall(call);
        } catch (Exception e) {
            // Failures are only logged, so the telecom callback and onCallAdded continue.
            logger.error(tag, "setCurrentCall error " + e.toString());
        }
    }

    @Override
    public void onCallAdded(Call call) {
        super.onCallAdded(call);
        logger.info(tag, "Call added in state " + call.getState());
        // Registered before publishing, so later state changes of this call also reach
        // CallManager.
        call.registerCallback(callCallback);
        publishCall(call);
        try {
            if (call.getState() == Call.STATE_RINGING) {
                Uri handle = call.getDetails().getHandle();
                // For example, "tel:+1 555-0100" has the scheme-specific part "+1 555-0100", which
                // becomes "15550100"; a call without a handle stores "".
                String number = handle != null && handle.getSchemeSpecificPart() != null
                        ? handle.getSchemeSpecificPart().replaceAll("[^0-9]", "") : "";
                // The flag and the number are written as two separate settings.
                DordezaUtils.putBooleanPref(getApplicationContext(), "dordeza_incomingevent", true);
                DordezaUtils.putSetting(getApplicationContext(), "dordeza_incomingno", number);
                logger.info(tag, "Incoming call from " + number);
            }
        } catch (Exception e) {
            logger.error(tag, "Incoming call prefs error " + e.toString());
        }
        try {
            Intent callIntent = new Intent(this, CallActivity.class);
            // NEW_TASK is required when starting an activity from a service context.
            callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(callIntent);
        } catch (Exception e) {
            logger.error(tag, "CallActivity start error " + e.toString());
        }
    }

    @Override
    public void onCallRemoved(Call call) {
        super.onCallRemoved(call);
        logger.info(tag, "Call removed");
        call.unregisterCallback(callCallback);
        // Clears the shared current call without checking which call was removed.
        CallManager.INSTANCE.setCurrentCall(null);
        // the in-call notification CallActivity left when sent to the background
        DordezaUtils.cancelNotificationById(getApplicationContext(), 678);
    }
}

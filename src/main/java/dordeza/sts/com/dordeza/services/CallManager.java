package dordeza.sts.com.dordeza.services;

import android.telecom.Call;

import io.reactivex.Observable;
import io.reactivex.subjects.BehaviorSubject;

import dordeza.sts.com.dordeza.logging.Loggable;

/**
 * Singleton around the current telecom call.
 */
public final class CallManager {
    public static final CallManager INSTANCE = new CallManager();
    private static Call currentCall;
    private static final BehaviorSubject<GsmCall> callStates = BehaviorSubject.create();

    private CallManager() {
    }

    private final void disconnectCall() {
        Loggable.logger.info("CallManager", "disconnectCall");
        Call call = currentCall;
        if (call != null) {
            call.disconnect();
        }

    }

    private final void rejectCall() {
        Loggable.logger.info("CallManager", "rejectCall");
        Call call = currentCall;
        if (call != null) {
            call.reject(false, "");
        }

    }

    public final void acceptCall() {
        Loggable.logger.info("CallManager", "acceptCall");
        Call call = currentCall;
        if (call != null) {
            call.answer(call.getDetails().getVideoState());
        }

    }

    public final Observable<GsmCall> getCallStates() {
        return callStates;
    }

    /**
     * Tones go out only on an active call. Each tone is started and stopped at once, giving a
     * short press.
     */
    public final void sendDtmfTone(char tone) {
        Call call = currentCall;
        if (call != null) {
            if (call.getState() == Call.STATE_ACTIVE) {
                call.playDtmfTone(tone);
                Loggable.logger.info("CallManager", "DTMF char is  " + tone);
                call.stopDtmfTone();
            } else {
                Loggable.logger.info("CallManager", "DTMF char " + tone);
            }
        }

    }

    /**
     * A null call clears the current call but publishes nothing, so subscribers keep the last
     * state.
     */
    public final void setCurrentCall( Call call) {
        currentCall = call;
        if (call != null) {
            callStates.onNext(GsmCall.toGsmCall(call));
        }

    }

    /**
     * A ringing call is rejected without a reply message; a call in any other state is
     * disconnected.
     */
    public final void hangUp() {
        Call call = currentCall;
        if (call != null) {
            if (call.getState() == Call.STATE_RINGING) {
                rejectCall();
            } else {
                disconnectCall();
            }
        }

    }

    /**
     * Ends the call when it is holding, active or disconnecting; in other states nothing happens.
     */
    public final void terminateCall() {
        Call call = currentCall;
        if (call != null) {
            int state = call.getState();
            if (state == Call.STATE_HOLDING || state == Call.STATE_ACTIVE || state == Call.STATE_DISCONNECTING) {
                disconnectCall();
            }
        }

    }

    /**
     * Holding calls are resumed and active calls are put on hold; other states are left as they
     * are.
     */
    public final void toggleHold() {
        Call call = currentCall;
        if (call != null) {
            int state = call.getState();
            if (state != Call.STATE_HOLDING) {
                if (state == Call.STATE_ACTIVE) {
                    call = currentCall;
                    if (call != null) {
                        call.hold();
                    }

                }
            } else {
                call = currentCall;
                if (call != null) {
                    call.unhold();
                }

            }
        }

    }
}

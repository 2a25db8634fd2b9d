package dordeza.sts.com.dordeza.services;

import android.telecom.Call;

import dordeza.sts.com.dordeza.logging.Loggable;

/**
 * Singleton around the current telecom call. State numbers are android.telecom.Call constants: 2
 * ringing, 3 holding, 4 active, 10 disconnecting.
 */
public final class CallManager {
    public static final CallManager INSTANCE = new CallManager();
    private static Call currentCall;
    private static final io.reactivex.subjects.BehaviorSubject<GsmCall> callStates;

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

    public final io.reactivex.Observable<GsmCall> getCallStates() {
        return callStates;
    }

    /**
     * Tones go out only on an active call. Each tone is started and stopped at once, giving a
     * short press.
     */
    public final void sendDtmfTone(char tone) {
        Call call = currentCall;
        if (call != null) {
            if (call.getState() == 4) {
                call.playDtmfTone(tone);
                Loggable.logger.info("CallManager", "DTMF char is  " + tone);
                call.stopDtmfTone();
            } else {
                INSTANCE.noOp();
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
            callStates.onNext(GsmCallKt.toGsmCall(call));
        }

    }

    /**
     * A ringing call is rejected without a reply message; a call in any other state is
     * disconnected.
     */
    public final void hangUp() {
        Call call = currentCall;
        if (call != null) {
            if (call.getState() == 2) {
                INSTANCE.rejectCall();
            } else {
                INSTANCE.disconnectCall();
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
            if (state != 3 && state != 4 && state != 10) {
                INSTANCE.noOp();
            } else {
                INSTANCE.disconnectCall();
            }
        }

    }

    public final void noOp() {
    }

    /**
     * Holding calls are resumed and active calls are put on hold; other states are left as they
     * are.
     */
    public final void toggleHold() {
        Call call = currentCall;
        if (call != null) {
            int state = call.getState();
            if (state != 3) {
                if (state != 4) {
                    INSTANCE.noOp();
                } else {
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

    static {
        io.reactivex.subjects.BehaviorSubject<GsmCall> subject = io.reactivex.subjects.BehaviorSubject.create();
        callStates = subject;
    }
}

package dordeza.sts.com.dordeza.services;

import android.telecom.Call;

public final class GsmCallKt {
    /**
     * The call must carry a handle. The name is its scheme-specific part, e.g. "tel:5550100" gives
     * "5550100".
     */
    public static final GsmCall toGsmCall( Call call) {
        return new GsmCall(toCallStatus(call.getState()), call.getDetails().getHandle().getSchemeSpecificPart());
    }

    /**
     * Maps Call.STATE_* to CallStatus. Disconnecting (10) and unlisted states become UNKNOWN, not
     * DISCONNECTED.
     */
    private static final GsmCall.CallStatus toCallStatus(int state) {
        GsmCall.CallStatus status;
        switch (state) {
            case 1:
                status = GsmCall.CallStatus.DIALING;
                break;
            case 2:
                status = GsmCall.CallStatus.RINGING;
                break;
            case 3:
                status = GsmCall.CallStatus.HOLD;
                break;
            case 4:
                status = GsmCall.CallStatus.ACTIVE;
                break;
            case 5:
            case 6:
            case 8:
            case 10:
            default:
                status = GsmCall.CallStatus.UNKNOWN;
                break;
            case 7:
                status = GsmCall.CallStatus.DISCONNECTED;
                break;
            case 9:
                status = GsmCall.CallStatus.CONNECTING;
        }

        return status;
    }
}

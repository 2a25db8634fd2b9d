package dordeza.sts.com.dordeza.services;

import android.telecom.Call;

/**
 * Immutable snapshot of a call for the callStates stream. Equality covers both status and name.
 */
public final class GsmCall {
    private final String displayName;
    private final CallStatus status;

    public enum CallStatus {
        CONNECTING,
        DIALING,
        RINGING,
        ACTIVE,
        DISCONNECTED,
        HOLD,
        UNKNOWN
    }

    /**
     * status must be non-null for hashCode; displayName may be null.
     */
    public GsmCall( CallStatus status, String displayName) {
        this.status = status;
        this.displayName = displayName;
    }

    public final String getDisplayName() {
        return displayName;
    }

    public final CallStatus getStatus() {
        return status;
    }

    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof GsmCall)) return false;
        
        GsmCall other = (GsmCall) o;
        if (status != other.status) return false;
        if (displayName == null ? other.displayName != null : !displayName.equals(other.displayName)) return false;
        return true;
    }

    /**
     * Consistent with equals: a null name adds 0, e.g. status hash h gives h * 31.
     */
    public int hashCode() {
        int result = status.hashCode();
        result = result * 31 + (displayName == null ? 0 : displayName.hashCode());
        return result;
    }

    public String toString() {
        return "GsmCall(status=" + status + ", displayName=" + displayName + ")";
    }

    /**
     * The call must carry a handle. The name is its scheme-specific part, e.g. "tel:5550100" gives
     * "5550100".
     */
    public static GsmCall toGsmCall(Call call) {
        return new GsmCall(toCallStatus(call.getState()), call.getDetails().getHandle().getSchemeSpecificPart());
    }

    /**
     * Maps Call.STATE_* to CallStatus. STATE_DISCONNECTING and unlisted states become UNKNOWN, not
     * DISCONNECTED.
     */
    private static CallStatus toCallStatus(int state) {
        CallStatus status;
        switch (state) {
            case Call.STATE_DIALING:
                status = CallStatus.DIALING;
                break;
            case Call.STATE_RINGING:
                status = CallStatus.RINGING;
                break;
            case Call.STATE_HOLDING:
                status = CallStatus.HOLD;
                break;
            case Call.STATE_ACTIVE:
                status = CallStatus.ACTIVE;
                break;
            case Call.STATE_SELECT_PHONE_ACCOUNT:
            case Call.STATE_DISCONNECTING:
            default:
                status = CallStatus.UNKNOWN;
                break;
            case Call.STATE_DISCONNECTED:
                status = CallStatus.DISCONNECTED;
                break;
            case Call.STATE_CONNECTING:
                status = CallStatus.CONNECTING;
        }

        return status;
    }
}

package dordeza.sts.com.dordeza.services;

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

}

// Stand-in for play-services-base's PendingResult (Result, ResultCallback and Status are the real
// classes from play-services-basement): only the member the app calls.
package com.google.android.gms.common.api;

import java.util.concurrent.TimeUnit;

public abstract class PendingResult<R extends Result> {
    public abstract void setResultCallback(ResultCallback<? super R> callback, long maxTime, TimeUnit units);
}

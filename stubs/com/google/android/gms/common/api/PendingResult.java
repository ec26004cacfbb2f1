package com.google.android.gms.common.api;

/**
 * Stand-in for Google Play services (play-services-base): a result delivered later to a callback.
 */
public interface PendingResult<R> {
    void setResultCallback(ResultCallback<? super R> callback);
}

package com.google.android.gms.common.api;

/**
 * Stand-in for Google Play services (play-services-base): outcome of a call; codes up to 0 are
 * success.
 */
public final class Status {
    private final int statusCode;

    public Status(int statusCode) {
        this.statusCode = statusCode;
    }

    public boolean isSuccess() {
        return statusCode <= 0;
    }
}

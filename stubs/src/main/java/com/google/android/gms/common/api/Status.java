// Stand-in for play-services-basement's com.google.android.gms.common.api.Status (the outcome of an API call).
package com.google.android.gms.common.api;

/** A status code; 0 is success. */
public final class Status implements Result {
    /** The call succeeded. */
    public static final Status RESULT_SUCCESS = new Status(0);
    /** The call was canceled. */
    public static final Status RESULT_CANCELED = new Status(16);

    private final int statusCode;

    public Status(int statusCode) {
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }

    @Override
    public Status getStatus() {
        return this;
    }
}

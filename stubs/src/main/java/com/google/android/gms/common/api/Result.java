// Stand-in for play-services-basement's com.google.android.gms.common.api.Result.
package com.google.android.gms.common.api;

/** The result of an API call. */
public interface Result {
    Status getStatus();
}

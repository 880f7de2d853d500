/*
 * Three callbacks a connection's owner receives: a connected client with its hint bundle, a
 * suspension with an int cause, and a failed API with its result.
 */
package unnamed;

import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Api;

/**
 * Told how the clients of a connection connect: each connected client, a suspension, and a failure of an API
 * (optional when the connection can do without it).
 */
public interface ConnectionListener {
    void onConnectionFailed(ConnectionResult result, Api api, boolean optional);

    void onConnectionSuspended(int cause);

    void onConnected(Bundle connectionHint);
}

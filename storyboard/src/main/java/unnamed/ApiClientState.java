/*
 * Declares the connection events and call entry points that every connection state answers, so the
 * manager can forward each of them to whichever state is current.
 */
package unnamed;

import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.internal.a;

/**
 * A state of ConnectionManager's connection (disconnected, connecting or connected): it is told the connection
 * events, and runs or queues the calls.
 */
public interface ApiClientState {

   void begin();

   void onConnected(Bundle bundle);

   void onConnectionSuspended(int cause);

   void connect();

   boolean disconnect();

   void onConnectionFailed(ConnectionResult result, Api api, boolean optional);

   a execute(a call);
}

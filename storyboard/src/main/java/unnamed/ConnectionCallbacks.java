package unnamed;

import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.internal.a;

/**
 * Connection lifecycle callbacks together with queueing and running of work.
 */
public interface ConnectionCallbacks {

   void begin();

   void onConnected(Bundle bundle);

   void onConnectionSuspended(int i);

   void connect();

   boolean disconnect();

   void onConnectionFailed(ConnectionResult result, Api api, boolean optional);

   a execute(a event);
}

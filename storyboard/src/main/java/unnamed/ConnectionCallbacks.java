package unnamed;

import android.os.Bundle;

import com.google.android.gms.common.api.internal.a;

/**
 * Connection lifecycle callbacks together with queueing and running of work.
 */
public interface ConnectionCallbacks {

   void onStart();

   void onConnected(Bundle bundle);

   void onConnectionSuspended(int i);

   void onConnectionLost();

   boolean isConnected();

   void enqueue(ApiKey apiKey, CompletionTag completionTag, boolean isMerged);

   a execute(a event);
}

/*
 * Turns each start intent into a plain key-to-value map and queues it on a single worker thread,
 * so requests run one at a time in arrival order. Every queued request builds a fresh
 * ServiceRequestHandler, initialises it before handling, and then stops the service for that start
 * id; binding is not supported.
 */
package unnamed;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The SDK's upload service, which ForegroundService starts: each start's extras are one request,
 * handled in turn off the main thread by a ServiceRequestHandler, which answers through the
 * request's ResultReceiver. It may run in a process of its own.
 */
public class ClarisiteService extends Service {
    /**
     * One thread serialises all requests; onDestroy shuts it down, which lets queued work finish
     * but refuses new submissions.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Bundle extras = intent == null ? null : intent.getExtras();
        if (extras == null) {
            // A start with no intent or no extras has nothing to handle, so only this start id is
            // released.
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        // The service's class loader is set before the values are read so that custom Parcelable
        // extras can be unparcelled.
        extras.setClassLoader(getClassLoader());
        Map<String, Object> request = new HashMap<>();
        for (String key : extras.keySet()) {
            request.put(key, extras.get(key));
        }
        executor.submit(() -> {
            ServiceRequestHandler handler = new ServiceRequestHandler(this);
            handler.init();
            handler.handleRequest(request);
            // stopSelf with a start id only stops the service when it is the latest start, so
            // requests queued later keep it running.
            stopSelf(startId);
        });
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        executor.shutdown();
        super.onDestroy();
    }
}

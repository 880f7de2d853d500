/*
 * Builds service requests as Bundle extras and delivers them by starting serviceClass.
 * createBuilder gives a fresh IntentExtras for each request and callers fill it. populateBundle
 * then wraps the built Bundle in an explicit Intent and calls startService.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * Hands service requests to the SDK's Android service (serviceClass, declared in the app's manifest):
 * the request's values go into a Bundle, which is sent as the extras of an Intent that starts it.
 */
public class ForegroundService implements Bundles.BundleFactory {
    public final Class serviceClass;

    public ForegroundService(Class serviceClass) {
        this.serviceClass = serviceClass;
    }

    @Override
    public Bundles.BundleBuilder createBuilder(Context context) {
        return new IntentExtras();
    }

    /** Throws if the service could not be started (for example, while the app is in the background). */
    @Override
    public void populateBundle(Context context, Bundles.BundleBuilder bundleBuilder) {
        Intent intent = new Intent(context, serviceClass);
        intent.putExtras((Bundle) bundleBuilder.build());
        // Context.startService returns null when no such service is found, and that is turned into
        // an exception so the caller cannot take it for delivery.
        if (context.startService(intent) == null) {
            throw new IllegalStateException("Service " + serviceClass.getName() + " could not be started");
        }
    }

    /** A request's values kept in a Bundle. */
    public static class IntentExtras implements Bundles.BundleBuilder {
        public final Bundle bundle = new Bundle();

        @Override
        public void putInt(String key, int value) {
            bundle.putInt(key, value);
        }

        @Override
        public void putString(String key, String value) {
            bundle.putString(key, value);
        }

        @Override
        public void putList(String key, ArrayList arrayList) {
            // The list is stored as a Serializable, so its elements must be serializable when the
            // Bundle is parcelled.
            bundle.putSerializable(key, arrayList);
        }

        @Override
        public void putArrayList(String key, ArrayList arrayList) {
            // The cast is unchecked: every element must be Parcelable, and a wrong one fails only
            // later, when the Bundle is written.
            bundle.putParcelableArrayList(key, (ArrayList<Parcelable>) arrayList);
        }

        @Override
        public Bundle build() {
            // Returns the same Bundle each time, so values put after build still reach it.
            return bundle;
        }

        @Override
        public void putParcelable(String key, Parcelable value) {
            bundle.putParcelable(key, value);
        }
    }
}

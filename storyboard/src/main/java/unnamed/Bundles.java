/*
 * Only nests the two transport interfaces; the private constructor keeps the outer class from
 * being instantiated.
 */
package unnamed;

import android.content.Context;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * How a service request travels: a BundleFactory creates a BundleBuilder for the request's values
 * and then hands the built request to the upload service.
 */
public final class Bundles {
    private Bundles() {
    }

    public interface BundleFactory {

        /**
         * Fills the given builder with one request's values; the builder comes from the caller, so
         * the factory can be asked for a builder and then to populate it.
         */
        void populateBundle(Context context, BundleBuilder bundleBuilder);

        BundleBuilder createBuilder(Context applicationContext);
    }

    public interface BundleBuilder {

        void putInt(String key, int value);

        void putString(String key, String value);

        void putList(String key, ArrayList arrayList);

        void putArrayList(String key, ArrayList arrayList);

        /**
         * Returns Object, so each implementation decides the concrete request type it produces.
         */
        Object build();

        void putParcelable(String key, Parcelable value);
    }

}

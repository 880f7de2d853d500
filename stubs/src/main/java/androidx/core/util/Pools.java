// Stand-in for androidx.core.util.Pools (AndroidX core, on Google's Maven repository only): the object
// pools that Glide's FactoryPools and the Glide fragments acquire from and release to.
package androidx.core.util;

/**
 * Small object pools: {@link SimplePool} for one thread, {@link SynchronizedPool} for several.
 */
public final class Pools {
    private Pools() {}

    /** A pool of reusable instances. */
    public interface Pool<T> {
        /** Returns a pooled instance, or null when the pool is empty. */
        T acquire();

        /** Keeps the instance for reuse; false when the pool is full. */
        boolean release(T instance);
    }

    /** A pool of at most maxPoolSize instances; not thread-safe. */
    public static class SimplePool<T> implements Pool<T> {
        private final Object[] items;
        private int count;

        public SimplePool(int maxPoolSize) {
            if (maxPoolSize <= 0) {
                throw new IllegalArgumentException("The max pool size must be > 0");
            }
            items = new Object[maxPoolSize];
        }

        @Override
        @SuppressWarnings("unchecked")
        public T acquire() {
            if (count == 0) {
                return null;
            }
            T item = (T) items[--count];
            items[count] = null;
            return item;
        }

        @Override
        public boolean release(T instance) {
            for (int i = 0; i < count; i++) {
                if (items[i] == instance) {
                    throw new IllegalStateException("Already in the pool!");
                }
            }
            if (count == items.length) {
                return false;
            }
            items[count++] = instance;
            return true;
        }
    }

    /** A {@link SimplePool} whose calls are serialised on one lock. */
    public static class SynchronizedPool<T> extends SimplePool<T> {
        private final Object lock = new Object();

        public SynchronizedPool(int maxPoolSize) {
            super(maxPoolSize);
        }

        @Override
        public T acquire() {
            synchronized (lock) {
                return super.acquire();
            }
        }

        @Override
        public boolean release(T instance) {
            synchronized (lock) {
                return super.release(instance);
            }
        }
    }
}

/*
 * Keeps an ordered list of entries that pair a model class and a data class with a loader factory,
 * and builds Glide model loaders from every factory whose entry matches the requested types by
 * assignability. While a factory builds, its entry sits in inUseEntries, so a factory that asks
 * this registry for loaders again during its own build skips its own entry instead of recursing.
 * Public methods lock the registry, and a failure inside build or buildAll clears the in-use set
 * before rethrowing.
 */
package unnamed;

import androidx.core.util.Pools.Pool;

import com.bumptech.glide.Registry;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.util.Preconditions;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class ModelLoaderRegistry {
    public static final ModelLoader EMPTY_LOADER = new EmptyModelLoader();
    public static final MultiModelLoaderFactory DEFAULT_FACTORY = new MultiModelLoaderFactory();
    public final List<Entry> entries = new ArrayList<>();
    /**
     * Holds entries whose factory build is in progress; an entry is added just before buildLoader
     * and removed right after.
     */
    public final Set<Entry> inUseEntries = new HashSet<>();
    public final Pool pool;
    public final MultiModelLoaderFactory multiFactory;

    public ModelLoaderRegistry(Pool pool) {
        this(pool, DEFAULT_FACTORY);
    }

    public ModelLoaderRegistry(Pool pool, MultiModelLoaderFactory multiFactory) {
        this.pool = pool;
        this.multiFactory = multiFactory;
    }

    public static ModelLoader getEmptyLoader() {
        return EMPTY_LOADER;
    }

    public final void insertEntry(Class modelClass, Class dataClass, ModelLoaderFactory factory, boolean append) {
        Entry entry = new Entry(modelClass, dataClass, factory);
        // With append true the entry goes at the end; with false it goes first, so it is tried
        // first and its loader leads the list. This method is not synchronized itself, so callers
        // must hold the lock, as append does.
        entries.add(append ? entries.size() : 0, entry);
    }

    public synchronized void append(Class modelClass, Class dataClass, ModelLoaderFactory factory) {
        insertEntry(modelClass, dataClass, factory, true);
    }

    public final ModelLoader buildLoader(Entry entry) {
        return Preconditions.checkNotNull(entry.factory.build(this));
    }

    public synchronized ModelLoader build(Class modelClass, Class dataClass) {
        try {
            List<ModelLoader> loaders = new ArrayList<>();
            boolean hasMatch = false;
            Iterator<Entry> iterator = entries.iterator();
            while (iterator.hasNext()) {
                Entry entry = iterator.next();
                // hasMatch is set for any entry skipped as in use, whether or not it handles the
                // requested types.
                if (inUseEntries.contains(entry)) {
                    hasMatch = true;
                    continue;
                }

                if (entry.handles(modelClass, dataClass)) {
                    inUseEntries.add(entry);
                    loaders.add(this.buildLoader(entry));
                    inUseEntries.remove(entry);
                }
            }

            // Two or more loaders are combined into one MultiModelLoader sharing the pool, and a
            // single loader is returned as is. With no loaders, a skipped in-use entry gives the
            // empty loader; otherwise the call throws.
            if (loaders.size() > 1) {
                return multiFactory.build(loaders, pool);
            } else if (loaders.size() == 1) {
                return loaders.get(0);
            } else if (hasMatch) {
                return getEmptyLoader();
            } else {
                throw new Registry.NoModelLoaderAvailableException(modelClass, dataClass);
            }
        } catch (Throwable e) {
            // Clears every in-use mark, including those of outer builds further up the same call
            // stack, so no entry stays marked after a failure.
            inUseEntries.clear();
            throw e;
        }
    }

    public synchronized List<ModelLoader> buildAll(Class modelClass) {
        try {
            List<ModelLoader> loaders = new ArrayList<>();
            Iterator<Entry> iterator = entries.iterator();
            while (iterator.hasNext()) {
                Entry entry = iterator.next();
                // Matches on model class only; in-use entries are skipped silently, and no match
                // yields an empty list, not an exception.
                if (!inUseEntries.contains(entry) && entry.handles(modelClass)) {
                    inUseEntries.add(entry);
                    loaders.add(this.buildLoader(entry));
                    inUseEntries.remove(entry);
                }
            }

            return loaders;
        } catch (Throwable e) {
            inUseEntries.clear();
            throw e;
        }
    }

    public synchronized List<Class> getHandledClasses(Class modelClass) {
        List<Class> classes = new ArrayList<>();
        Iterator<Entry> iterator = entries.iterator();
        while (iterator.hasNext()) {
            Entry entry = iterator.next();
            // Deduplicates by dataClass and keeps the order of first appearance.
            if (!classes.contains(entry.dataClass) && entry.handles(modelClass)) {
                classes.add(entry.dataClass);
            }
        }
        return classes;
    }

    public final ModelLoaderFactory getEntryFactory(Entry entry) {
        return entry.factory;
    }

    /**
     * Removes every entry that handles the given types, so entries for their supertypes go too,
     * and returns their factories in list order.
     */
    public synchronized List<ModelLoaderFactory> removeEntries(Class modelClass, Class dataClass) {
        List<ModelLoaderFactory> removed = new ArrayList<>();
        Iterator<Entry> iterator = entries.iterator();
        while (iterator.hasNext()) {
            Entry next = iterator.next();
            if (next.handles(modelClass, dataClass)) {
                iterator.remove();
                removed.add(getEntryFactory(next));
            }
        }
        return removed;
    }

    public synchronized List<ModelLoaderFactory> replaceEntries(Class modelClass, Class dataClass, ModelLoaderFactory factory) {
        // The new entry goes at the end, after all remaining entries, and the removed factories
        // are returned.
        List<ModelLoaderFactory> result = removeEntries(modelClass, dataClass);
        append(modelClass, dataClass, factory);
        return result;
    }

    /**
     * Matches no model and builds no load data, so using it yields nothing to load.
     */
    public static class EmptyModelLoader implements ModelLoader {
        @Override
        public boolean handles(Object model) {
            return false;
        }

        @Override
        public ModelLoader.LoadData buildLoadData(Object model, int width, int height, Options options) {
            return null;
        }
    }

    public static class MultiModelLoaderFactory {
        public MultiModelLoader build(List loaders, Pool pool) {
            return new MultiModelLoader(loaders, pool);
        }
    }

    public static class Entry {
        public final Class modelClass;
        public final Class dataClass;
        public final ModelLoaderFactory factory;

        public Entry(Class modelClass, Class dataClass, ModelLoaderFactory factory) {
            this.modelClass = modelClass;
            this.dataClass = dataClass;
            this.factory = factory;
        }

        public boolean handles(Class modelClass) {
            return this.modelClass.isAssignableFrom(modelClass);
        }

        public boolean handles(Class modelClass, Class dataClass) {
            // Both checks go from the entry toward the request. An entry for (Object, InputStream)
            // handles (String, FileInputStream), but one for (String, InputStream) does not handle
            // (Object, InputStream).
            return this.handles(modelClass) && this.dataClass.isAssignableFrom(dataClass);
        }
    }
}

/*
 * buildLoadData asks every loader that handles the model for its load data and wraps all the
 * resulting fetchers in one MultiFetcher, which shares the failures-list pool. MultiFetcher runs
 * one fetcher at a time and is itself the callback of each. A null result or a failure moves it on
 * to the next fetcher, and the first non-null data goes straight to the caller's callback. cleanup
 * must follow a load, because it is what returns the borrowed list to the pool.
 */
package unnamed;

import androidx.core.util.Pools.Pool;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.model.ModelLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * The loaders that ModelLoaderRegistry found for one model and data class, in registry order. A model
 * is handled when any loader handles it; its data comes from the first fetcher that delivers some.
 */
public class MultiModelLoader implements ModelLoader {
    public final List<ModelLoader> loaders;
    public final Pool<List<Throwable>> failuresPool;

    public MultiModelLoader(List loaders, Pool pool) {
        this.loaders = loaders;
        this.failuresPool = pool;
    }

    @Override
    public boolean handles(Object model) {
        for (ModelLoader loader : loaders) {
            if (loader.handles(model)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Keyed by the first loader that gives load data; null when none does.
     */
    @Override
    public LoadData buildLoadData(Object model, int width, int height, Options options) {
        Key sourceKey = null;
        List<DataFetcher> fetchers = new ArrayList<>();
        for (ModelLoader loader : loaders) {
            // A loader that does not handle the model is skipped without building load data; a
            // null LoadData is skipped as well.
            if (!loader.handles(model)) {
                continue;
            }
            LoadData data = loader.buildLoadData(model, width, height, options);
            if (data != null) {
                if (sourceKey == null) {
                    sourceKey = data.sourceKey;
                }
                fetchers.add(data.fetcher);
            }
        }
        // If loaders A and B both give data, the result uses A's key with fetchers [A, B]. If none
        // gives data, the caller gets null rather than an empty fetcher.
        return fetchers.isEmpty() ? null : new LoadData(sourceKey, new MultiFetcher(fetchers, failuresPool));
    }

    /**
     * Asks its fetchers in turn until one delivers data; when none does, the callback gets one
     * GlideException holding every cause. The list of causes is borrowed from the pool until cleanup.
     */
    public static class MultiFetcher implements DataFetcher, DataFetcher.DataCallback {
        public final List<DataFetcher> fetchers;
        public final Pool<List<Throwable>> failuresPool;
        /**
         * Index of the running fetcher. It only ever grows and loadData always starts from it, so
         * calling loadData again resumes at the same fetcher.
         */
        public int current;
        public Priority priority;
        public DataCallback callback;
        public List<Throwable> failures;
        public volatile boolean cancelled;

        public MultiFetcher(List<DataFetcher> fetchers, Pool<List<Throwable>> failuresPool) {
            this.fetchers = fetchers;
            this.failuresPool = failuresPool;
        }

        @Override
        public void loadData(Priority priority, DataCallback callback) {
            this.priority = priority;
            this.callback = callback;
            // The list is borrowed only on the first loadData, because tryNext calls loadData
            // again and must keep gathering into the same list.
            if (failures == null) {
                failures = failuresPool.acquire();
                if (failures == null) {
                    failures = new ArrayList<>();
                }
            }
            fetchers.get(current).loadData(priority, this);
            // A cancel that arrived during the nested load is applied again, so the fetcher just
            // started is cancelled too.
            if (cancelled) {
                cancel();
            }
        }

        @Override
        public void onDataReady(Object data) {
            // Null data counts as a miss rather than a failure, so no cause is recorded.
            if (data != null) {
                callback.onDataReady(data);
            } else {
                tryNext();
            }
        }

        @Override
        public void onLoadFailed(Exception e) {
            failures.add(e);
            tryNext();
        }

        public void tryNext() {
            if (cancelled) {
                return;
            }
            // With three fetchers, failures at indexes 0 and 1 move on; a failure at index 2
            // reports every cause gathered so far.
            if (current < fetchers.size() - 1) {
                current++;
                loadData(priority, callback);
            } else {
                // The causes are copied because cleanup clears the pooled list and returns it to
                // the pool.
                callback.onLoadFailed(new GlideException("Fetch failed", new ArrayList<>(failures)));
            }
        }

        @Override
        public void cleanup() {
            // The null check covers a cleanup without any loadData, and a second cleanup. Every
            // fetcher is cleaned, including those never started.
            if (failures != null) {
                failures.clear();
                failuresPool.release(failures);
                failures = null;
            }
            for (DataFetcher fetcher : fetchers) {
                fetcher.cleanup();
            }
        }

        @Override
        public void cancel() {
            cancelled = true;
            for (DataFetcher fetcher : fetchers) {
                fetcher.cancel();
            }
        }

        @Override
        public Class getDataClass() {
            // Reports the first fetcher's data class, whichever fetcher delivers; getDataSource
            // does the same.
            return fetchers.get(0).getDataClass();
        }

        @Override
        public DataSource getDataSource() {
            return fetchers.get(0).getDataSource();
        }
    }
}

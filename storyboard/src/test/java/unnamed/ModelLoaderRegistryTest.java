/*
 * Tests which model loaders the registry builds for a pair of model class and data class, how
 * several matches combine, and what a factory gets when it builds the same pair during its own
 * build. loader makes a loader that accepts every model and whose fetcher calls back at once, with
 * data or with a failure, and factory hands out a ready loader. The first test shows an Object and
 * CharSequence entry serving a String and String request, so entries match by assignability, not
 * by exact classes.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.bumptech.glide.Priority;
import com.bumptech.glide.Registry;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.signature.ObjectKey;
import com.bumptech.glide.util.pool.FactoryPools;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ModelLoaderRegistryTest {

    /** A loader for String models whose fetcher delivers the given data, or fails when it is null. */
    static ModelLoader loader(String data) {
        // handles is always true, so which loaders are used depends only on the classes they were
        // registered for.
        return new ModelLoader() {
            @Override
            public LoadData buildLoadData(Object model, int width, int height, Options options) {
                return new LoadData(new ObjectKey(model), new DataFetcher() {
                    @Override
                    public void loadData(Priority priority, DataCallback callback) {
                        // Null data produces a failure callback, which lets the combined loader be
                        // seen falling back to the next one.
                        if (data == null) {
                            callback.onLoadFailed(new IllegalStateException("no data"));
                        } else {
                            callback.onDataReady(data);
                        }
                    }

                    @Override public void cleanup() {}
                    @Override public void cancel() {}
                    @Override public Class getDataClass() { return CharSequence.class; }
                    @Override public DataSource getDataSource() { return DataSource.LOCAL; }
                });
            }

            @Override
            public boolean handles(Object model) {
                return true;
            }
        };
    }

    static ModelLoaderFactory factory(ModelLoader loader) {
        return new ModelLoaderFactory() {
            @Override public void start() {}
            @Override public ModelLoader build(ModelLoaderRegistry registry) { return loader; }
        };
    }

    /** One match gives its loader; two give a loader that falls back to the second's data; none throws. */
    @Test
    public void buildsLoadersForModelAndDataClass() {
        ModelLoaderRegistry registry = new ModelLoaderRegistry(FactoryPools.threadSafeList());
        ModelLoader failing = loader(null);
        registry.append(Object.class, CharSequence.class, factory(failing));
        // With a single matching entry the registry returns that loader itself, not a wrapper
        // around it.
        assertSame(failing, registry.build(String.class, String.class));

        registry.append(String.class, String.class, factory(loader("data")));
        // Now both entries match, so the result combines the failing loader, appended first, with
        // the one that delivers "data".
        ModelLoader both = registry.build(String.class, String.class);
        assertTrue(both.handles("model"));
        List<Object> delivered = new ArrayList<>();
        both.buildLoadData("model", 1, 1, null).fetcher.loadData(Priority.NORMAL, new DataFetcher.DataCallback() {
            @Override public void onDataReady(Object data) { delivered.add(data); }
            @Override public void onLoadFailed(Exception e) { delivered.add(e); }
        });
        // The first loader's failure never reaches the callback; only the second loader's data is
        // delivered.
        assertEquals(Arrays.asList("data"), delivered);
        // Both entries are built for String, since the Object entry also accepts it.
        assertEquals(2, registry.buildAll(String.class).size());
        // Handled data classes come back in registration order.
        assertEquals(Arrays.asList(CharSequence.class, String.class), registry.getHandledClasses(String.class));

        try {
            // No entry accepts Integer, so build throws instead of returning a loader.
            registry.build(Integer.class, Integer.class);
            fail();
        } catch (Registry.NoModelLoaderAvailableException expected) {
        }
    }

    /** A factory that asks the registry for its own pair gets the empty loader instead of recursing. */
    @Test
    public void recursionGivesTheEmptyLoader() {
        ModelLoaderRegistry registry = new ModelLoaderRegistry(FactoryPools.threadSafeList());
        List<ModelLoader> inner = new ArrayList<>();
        registry.append(String.class, String.class, new ModelLoaderFactory() {
            @Override public void start() {}
            @Override public ModelLoader build(ModelLoaderRegistry r) {
                // Called while the registry is already building this pair; the registry returns
                // the empty loader instead of calling this factory again.
                inner.add(r.build(String.class, String.class));
                return loader("x");
            }
        });
        registry.build(String.class, String.class);
        assertSame(ModelLoaderRegistry.getEmptyLoader(), inner.get(0));
    }
}

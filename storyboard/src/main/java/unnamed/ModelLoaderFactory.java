/*
 * build takes the registry as its only input; start takes nothing and returns nothing.
 */
package unnamed;

import com.bumptech.glide.load.model.ModelLoader;

/**
 * A start hook plus a factory that builds a ModelLoader from a ModelLoaderRegistry.
 */
public interface ModelLoaderFactory {

    void start();

    ModelLoader build(ModelLoaderRegistry registry);
}

/*
 * Base class whose registerComponents hook receives the Glide instance and its Registry; the
 * default does nothing.
 */
package unnamed;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Registry;

public abstract class RegistryModule {
    public void registerComponents(Context context, Glide glide, Registry registry) {}
}

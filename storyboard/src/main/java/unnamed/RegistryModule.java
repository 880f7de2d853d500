package unnamed;

import android.content.Context;

import com.bumptech.glide.a;

public abstract class RegistryModule {
    /**
     * Empty by default; subclasses override it only when they add registry components.
     */
    public void registerComponents(Context context, a glide, Registry registry) {}
}

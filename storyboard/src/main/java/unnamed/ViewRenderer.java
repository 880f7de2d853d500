package unnamed;

import android.view.View;

/**
 * Turns a plug-in's view tree into a (synthetic) Android view.
 */
public interface ViewRenderer {
    /** The oldest Compose UI version whose content can be read. */
    VersionParser MIN_SUPPORTED_VERSION = new VersionParser("1.0.0");

    /** The view for the tree, or null. */
    View findView(PluginViewTree viewTree);
}

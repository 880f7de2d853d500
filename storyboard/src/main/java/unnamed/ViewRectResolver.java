package unnamed;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;
import java.util.Map;

/**
 * A rect resolver that fetches view rects from a {@link ViewFinder} when one is set.
 */
public final class ViewRectResolver implements ViewRenderer {
    public static final Logger LOG = LoggerFactory.getLogger(ViewRectResolver.class);
    /**
     * This is a no-op sentinel. hasHandler() compares by identity, so only this exact instance
     * counts as having no handler.
     */
    public static ViewFinder EMPTY_HANDLER = new ViewFinder() {

        @Override
        public void setVersionSupported(Boolean isSupported) {

        }

        @Override
        public void setEnabled(boolean isEnabled) {

        }

        @Override
        @Nullable
        public View findRootView(Map<String, Object> mergedTreeChildren) {
            return null;
        }

        @Override
        public View findContainer(View root) {
            return null;
        }

        @Override
        public Map<Object, Map<String, Integer>> computeRectMap(Point offset, View view) {
            return null;
        }

        @Override
        public List<Map<String, Integer>> fetchRects() {
            return null;
        }

        @Override
        public Map<String, Integer> rectMapFor(@NonNull View view) {
            return null;
        }

        @Override
        public boolean isSupported(@NonNull View view) {
            return false;
        }
    };
    public final ViewFinder handler;
    public final PluginConfig config;

    public ViewRectResolver(ViewFinder handler, PluginConfig config) {
        this.handler = handler;
        this.config = config;
    }

    public static ViewRectResolver create(PluginConfig config) {
        // The resolver starts with the sentinel, so getRects() reports a failure and returns null,
        // and findView() returns null.
        return new ViewRectResolver(EMPTY_HANDLER, config);
    }

    /**
     * Finds the root view for the merged tree of {@code viewTree}.
     *
     * @param viewTree a view fiber tree.
     * @return the view that was found, or null if not found.
     */
    @Override
    @Nullable
    public View findView(PluginViewTree viewTree) {
        Map<String, Object> mergedTreeChildren = viewTree.getMergedTree();
        return handler.findRootView(mergedTreeChildren);
    }

    /**
     * Reads the external engine's plugin version, reusing the saved one while the application
     * version code is unchanged, and tells the handler whether that version is supported.
     *
     * @return the plugin version.
     */
    public String readPluginVersion(Context context) {
        String version;
        PreferenceReader prefReader = new PreferenceReader(context);
        int applicationVersionCode = config.getVersionInfo().getVersionCode();
        // 0 is the default when nothing has been saved yet, so only positive saved codes act as a
        // cache key.
        int prevSavedVersionCode = prefReader.prefs.getInt("ver_code_saved_key", 0);
        // Example: a saved code of 42 with app version 42 reuses the stored string; app version 43
        // rereads the file and overwrites both keys.
        if (prevSavedVersionCode > 0 && applicationVersionCode == prevSavedVersionCode) {
            // This is null when the key is absent.
            version = prefReader.prefs.getString("gblx_c_plugin_ver_str_key", null);
        } else {
            // Have not checked version on this app version yet, or version changed -> check again
            VersionReader versionReader = new VersionReader(context);
            version = versionReader.readVersion("META-INF/androidx.compose.ui_ui.version");
            // reset preferences
            prefReader.putInt("ver_code_saved_key", applicationVersionCode);
            prefReader.putString("gblx_c_plugin_ver_str_key", version);
        }
        // The result is null when the version is null or cannot be parsed, and that null is passed
        // to the handler unchanged.
        Boolean isSupported = isVersionSupported(version);
        handler.setVersionSupported(isSupported);
        return version;
    }

    /**
     * Fetches the flat view rect hierarchy from the external engine if an external handler is
     * set; if not, reports why to <code>reportFailures</code> when it is not null.
     *
     * @param reportFailures a stats container for which the failure will be reported.
     * @return a flat list of view rects and corresponding properties, or null if no external
     * engine is provided.
     */
    @Nullable
    public List<Map<String, Integer>> getRects(@Nullable CounterStore reportFailures) {
        if (!hasHandler()) {
            if (reportFailures != null) {
                reportFailures.increment("Handler Error", "External platform plugin engine was not set");
            }
            return null;
        }
        // The elapsed time is logged only when rects come back.
        long start = System.currentTimeMillis();
        List<Map<String, Integer>> rects = handler.fetchRects();
        // A null result from the handler is returned as null without any failure report.
        if (rects != null) {
            LOG.log('d',
                    "Handler successfully retrieved rects. Time: %d ms", System.currentTimeMillis() - start);
            return rects;
        }
        return null;
    }

    public Map<Object, Map<String, Integer>> getRectMap(View scrollView, View root) {
        Rect ownViewBounds = ViewUtils.getBounds(root);
        // The root's top-left corner becomes the offset. For example, bounds starting at (0, 120)
        // give offset (0, 120).
        Point locationOnScreen = new Point(ownViewBounds.left, ownViewBounds.top);
        return handler.computeRectMap(locationOnScreen, scrollView);
    }

    public Map getRectMapOrFallback(boolean alwaysUseCustom, View customContainer, @NonNull View view) {
        // When true, customContainer is measured relative to view, and the handler's per-view
        // lookup is bypassed.
        if (alwaysUseCustom) {
            return getRectMap(customContainer, view);
        } else {
            return handler.rectMapFor(view);
        }
    }

    @Nullable
    public final VersionParser parseVersion(String input) {
        // Only these two exception types become null; any other exception propagates to the
        // caller.
        try {
            return new VersionParser(input);
        } catch (NumberFormatException | NullPointerException e) {
            return null;
        }
    }

    public boolean hasHandler() {
        // This is an identity check against the sentinel; an equal but distinct no-op finder still
        // counts as a handler.
        return handler != EMPTY_HANDLER;
    }

    /**
     * check if version is supported
     *
     * @return null if can't parse version
     */
    @Nullable
    public Boolean isVersionSupported(String pluginVersion) {
        VersionParser version = parseVersion(pluginVersion);
        // A result of >= 0 means the minimum version itself counts as supported.
        return version != null ? version.compareTo(ViewRenderer.MIN_SUPPORTED_VERSION) >= 0 : null;
    }
}

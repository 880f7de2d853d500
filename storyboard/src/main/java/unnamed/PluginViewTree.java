/*
 * Holds one tree map per plugin id and lazily combines them into a single tree. One stored tree is
 * used as is, while several are appended as children of a synthesized full-screen root. The merged
 * result is cached in mergedTree, so it reflects the trees present at its first successful build.
 */
package unnamed;

import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.View;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class PluginViewTree {
    public static final Logger LOG = LoggerFactory.getLogger(PluginViewTree.class);

    public String name;
    public final Map pluginTrees;
    public Map mergedTree;
    public View containerView;
    public Rect bounds;
    public boolean dirty;

    public PluginViewTree() {
        pluginTrees = new HashMap();
        mergedTree = null;
        containerView = null;
        bounds = null;
        dirty = false;
    }

    public Map getFirstPluginTree() {
        final Collection mappedPluginViewData = getMappedViews();
        Map result = null;
        // HashMap values have no defined order, so with several trees the one returned is not tied
        // to insertion order.
        if(CollectionUtils.isEmpty(mappedPluginViewData)) {
            LOG.log('e', "Returning NULL, mappedPluginViewData values returned NULL or empty cannot fetch first Item!");
        } else {
            result = (Map) mappedPluginViewData.iterator().next();
        }
        return result;
    }

    public Collection getMappedViews() {
        return pluginTrees.values();
    }

    public void putPluginTree(final int key, final Map pluginTreeMap) {
        // Null or empty maps are logged and ignored; a repeated key replaces that plugin's tree.
        // The int key is boxed, matching the boxed lookup in hasPlugin.
        if(CollectionUtils.isEmpty(pluginTreeMap)) {
            LOG.log('e', "Error, passed pluginTreeMap: %s is NULL or EMPTY!", pluginTreeMap);
        } else {
            pluginTrees.put(key, pluginTreeMap);
        }
    }

    public final Map createRootTree() {
        // The root spans the display in pixels from x and y 0 and starts with an empty list under
        // z, which stitchTreeMaps fills.
        final Map root = new HashMap();
        final DisplayMetrics displayMetrics = DisplayUtils.getDisplayMetrics(AppContextHolder.getAppContext());
        root.put("a", "container");
        root.put("x", new Float(0));
        root.put("y", new Float(0));
        root.put("w", displayMetrics.widthPixels);
        root.put("h", displayMetrics.heightPixels);
        root.put("z", new ArrayList());
        return root;
    }

    public static void stitchTreeMaps(final Map parentTree, final Map childTree) {
        if(CollectionUtils.isEmpty(childTree)) {
            LOG.log('e', "Cannot stitch Empty treeMap!");
        } else if(CollectionUtils.isEmpty(parentTree)) {
            LOG.log('e', "Cannot stitch on Empty container!");
        } else {
            // The parent must hold an ArrayList under z, as createRootTree provides; children are
            // appended in the caller's iteration order.
            final ArrayList layers = (ArrayList) parentTree.get("z");
            layers.add(childTree);
        }
    }



    public Map getMergedTree() {
        Map result = mergedTree;
        // With no trees nothing is cached and null is returned, so a later call after
        // putPluginTree can still build the tree.
        if(result == null) {
            if(pluginTrees.size() == 1) {
                result = mergedTree = getFirstPluginTree();
            } else if(pluginTrees.size() > 1) {
                result = createRootTree();
                mergedTree = result;
                final Collection<Map> mappedTrees = getMappedViews();
                for(Map childTree : mappedTrees) {
                    stitchTreeMaps(result, childTree);
                }
            } else {
                LOG.log('e', "Error, couldn't retrieve PluginMapTree, mappedPluginViewData might be NULL or EMPTY!");
            }
        }
        return result;
    }

    public View getContainerView() {
        return this.containerView;
    }

    public Rect getBounds() {
        return this.bounds;
    }

    public String getName() {
        return this.name;
    }

    public boolean hasPlugin(final int pluginId) {
        return pluginTrees.containsKey(pluginId);
    }

    public void setContainerView(final View containerView) {
        this.containerView = containerView;
    }

    public boolean isDirty() {
        return this.dirty;
    }

    public boolean hasNoName() {
        return this.name == null;
    }
}

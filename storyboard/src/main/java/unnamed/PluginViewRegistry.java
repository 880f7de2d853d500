/*
 * Keeps a list of plugin view trees plus the type of the last tree offered for registration, and
 * resolves the root view each tree is drawn from. The create methods build a tree from rect maps
 * or a snapshot, then register it through addPluginViewData. That method classifies the tree by
 * name as F (1), C (2) or unknown (-1), and an F entry clears the list first. The process methods
 * create a tree and then ensure it has a container view via getOrCreateSynthView. Lookups scan in
 * insertion order and return the first match.
 */
package unnamed;

import android.view.View;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class PluginViewRegistry {
   public static final Logger log = LoggerFactory.getLogger(PluginViewRegistry.class);
   public final List pluginViews = new ArrayList();
   /**
    * Starts at 0, then holds 1, 2 or -1 after each add; -1 means the last tree had an unrecognised
    * name and was not stored.
    */
   public int activePluginType = 0;

   /**
    * Returns null both when no tree has the type and when the matching tree has no container view.
    * This method logs only the second case, because findByType already logs the first.
    */
   public View getSynthViewByType(String type) {
      PluginViewTree viewData = this.findByType(type);
      if (viewData == null) {
         return null;
      } else {
         View synthRootView = viewData.getContainerView();
         if (synthRootView != null) {
            return synthRootView;
         } else {
            log.log('e', "No SynthView found with the stated type!");
            return null;
         }
      }
   }

   public boolean isCPluginActive() {
      return this.activePluginType == 2;
   }

   public boolean isPluginDataEmpty() {
      return CollectionUtils.isEmpty(this.pluginViews);
   }

   public boolean isFPluginActive() {
      return this.activePluginType == 1;
   }

   /**
    * Returns the first tree whose hasPlugin accepts the id, or null when none does, including when
    * the list is empty.
    */
   public PluginViewTree findByViewId(int viewId) {
      Iterator iterator = this.pluginViews.iterator();

      PluginViewTree pluginData;
      do {
         if (!iterator.hasNext()) {
            return null;
         }

         pluginData = (PluginViewTree)iterator.next();
      } while(!pluginData.hasPlugin(viewId));

      return pluginData;
   }

   /**
    * Builds a C-plugin activity tree from one slider view: its rect map is keyed by the slider's
    * hashCode, and the root view is looked up from that map. Returns null if the map is empty, no
    * root view is found, or registration fails. In the first two cases nothing is registered.
    */
   public PluginViewTree createCPluginViewData(View sliderView, ViewRectResolver resolver, boolean isDirty, View sdcView) {
      Map sliderTreeMap = resolver.getRectMapOrFallback(isDirty, sliderView, sdcView);
      if (CollectionUtils.isEmpty(sliderTreeMap)) {
         log.log('e', "Failed building PluginViewData, mapTree of C-Plugin returned null or empty");
         return null;
      } else {
         View synthView = resolver.handler.findRootView(sliderTreeMap);
         if (synthView == null) {
            log.log('e', "Failed building PluginViewData, C-SynthView returned null");
            return null;
         } else {
            PluginViewTree pluginViewData = new PluginViewTree();
            pluginViewData.name = "C-Plugin_Activity";
            pluginViewData.putPluginTree(sliderView.hashCode(), sliderTreeMap);
            pluginViewData.containerView = synthView;
            boolean added = this.addPluginViewData(pluginViewData);
            if (!added) {
               log.log('e', "Adding %s failed!", pluginViewData);
               return null;
            } else {
               return pluginViewData;
            }
         }
      }
   }

   /**
    * Collects one rect map for each non-null plugin view of the element, skipping views whose map
    * is null, and copies the element's dirty flag, bounds and type. No container view is set here;
    * processCPluginViewData resolves it afterwards. Because the name comes from getType,
    * registration fails unless that type is a recognised plugin name.
    */
   public PluginViewTree createNativePluginViewData(ViewElement nativeView, ViewRectResolver resolver) {
      List sliderCPluginViews = nativeView.getPluginViews();
      if (CollectionUtils.isEmpty(sliderCPluginViews)) {
         log.log('e', "No PluginNativeViews exists in %s", nativeView);
         return null;
      } else {
         boolean isDirty = nativeView.isDirty();
         View sdcView = nativeView.getHostView();
         PluginViewTree pluginViewData = new PluginViewTree();
         Iterator iterator = sliderCPluginViews.iterator();

         while(iterator.hasNext()) {
            View cPluginView = (View)iterator.next();
            if (cPluginView != null) {
               Map nativeTreeMap = resolver.getRectMapOrFallback(isDirty, cPluginView, sdcView);
               if (nativeTreeMap != null) {
                  pluginViewData.putPluginTree(cPluginView.hashCode(), nativeTreeMap);
               }
            }
         }

         // Empty when no view produced a map, for example when every listed view is null.
         if (CollectionUtils.isEmpty(pluginViewData.pluginTrees)) {
            log.log('e', "PluginViewData empty! No View data added, returning null");
            return null;
         } else {
            pluginViewData.dirty = isDirty;
            pluginViewData.bounds = nativeView.getBounds();
            pluginViewData.name = nativeView.getType();
            boolean added = this.addPluginViewData(pluginViewData);
            if (!added) {
               log.log('e', "Adding PluginViewData of type C-Plugin failed!");
               return null;
            } else {
               return pluginViewData;
            }
         }
      }
   }

   /**
    * Wraps the snapshot's single map under the snapshot's view id, and uses the snapshot's view as
    * the container when there is one. Returns null when pluginTrees is still empty after the put,
    * or when registration fails.
    */
   public PluginViewTree createFPluginViewData(ViewElement frameView, PluginViewRenderer.ViewSnapshot snapshot) {
      boolean isDirty = frameView.isDirty();
      int viewId = snapshot.viewId;
      Map treeMap = snapshot.treeMap;
      View synthRootView = snapshot.getView();
      PluginViewTree pluginViewData = new PluginViewTree();
      pluginViewData.putPluginTree(viewId, treeMap);
      if (CollectionUtils.isEmpty(pluginViewData.pluginTrees)) {
         log.log('e', "PluginViewData empty! No ViewData added, returning null");
         return null;
      } else {
         // A null snapshot view leaves the container unset, so processFPluginViewData resolves it
         // through the renderer.
         if (synthRootView != null) {
            pluginViewData.containerView = synthRootView;
         }

         pluginViewData.dirty = isDirty;
         pluginViewData.bounds = frameView.getBounds();
         pluginViewData.name = frameView.getType();
         boolean added = this.addPluginViewData(pluginViewData);
         if (!added) {
            log.log('e', "Adding PluginViewData of type F-Plugin failed!");
            return null;
         } else {
            return pluginViewData;
         }
      }
   }

   /**
    * Runs createNativePluginViewData and then container resolution. If resolution fails, null is
    * returned but the tree stays in the list, because creation already registered it.
    */
   public PluginViewTree processCPluginViewData(ViewElement cPluginElement, ViewRectResolver resolver) {
      PluginViewTree pluginViewData = this.createNativePluginViewData(cPluginElement, resolver);
      if (pluginViewData == null) {
         log.log('e', "Failed process PluginSynthView of type C-PluginViewData");
         return null;
      } else {
         View synthRootView = this.getOrCreateSynthView(pluginViewData, resolver);
         if (synthRootView != null) {
            return pluginViewData;
         } else {
            log.log('e', "PluginSynthView is NULL on Process C-PluginViewData");
            return null;
         }
      }
   }

   /**
    * Returns the oldest entry. Right after an F-plugin add this is that F-plugin tree, because the
    * add cleared the list.
    */
   public PluginViewTree getFirstPluginViewData() {
      if (CollectionUtils.isEmpty(this.pluginViews)) {
         log.log('e', "PluginDataMap is empty! returning NULL");
         return null;
      } else {
         return (PluginViewTree)this.pluginViews.get(0);
      }
   }

   /**
    * Like processCPluginViewData but for F-plugins: the renderer is consulted only when the
    * snapshot gave no container view. A failure after creation likewise leaves the tree
    * registered.
    */
   public PluginViewTree processFPluginViewData(ViewElement fPluginElement, PluginViewRenderer.ViewSnapshot snapshot, PluginViewRenderer renderer) {
      PluginViewTree pluginViewData = this.createFPluginViewData(fPluginElement, snapshot);
      if (pluginViewData == null) {
         log.log('e', "Failed process PluginSynthView of type F-PluginViewData");
      } else {
         View synthRootView = pluginViewData.getContainerView();
         if (synthRootView == null) {
            synthRootView = this.getOrCreateSynthView(pluginViewData, renderer);
         }

         if (synthRootView != null) {
            return pluginViewData;
         }

         log.log('e', "PluginSynthView is NULL on Process F-PluginViewData");
      }

      return null;
   }

   /**
    * Entries without a container view are skipped, so the result can be shorter than the list.
    */
   public Collection getAllSynthViews() {
      Collection allViews = new ArrayList();
      Iterator iterator = this.pluginViews.iterator();

      while(iterator.hasNext()) {
         PluginViewTree pluginView = (PluginViewTree)iterator.next();
         View synthRootView = pluginView.getContainerView();
         if (synthRootView != null) {
            allViews.add(synthRootView);
         }
      }

      return allViews;
   }

   /**
    * Returns the trees, not their views, for which hasNoName is false and a container view can be
    * obtained. As a side effect, missing containers are resolved and cached through the extractor.
    */
   public Collection getSynthViews(ViewRenderer viewExtractor) {
      Collection pluginViewDataList = new ArrayList();
      Iterator iterator = this.pluginViews.iterator();

      while(iterator.hasNext()) {
         PluginViewTree pluginViewData = (PluginViewTree)iterator.next();
         if (pluginViewData.hasNoName()) {
            log.log('e', "PluginViewData: %s is skipped type is UNKNOWN", pluginViewData);
         } else {
            View synthRootView = this.getOrCreateSynthView(pluginViewData, viewExtractor);
            if (synthRootView == null) {
               log.log('e', "PluginViewData is skipped, Null returned getting SynthView");
            } else {
               pluginViewDataList.add(pluginViewData);
            }
         }
      }

      return pluginViewDataList;
   }

   /**
    * Matching uses pluginType.equals, so entries with a null name never match, and a null
    * pluginType throws NullPointerException once the list has an entry.
    */
   public PluginViewTree findByType(String pluginType) {
      Iterator iterator = this.pluginViews.iterator();

      PluginViewTree pluginViewData;
      do {
         if (!iterator.hasNext()) {
            log.log('e', "No PluginViewData found with the stated type!");
            return null;
         }

         pluginViewData = (PluginViewTree)iterator.next();
      } while(!pluginType.equals(pluginViewData.getName()));

      return pluginViewData;
   }

   /**
    * activePluginType is overwritten before the check, so a rejected tree still switches the
    * registry to the unknown state (-1).
    */
   public final boolean addPluginViewData(PluginViewTree pluginViewData) {
      this.activePluginType = this.determinePluginType(pluginViewData);
      if (this.activePluginType == -1) {
         return false;
      } else {
         // an F-plugin replaces all previously registered plugin views
         if (this.activePluginType == 1 && !this.pluginViews.isEmpty()) {
            this.pluginViews.clear();
         }

         this.pluginViews.add(pluginViewData);
         return true;
      }
   }

   /**
    * Only the exact name F-Plugin_Activity gives 1, and C-Plugin_Activity or C-Plugin_Dialog gives
    * 2. Any other name, including null, gives -1.
    */
   public final int determinePluginType(PluginViewTree pluginViewData) {
      if ("F-Plugin_Activity".equals(pluginViewData.getName())) {
         return 1;
      } else if (this.isCPluginType(pluginViewData)) {
         return 2;
      } else {
         log.log('e', "ERROR, Couldn't determine the plugin type!");
         return -1;
      }
   }

   public final boolean isCPluginType(PluginViewTree pluginViewData) {
      String type = pluginViewData.getName();
      return "C-Plugin_Activity".equals(type) || "C-Plugin_Dialog".equals(type);
   }

   public boolean hasUnknownPlugin() {
      return this.activePluginType == -1;
   }

   /**
    * Caches the first non-null view the renderer finds on the tree, so later calls return it
    * without asking the renderer again. A null result is not cached, so the next call retries.
    */
   public final View getOrCreateSynthView(PluginViewTree pluginData, ViewRenderer extractor) {
      if (pluginData.getContainerView() != null) {
         return pluginData.getContainerView();
      } else {
         View synthView = extractor.findView(pluginData);
         if (synthView == null) {
            log.log('e', "Extracting SynthRootView from %s returned NULL!", pluginData);
            return null;
         } else {
            pluginData.setContainerView(synthView);
            return synthView;
         }
      }
   }
}

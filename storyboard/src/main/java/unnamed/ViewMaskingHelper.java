/*
 * Walks an Android view hierarchy and finds the screen rectangles of views that must be hidden.
 * Each public helper method builds a MaskingTraversal in canvas or view masking mode, hands it to
 * the ViewTraversal as the per-view callback, then reads the collected rectangles and releases it.
 * During a walk the traversal records each masked or clipped view's options so children can
 * inherit them, keeps a stack of ancestors with drawing cache enabled, and can turn that cache
 * off, saving the old states for MaskingResult.restoreDrawingCache. When a per-screen state map is
 * passed, masked views found in earlier walks carry over through weak references. The static
 * screen area feeds the size checks used to report opaque views that cover sensitive ones.
 */
package unnamed;

import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class ViewMaskingHelper {

   public static final Logger LOGGER = LoggerFactory.getLogger(ViewMaskingHelper.class);

   /**
    * Display width times height in pixels, or -1 while unknown; static, so every instance shares
    * it and the latest constructor that finds display metrics sets it. A value of -1 turns the
    * overlap check off.
    */
   public static int screenArea = -1;
   public final ViewTraversal traverser;
   public final Environment viewCache;
   /**
    * Screen key to that screen's map of view hash to (weak view, options); each map is made on
    * first use and kept across walks, so masked views found earlier are carried into the next walk
    * of the same screen.
    */
   public final Map cacheByKey;
   public final QueueLifecycle eventLogger;

   public ViewMaskingHelper(final ViewTraversal traverser,
                            final Environment cacheProvider,
                            final Map screenKeys,
                            final QueueLifecycle eventQueue) {
      this.traverser = traverser;
      this.viewCache = cacheProvider;
      this.cacheByKey = screenKeys;
      this.eventLogger = eventQueue;

      final DisplayMetrics dm = DisplayUtils.getDisplayMetrics(AppContextHolder.getAppContext());

      // Without display metrics, screenArea keeps its earlier value, which stays -1 if none was
      // ever found.
      if (dm != null) {
         // For example a 1080 by 1920 display gives 2073600.
         screenArea = dm.widthPixels * dm.heightPixels;
      }
   }

   public static Logger getLogger() {
      return LOGGER;
   }

   public static int getScreenArea() {
      return screenArea;
   }

   /**
    * Canvas mode: clipped views are recorded in clippedRects and their children still visited, and
    * a masked leaf view returns Stop if its drawing cache cannot be turned off. With no state map
    * nothing persists past this call.
    */
   public MaskingResult traverseMasking(final View rootView,
                                        final ScreenInfo settings,
                                        final boolean forceMask,
                                        final boolean cachingEnabled) {
      MaskingTraversal maskingTraversal =
              new MaskingTraversal(this.viewCache,
                      settings,
                      null,
                      this.eventLogger,
                      forceMask,
                      cachingEnabled,
                      ViewTraversal.TraversalMode.CanvasMaskingTraversal);
      this.traverser.traverse(rootView, maskingTraversal);
      // MaskingResult copies the collected sets and the saved cache states, so the result stays
      // valid after the traversal is released.
      MaskingResult maskingResult = maskingTraversal.buildResult();
      maskingTraversal.release();
      return maskingResult;
   }

   /**
    * View mode with caching off, so disableCachingFor returns true at once and never touches a
    * view's drawing cache; the only rectangles kept are those of masked views.
    */
   public Collection collectSensitiveRects(final ScreenInfo settings, final View rootView, final boolean forceMask) {
      MaskingTraversal maskingTraversal =
              new MaskingTraversal(this.viewCache,
                      settings,
                      null,
                      this.eventLogger,
                      forceMask,
                      false,
                      ViewTraversal.TraversalMode.ViewMaskingTraversal);
      this.traverser.traverse(rootView, maskingTraversal);

      // Return a copy of the set
      Set collectedStates = new HashSet<>(maskingTraversal.sensitiveRects);
      maskingTraversal.release();
      return collectedStates;
   }

   /**
    * Creates this screen's state map on first use and passes it in, so the traversal starts with
    * the still-shown views of earlier walks, drops entries whose views were collected, records
    * newly masked views and forgets views no longer masked.
    */
   public Collection collectSensitiveRectsByKey(final ScreenInfo settings,
                                                final View rootView,
                                                final boolean isViewMaskingEnabled,
                                                final int screenKey) {
      if (!cacheByKey.containsKey(screenKey)) {
         cacheByKey.put(screenKey, new HashMap());
      }
      Map lastStates = (Map) cacheByKey.get(screenKey);
      MaskingTraversal maskingTraversal =
              new MaskingTraversal(this.viewCache,
                      settings,
                      lastStates,
                      this.eventLogger,
                      isViewMaskingEnabled,
                      false,
                      ViewTraversal.TraversalMode.ViewMaskingTraversal);
      this.traverser.traverse(rootView, maskingTraversal);

      // Returns the traversal's own set, not a copy; release does not clear sensitiveRects, so its
      // contents survive.
      Set collectedStates = maskingTraversal.sensitiveRects;
      maskingTraversal.release();
      return collectedStates;
   }

   /**
    * Like traverseMasking but in view mode: clipped views skip their children and are not
    * recorded, and masked views are always recorded with their children skipped, without trying to
    * turn off drawing caches.
    */
   public MaskingResult traverseMaskingViewTree(final View rootView,
                                                final ScreenInfo settings,
                                                final boolean forceMask,
                                                final boolean cachingEnabled) {
      MaskingTraversal maskingTraversalTree =
              new MaskingTraversal(this.viewCache,
                      settings,
                      null,
                      this.eventLogger,
                      forceMask,
                      cachingEnabled,
                      ViewTraversal.TraversalMode.ViewMaskingTraversal);
      this.traverser.traverse(rootView, maskingTraversalTree);
      MaskingResult maskingResult = maskingTraversalTree.buildResult();
      maskingTraversalTree.release();
      return maskingResult;
   }

   /**
    * Per-walk callback holding all state for one traversal; after release viewMasks is null, so an
    * instance must not be used for another walk.
    */
   public static class MaskingTraversal extends ViewTraversal.BaseViewTraversal {
      /**
       * Options used for an unmasked view whose parent has no recorded options.
       */
      public static final ViewInfo DEFAULT_MASK_OPTIONS = ViewInfo.builder().setMasked(false).build();
      public final QueueLifecycle logger;
      /**
       * View to options for views handled as masked or (in canvas mode) clipped; visitView looks a
       * child's parent up here to inherit them.
       */
      public Map viewMasks;
      public final ScreenInfo traversalSettings;
      public final Environment cacheProvider;
      public final Set sensitiveRects;
      public final boolean overlapCheckEnabled;
      public final double minAreaRatio;
      public final boolean forceMask;
      public final boolean cachingEnabled;
      public final Set canvasRects;
      public final Set clippedRects;
      /**
       * View to its drawing-cache flag before this walk turned it off; caching ancestors are
       * stored as TRUE, so restoring turns their cache back on.
       */
      public final Map cachedDrawingStates;
      /**
       * Ancestors whose drawing cache is enabled, pushed when their children start and popped when
       * they finish, only while caching is enabled.
       */
      public final Deque cachingParents;
      /**
       * Optional per-screen map of view hash to (weak view reference, options), shared across
       * walks of one screen; null for one-off walks.
       */
      public final Map viewStates;
      public final ViewTraversal.TraversalOptions traversalOptions;
      public final ViewAttributes infoBuilder;
      public final ViewTraversal.TraversalMode traversalMode;
      /**
       * Class of the last view whose drawing cache could not be changed, or null if none failed.
       */
      public Class lastFailedClass;

      public MaskingTraversal(final Environment cacheProvider,
                              final ScreenInfo traversalSettings,
                              final Map toCache,
                              final QueueLifecycle eventQueue,
                              final boolean forceMask,
                              final boolean cachingEnabled,
                              final ViewTraversal.TraversalMode traversalMode) {
         this.logger = eventQueue;
         this.viewMasks = new HashMap();
         this.traversalSettings = traversalSettings;
         this.cacheProvider = cacheProvider;
         this.sensitiveRects = Collections.synchronizedSet(new HashSet());
         this.canvasRects = Collections.synchronizedSet(new HashSet());
         this.clippedRects = Collections.synchronizedSet(new HashSet());
         this.cachedDrawingStates = new HashMap();
         this.cachingParents = new ArrayDeque();
         this.viewStates = toCache;
         this.infoBuilder = new ViewAttributes();
         this.overlapCheckEnabled = traversalSettings.isOverlapCheckEnabled();
         this.minAreaRatio = traversalSettings.getMinAreaRatio();
         this.forceMask = forceMask;
         this.cachingEnabled = cachingEnabled;
         this.traversalMode = traversalMode;
         this.lastFailedClass = null;
         ViewTraversal.TraversalOptions.Builder builder = new ViewTraversal.TraversalOptions.Builder();
         // Either masking mode switches the options to masking views rather than the canvas;
         // otherwise the builder's own defaults apply.
         if (traversalSettings.isViewMaskingMode() || traversalSettings.isAlternateMaskingMode()) {
            builder.maskViews = true;
            builder.maskCanvas = false;
         }

         // Must run after viewStates and cacheProvider are set, since it reads both; it seeds
         // sensitiveRects with views from earlier walks that are still on screen.
         Collection oldRects = this.collectExistingRects(forceMask);
         if (!oldRects.isEmpty()) {
            this.sensitiveRects.addAll(oldRects);
         }

         this.traversalOptions = builder.build();
      }

      /**
       * Uses the class rules for a ViewPager unless they neither mask nor clip it and the pager is
       * mid-transition, in which case the whole pager is masked. infoBuilder already holds this
       * view's attributes from visitView.
       */
      public ViewInfo resolveViewPagerMask(final android.view.View viewToMask) {
         final ViewInfo viewInfo = this.traversalSettings.getClassFlags(this.infoBuilder, viewToMask.getClass());
         if (viewInfo.isMasked() || viewInfo.isClipped() || ViewUtils.isViewPagerIdle(viewToMask)) {
            return viewInfo;
         } else {
            this.logger.report("ViewPager", "Masking ViewPager, due to custom transformer in transition state");
            return ViewInfo.builder().setMasked(true).build();
         }
      }

      public final boolean shouldCheckOverlap() {
         // Overlap needs the check switched on, a known screen area to compute size ratios, and at
         // least one sensitive rectangle to be covered.
         return this.overlapCheckEnabled && ViewMaskingHelper.getScreenArea() != -1 && !this.sensitiveRects.isEmpty();
      }

      /**
       * True only for an ImageView whose drawable is fully opaque and either has no intrinsic size
       * or covers at least minAreaRatio of the screen; any other view gives false.
       */
      public final boolean isValidImageView(android.view.View viewToCheck) {
         boolean isVisible = false;

         if (viewToCheck instanceof ImageView) {
            Drawable drawable = ((ImageView) viewToCheck).getDrawable();
            if (this.isOpaqueDrawable(drawable)) {
               drawable.getBounds();
               int width = drawable.getIntrinsicWidth();
               int height = drawable.getIntrinsicHeight();
               // Drawables report -1 for both sides when they have no intrinsic size, and such a
               // drawable is counted as filling the view.
               boolean isWrapContent = width == -1 && height == -1;
               // For example a 540 by 960 drawable on a 1080 by 1920 screen gives 518400 / 2073600
               // = 0.25, which passes if minAreaRatio is 0.2.
               boolean isLargeEnough = this.isLargeEnough(width, height);
               isVisible = isWrapContent || isLargeEnough;
               if (!isVisible) {
                  getLogger().log('d',
                          "Current ImageView: %s contains resource smaller than valid ratio ",
                          new Object[]{ViewUtils.describe(viewToCheck)});
               }
            }
         }

         return isVisible;
      }

      /**
       * Counts a drawable as opaque only when its alpha is exactly 255; a null drawable counts as
       * not opaque.
       */
      public final boolean isOpaqueDrawable(Drawable drawable) {
         if(drawable == null){
            getLogger().log('d', "current Drawable is NULL ");
            return false;
         }
         return drawable.getAlpha() == 255;
      }

      public final boolean hasValidBackground(android.view.View viewToCheck) {
         final boolean isVisible = this.isOpaqueDrawable(viewToCheck.getBackground());
         if (!isVisible) {
            getLogger().log('d',
                    "current view view=%s background is transparent or not set!",
                    new Object[]{ViewUtils.describe(viewToCheck)});
         }
         return isVisible;
      }

      /**
       * Only ancestors with drawing cache already on are stacked, so disableCachingFor knows which
       * ones to turn off before capturing a masked child.
       */
      public void startCachingParent(android.view.View viewToCheck) {
         if (this.cachingEnabled && viewToCheck.isDrawingCacheEnabled()) {
            getLogger().log('d',
                    "onParentStart onCachingContainer: %s",
                    new Object[]{ViewUtils.describe(viewToCheck)});
            this.cachingParents.push(viewToCheck);
         }
      }

      /**
       * Pops only when the finishing view is the top of the stack; if disableCachingFor already
       * emptied the stack, nothing is popped or logged.
       */
      public void finishCachingParent(android.view.View viewToCheck) {
         if (this.cachingEnabled && !this.cachingParents.isEmpty()) {
            String log = "onParentTraversed: " + ViewUtils.describe(viewToCheck) + "that was set to caching finished traversing on its children";
            android.view.View tmp = (android.view.View)this.cachingParents.peek();
            if (tmp == viewToCheck) {
               this.cachingParents.pop();
               log = log + " ViewParent Matched to pop, on its caching: " + tmp.isDrawingCacheEnabled();
            }

            getLogger().log('d', log);
         }
      }

      @Override
      public ContentCaptureConfig getCaptureConfig() {
         return null;
      }

      @Override
      public ViewTraversal.TraversalOptions getOptions() {
         return this.traversalOptions;
      }

      @Override
      public void onParentTraversed(final Object viewToCheck) {
         this.finishCachingParent((android.view.View)viewToCheck);
      }

      @Override
      public ViewTraversal.TraversalResult visit(final String currentTag, final String fullTag, final Object view, int identifier) {
         return this.visitView(currentTag, fullTag, (android.view.View)view, identifier);
      }

      @Override
      public void onParentStart(final Object view) {
         this.startCachingParent((android.view.View)view);
      }

      /**
       * Stores the options before any branch so children can inherit them. With canvas tags on,
       * only a canvas-tagged view with text is recorded, in both sensitiveRects and canvasRects,
       * and its children are still visited; a failure to turn off caching returns Stop instead.
       */
      public ViewTraversal.TraversalResult handleMaskedView(final ViewInfo maskInfo, final android.view.View viewToMask) {
         final boolean canvasTagsEnabled = maskInfo.isCanvasTagsEnabled();
         this.viewMasks.put(viewToMask, maskInfo);
         if (canvasTagsEnabled) {
            if (!TextUtils.isEmpty(ViewUtils.getViewText(viewToMask)) && SensitiveView.isCanvasTagged(maskInfo, viewToMask)) {
               if (!this.disableCachingFor(viewToMask)) {
                  return ViewTraversal.TraversalResult.Stop;
               }

               this.addSensitiveView(viewToMask, maskInfo);
               this.canvasRects.add(SensitiveView.create(viewToMask, maskInfo, this.forceMask, this.cacheProvider.isVisibleBoundsFallback()));
            }

            return ViewTraversal.TraversalResult.Continue;
         } else if (this.traversalMode != ViewTraversal.TraversalMode.CanvasMaskingTraversal || viewToMask instanceof ViewGroup || this.disableCachingFor(viewToMask)) {
            this.addSensitiveView(viewToMask, maskInfo);
            return ViewTraversal.TraversalResult.IgnoreChildren;
         } else {
            return ViewTraversal.TraversalResult.Stop;
         }
      }

      /**
       * Skips invisible subtrees, runs the overlap check, then resolves options from rules for
       * ViewPagers, TextViews or the view class. Clipped views go to handleCanvasMask; unmasked
       * views inherit recorded parent options or the default; masked views that inherit take
       * recorded parent options. Masked results go to handleMaskedView; otherwise the view is
       * dropped from the state map and children are visited. Both labelled blocks only lead to
       * returning result.
       */
      public ViewTraversal.TraversalResult visitView(final String currentTag, final String fullTag, final android.view.View viewToCheck, final int currentIdentifier) {
         getLogger().log('d', "view=%s", new Object[]{ViewUtils.describe(viewToCheck)});
         if (!ViewUtils.isVisible(viewToCheck)) {
            return ViewTraversal.TraversalResult.IgnoreChildren;
         } else {
            ViewTraversal.TraversalResult result;
            returnResult: {
               returnMaskedResult: {
                  // Runs before this view's own options are resolved, so only rectangles collected
                  // from earlier views are checked against it.
                  if (this.shouldCheckOverlap()) {
                     this.reportOverlappedRects(viewToCheck);
                  }

                  if (this.traversalSettings != null) {
                     ViewInfo viewMaskOptions = null;
                     boolean isViewPager = false;

                     resolveInherited: {
                        Object compiled;
                        try {
                           compiled = viewToCheck.getTag();
                           this.infoBuilder.setHashCode(viewToCheck.hashCode());
                           this.infoBuilder.setContentDescription(viewToCheck.getContentDescription());
                           this.infoBuilder.setResourceName(ViewUtils.getResourceName(viewToCheck));
                           this.infoBuilder.setCurrentTag(currentTag);
                           this.infoBuilder.setClassName(viewToCheck.getClass().getSimpleName());
                           this.infoBuilder.setTag(compiled);
                           // Exposes a bitmap background as a flag the class rules can match on.
                           if (viewToCheck.getBackground() instanceof BitmapDrawable) {
                              this.infoBuilder.addFlag("hasBackgroundBitmapDrawable");
                           }

                           // getTooltipText exists only from API 26, so older devices leave the
                           // tooltip unset.
                           if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                              this.infoBuilder.setTooltipText(ViewUtils.toStringOrNull(viewToCheck.getTooltipText()));
                           }

                           isViewPager = ViewUtils.isViewPager(viewToCheck);
                           if (isViewPager) {
                              viewMaskOptions = this.resolveViewPagerMask(viewToCheck);
                           }

                           // Checked after the ViewPager rule, so a view that is both takes the
                           // TextView result.
                           if (viewToCheck instanceof TextView) {
                              viewMaskOptions = this.resolveTextViewMask(viewToCheck);
                           }

                           if (viewMaskOptions == null) {
                              viewMaskOptions = this.traversalSettings.getClassFlags(this.infoBuilder, viewToCheck.getClass());
                           }
                        } finally {
                           // infoBuilder is shared by all visits; resetting it even when a lookup
                           // throws keeps one view's attributes out of the next.
                           this.infoBuilder.reset();
                        }

                        if (viewMaskOptions.isClipped()) {
                           result = this.handleCanvasMask(viewMaskOptions, viewToCheck);
                           break returnResult;
                        }

                        // An unmasked view takes its parent's recorded options, so a child of a
                        // masked parent is handled as masked; breaking out here skips the inherit
                        // check below.
                        if (!viewMaskOptions.isMasked()) {
                           android.view.View parent = ViewUtils.getParentView(viewToCheck);
                           compiled = parent != null ? (ViewInfo)this.viewMasks.get(parent) : null;
                           if (compiled == null) {
                              viewMaskOptions = DEFAULT_MASK_OPTIONS;
                           } else {
                              viewMaskOptions = (ViewInfo)compiled;
                           }
                           break resolveInherited;
                        }

                        // A masked view that inherits takes its parent's options only if the
                        // parent was recorded, otherwise it keeps its own.
                        if (viewMaskOptions.inheritsParentMask()) {
                           android.view.View parent = ViewUtils.getParentView(viewToCheck);
                           compiled = parent != null ? (ViewInfo)this.viewMasks.get(parent) : null;
                           if (compiled != null) {
                              viewMaskOptions = (ViewInfo)compiled;
                           }
                        }
                     }

                     if (viewMaskOptions.isMasked()) {
                        result = this.handleMaskedView(viewMaskOptions, viewToCheck);
                        break returnMaskedResult;
                     }

                     // A view that is no longer masked is removed from the state map so it is not
                     // seeded into the next walk.
                     if (this.viewStates != null) {
                        this.viewStates.remove(viewToCheck.hashCode());
                     }
                  }

                  result = ViewTraversal.TraversalResult.Continue;
                  break returnResult;
               }

               return result;
            }

            return result;
         }
      }

      /**
       * Turns the state map into rectangles: live views that are on screen are built with their
       * stored options, off-screen live views stay in the map but are not added, and entries whose
       * view was collected are removed.
       */
      public final Collection collectExistingRects(final boolean forceMask) {
         if (this.viewStates == null) {
            return Collections.emptySet();
         } else {
            Iterator iterator = this.viewStates.entrySet().iterator();
            Set collectedRects = new HashSet();

            while(iterator.hasNext()) {
               Map.Entry<Integer, Pair<WeakReference<android.view.View>, ViewInfo>> entry = (Map.Entry)iterator.next();
               android.view.View viewToCheck = (android.view.View)((WeakReference)((Pair)entry.getValue()).first).get();
               if (viewToCheck != null) {
                  if (ViewUtils.isShownOnScreen(viewToCheck)) {
                     SensitiveView sensitiveView = SensitiveView.create(viewToCheck, (ViewInfo)((Pair)entry.getValue()).second, forceMask, this.cacheProvider.isVisibleBoundsFallback());
                     collectedRects.add(sensitiveView);
                  }
               } else {
                  iterator.remove();
               }
            }

            return collectedRects;
         }
      }

      public final boolean isLargeEnough(final int width, final int height) {
         // The cast to float keeps the division from truncating; it is only reached after
         // shouldCheckOverlap has made sure the screen area is known.
         float ratio = (float)(width * height) / ViewMaskingHelper.getScreenArea();
         return ratio >= this.minAreaRatio;
      }

      /**
       * A view counts as covering when it fills at least minAreaRatio of the screen, has alpha
       * 1.0, and has an opaque background or a large enough opaque image.
       */
      public final boolean isVisibleEnough(final android.view.View view, Rect screenRect) {
         return this.isLargeEnough(screenRect.width(), screenRect.height()) && view.getAlpha() == 1.0F && (this.hasValidBackground(view) || this.isValidImageView(view));
      }

      /**
       * In canvas mode a clipped view's rectangle and options are recorded and its children
       * visited; in view mode its subtree is skipped and nothing is recorded.
       */
      public ViewTraversal.TraversalResult handleCanvasMask(final ViewInfo maskInfo, final android.view.View viewToMask) {
         ViewTraversal.TraversalResult result;
         if (this.traversalMode == ViewTraversal.TraversalMode.CanvasMaskingTraversal) {
            this.clippedRects.add(SensitiveView.create(viewToMask, maskInfo, this.forceMask, this.cacheProvider.isVisibleBoundsFallback()));
            this.viewMasks.put(viewToMask, maskInfo);
            result = ViewTraversal.TraversalResult.Continue;
         } else {
            result = ViewTraversal.TraversalResult.IgnoreChildren;
         }

         return result;
      }

      /**
       * Adds the bounds of each state-map view that lies fully inside parentRect and removes its
       * entry; entries with a null or cleared reference are skipped but kept.
       */
      public final void collectRectsInside(Rect parentRect, Collection rectsList) {
         if (!CollectionUtils.isEmpty(this.viewStates)) {
            Iterator iterator = this.viewStates.entrySet().iterator();

            while(true) {
               Map.Entry entry;
               do {
                  do {
                     if (!iterator.hasNext()) {
                        return;
                     }

                     entry = (Map.Entry)iterator.next();
                  } while(((Pair)entry.getValue()).first == null);
               } while(((WeakReference)((Pair)entry.getValue()).first).get() == null);

               android.view.View viewToCheck = (android.view.View)((WeakReference)((Pair)entry.getValue()).first).get();
               Rect currentRect = ViewUtils.getBounds(viewToCheck);
               if (parentRect.contains(currentRect)) {
                  rectsList.add(currentRect);
                  iterator.remove();
               }
            }
         }
      }

      /**
       * Moves every sensitive rectangle fully inside rect into resultsList, removing it from
       * sensitiveRects and its entry from the state map by view hash.
       */
      public final void collectSensitiveRectsInside(Rect rect, Collection resultsList) {
         Iterator iterator = this.sensitiveRects.iterator();

         while(iterator.hasNext()) {
            SensitiveView entry = (SensitiveView)iterator.next();
            Rect currentRect = entry.getRect();
            if (rect.contains(currentRect)) {
               resultsList.add(currentRect);
               if (this.viewStates != null) {
                  this.viewStates.remove(entry.getViewHash());
               }

               iterator.remove();
            }
         }
      }

      /**
       * The weak reference lets the state map outlive the walk without keeping the view alive;
       * keys are hash codes, so a view with the same hash replaces an earlier entry.
       */
      public final void addSensitiveView(final android.view.View viewToMask, final ViewInfo options) {
         this.sensitiveRects.add(SensitiveView.create(viewToMask, options, this.forceMask, this.cacheProvider.isVisibleBoundsFallback()));
         if (this.viewStates != null) {
            this.viewStates.put(viewToMask.hashCode(), new Pair(new WeakReference(viewToMask), options));
         }

      }

      /**
       * When this view is large, opaque and fully visible, every sensitive rectangle lying inside
       * it is removed from tracking and reported as JSON; the report is sent even when none are
       * found.
       */
      public final void reportOverlappedRects(final android.view.View viewToMask) {
         Rect parentRect = ViewUtils.getBounds(viewToMask);
         if (this.isVisibleEnough(viewToMask, parentRect)) {
            ArrayList overlappingRects = new ArrayList();
            this.collectSensitiveRectsInside(parentRect, overlappingRects);
            this.collectRectsInside(parentRect, overlappingRects);
            String json = JsonUtils.toJson(overlappingRects);
            this.logger.report("overlapped_sensitive_rects", json);
         }

      }

      /**
       * Returns true when caching is off or the caches were turned off. It turns off every stacked
       * caching ancestor (saved as TRUE) and empties the stack, then saves the view's own flag and
       * turns it off. On an exception it records the failing view's class and returns false;
       * ancestors already changed stay saved.
       */
      public final boolean disableCachingFor(android.view.View viewToCheck) {
         if (!this.cachingEnabled) {
            return true;
         } else {
            // The class of the view being processed when an exception occurs is remembered
            android.view.View failedView = viewToCheck;
            try {
               if (!CollectionUtils.isEmpty(this.cachingParents)) {
                  Iterator iterator = this.cachingParents.iterator();

                  while(iterator.hasNext()) {
                     android.view.View cachingParent = (android.view.View)iterator.next();
                     failedView = cachingParent;
                     cachingParent.setDrawingCacheEnabled(false);
                     this.cachedDrawingStates.put(cachingParent, Boolean.TRUE);
                     iterator.remove();
                  }
               }

               // The old flag is saved before it is changed, so restoreDrawingCache can put back
               // the view's original state.
               this.cachedDrawingStates.put(viewToCheck, viewToCheck.isDrawingCacheEnabled());
               failedView = viewToCheck;
               viewToCheck.setDrawingCacheEnabled(false);
               return true;
            } catch (Exception e) {
               this.lastFailedClass = failedView.getClass();
               return false;
            }
         }
      }

      /**
       * Adds hint and input type to the attributes already gathered; text is added only for
       * non-EditText views, so class rules never see the content of edit fields.
       */
      public final ViewInfo resolveTextViewMask(final android.view.View viewToMask) {
         TextView textView = (TextView)viewToMask;
         this.infoBuilder.setHint(ViewUtils.toStringOrNull(textView.getHint()));
         if (!(viewToMask instanceof EditText)) {
            this.infoBuilder.setText(ViewUtils.toStringOrNull(textView.getText()));
         }

         this.infoBuilder.setInputType(ViewUtils.inputTypeName(textView.getInputType()));
         return this.traversalSettings.getClassFlags(this.infoBuilder, viewToMask.getClass());
      }

      public MaskingResult buildResult() {
         return new MaskingResult(this.canvasRects, this.clippedRects, this.sensitiveRects, this.cachedDrawingStates, this.lastFailedClass);
      }

      /**
       * Clears only the parent lookup and the caching stack; the rectangle sets and saved cache
       * states stay, so results read after release keep their contents.
       */
      public void release() {
         this.viewMasks.clear();
         this.viewMasks = null;
         this.cachingParents.clear();
      }
   }

   /**
    * Snapshot of one walk's rectangles and saved drawing-cache states, copied so later changes to
    * the traversal's sets do not reach it.
    */
   public static class MaskingResult {
      public final Set canvasRects;
      public final Set clippedRects;
      public final Set sensitiveRects;
      public final Map cachingStates;
      public final Class lastFailedClass;

      public MaskingResult(final Set canvasRects,
                           final Set clippedRects,
                           final Set sensitiveRects,
                           final Map toSaveCache,
                           final Class lastFailedClass) {
         // Empty inputs map to the shared immutable empty set, others to a new HashSet; clearing
         // an empty one later does nothing.
         this.canvasRects = canvasRects.isEmpty() ? Collections.emptySet() : new HashSet(canvasRects);
         this.clippedRects = clippedRects.isEmpty() ? Collections.emptySet() : new HashSet(clippedRects);
         this.sensitiveRects = sensitiveRects.isEmpty() ? Collections.emptySet() : new HashSet(sensitiveRects);
         this.cachingStates = toSaveCache.isEmpty() ? Collections.emptyMap() : new HashMap(toSaveCache);
         this.lastFailedClass = lastFailedClass;
      }

      /**
       * Sets each saved view's drawing cache back to its recorded flag, a null flag giving false,
       * then empties all collections, so a second call does nothing and the getters return empty
       * sets afterwards.
       */
      public void restoreDrawingCache() {
         final Iterator cacheStatesIterator = this.cachingStates.keySet().iterator();

         while(cacheStatesIterator.hasNext()) {
            android.view.View parentView = (android.view.View)cacheStatesIterator.next();
            Boolean state = (Boolean)this.cachingStates.get(parentView);
            parentView.setDrawingCacheEnabled(Boolean.TRUE.equals(state));
         }

         this.cachingStates.clear();
         this.canvasRects.clear();
         this.clippedRects.clear();
         this.sensitiveRects.clear();
      }

      public Class getLastFailedClass() {
         return this.lastFailedClass;
      }

      public Set getCanvasRects() {
         return this.canvasRects;
      }

      public Set getClippedRects() {
         return this.clippedRects;
      }

      public Set getSensitiveRects() {
         return this.sensitiveRects;
      }
   }
}

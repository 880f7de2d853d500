/*
 * Keeps masking rules per screen in a concurrent map keyed by normalized screen name, seeded at
 * construction with a "defaultScreen" entry. onConfig fills the map from remote config through
 * parseScreens and parseGlobalConfig, which turn each configured view list into ViewData through
 * buildViewInfos and parseViewInfo. At runtime, unMaskView and hideView add single views through
 * addViewToRules. resolveRules merges the default, global, activity, fragment and named-screen
 * entries into one ScreenInfo. resolveViewInfo then picks a view's flags, walking its subtree with
 * MaskingVisitor unless the view itself is plainly masked or ignored.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class MaskingRulesManager implements Environment, ActivityLifecycleListener
{
    public static final Logger LOG = LoggerFactory.getLogger(MaskingRulesManager.class);
    /**
     * Shared preset flag sets. The mask, unmask and encrypt sets are the base flags for the
     * matching config lists. DEFAULT_VIEW_FLAGS, built with setMasked(false), is the fallback
     * result, and TAG_VIEW_FLAGS is what MaskingVisitor builds per-view data with.
     */
    public static final ViewInfo MASK_VIEW_FLAGS = ViewInfo.builder().build();
    public static final ViewInfo SNAPSHOT_EXCLUDE_FLAGS = ViewInfo.builder().setExcludedFromSnapshot().build();
    public static final ViewInfo UNMASK_VIEW_FLAGS = ViewInfo.builder().setUnmasked().build();
    public static final ViewInfo ENCRYPT_VIEW_FLAGS = ViewInfo.builder().setEncrypted().build();
    public static final ViewInfo DEFAULT_VIEW_FLAGS = ViewInfo.builder().setMasked(false).build();
    public static final ViewInfo TAG_VIEW_FLAGS = ViewInfo.builder().setTagged().build();
    /**
     * A view entry's "rules" list is kept only if every name in it is in this set, which starts
     * with a single name.
     */
    public final Set<String> supportedRules;
    public final ConfigManager configParser;
    /**
     * Held weakly, so parseScreens checks for a cleared reference and skips parsing instead of
     * using a null context.
     */
    public final WeakReference<Context> contextRef;
    public final ViewTraversal viewTraverser;
    /**
     * Keys are normalized screen names plus the fixed keys "defaultScreen" and
     * "GLBX_digital_globalScreen". getDefaultLevel and resolveViewScreen read the default entry
     * without a null check, so it must never be removed.
     */
    public final Map<String, ScreenInfo> screenRules;
    /**
     * Overwritten on every onConfig call, even when the android section holds nothing else.
     */
    public boolean visibleBoundsFallback = false;

    public MaskingRulesManager(Context context, ViewTraversal viewTraverser, Integer defaultLevel)
    {
        this.contextRef = new WeakReference<>(context);
        this.screenRules = new ConcurrentHashMap<>();
        ScreenInfoBuilder defaultScreen = new ScreenInfoBuilder("defaultScreen");
        // A null level or one outside LEVEL_SENSITIVE..LEVEL_ALL falls back to LEVEL_INPUT.
        int undefinedLevel = isValidScreenMode(defaultLevel) ? defaultLevel : ScreenInfo.LEVEL_INPUT;
        defaultScreen.level = undefinedLevel;
        this.screenRules.put("defaultScreen", defaultScreen.build());
        this.viewTraverser = viewTraverser;
        this.configParser = ConfigManager.getInstance();
        this.supportedRules = new HashSet<>(Collections.singletonList("hasBackgroundBitmapDrawable"));
    }

    /**
     * Captures a live view as ViewData, reading each detail only when the matching include flag is
     * set and leaving it null otherwise. The view's hashCode is stored as its identity value.
     */
    public static ViewData createViewData(View root, String alias, ViewInfo flags, boolean includeGroup, boolean encrypted)
    {
        String name = flags.isClassNameIncluded() ? root.getClass().getSimpleName() : null;
        Object tag = flags.isTagIncluded() ? root.getTag() : null;
        String text = null;
        String hint = null;
        String inputType = null;
        String toolTip = null;
        // getTooltipText exists only from API 26 (Android O), so older devices leave the tooltip
        // null.
        if (flags.isTooltipIncluded() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            toolTip = ViewUtils.toStringOrNull(root.getTooltipText());
        }

        // text details are only read from plain text views, never from editable fields
        if (root instanceof TextView)
        {
            final TextView textView = (TextView) root;
            if (!(root instanceof EditText))
            {
                text = flags.isTextIncluded() ? ViewUtils.toStringOrNull(textView.getText()) : null;
                hint = flags.isHintIncluded() ? ViewUtils.toStringOrNull(textView.getHint()) : null;
                inputType = flags.isInputTypeIncluded() ? ViewUtils.inputTypeName(textView.getInputType()) : null;
            }
        }

        final int viewId = ViewUtils.getViewIdentifier(root);
        // The resource name is looked up only when the caller asks for the group and the view
        // actually has an id.
        String idName = includeGroup && viewId != View.NO_ID ? ViewUtils.getResourceName(root) : null;
        CharSequence accessibility = flags.isContentDescriptionIncluded() ? root.getContentDescription() : null;
        // An alias set on the flags wins. Otherwise the passed alias is resolved through
        // ViewNames, and addViewToRules passes null here.
        final String titleAlias = TextUtils.isEmpty(flags.getAlias()) ? ViewNames.resolve(alias) : flags.getAlias();
        return new ViewData(viewId, idName, accessibility, titleAlias, Collections.emptyList(), Collections.emptySet(), name, tag,
                text, hint, inputType, toolTip, Integer.valueOf(root.hashCode()), flags, encrypted);
    }

    public static boolean isValidPair(Pair<WeakReference<View>, ViewInfo> pair)
    {
        return pair != null && pair.second != null;
    }

    /**
     * The range is inclusive at both ends, and null is rejected before unboxing.
     */
    public static boolean isValidScreenMode(Integer screenMode)
    {
        return screenMode != null && screenMode >= ScreenInfo.LEVEL_SENSITIVE && screenMode <= ScreenInfo.LEVEL_ALL;
    }

    @Override
    public ScreenInfo getScreenInfo(ScreenTracker.ScreenNamesState screenState)
    {
        return resolveRules(screenState.activityName, screenState.fragmentNames, screenState.screenName);
    }

    @Override
    public Collection getConfigTypes()
    {
        return RemoteConfig2.DEFAULT_KEYS;
    }

    /**
     * Returns null, not an empty list, for null or empty input. Each element is cast to Map, so a
     * non-map element throws ClassCastException, and entries that parseViewInfo rejects are
     * dropped.
     */
    public final Collection<ViewData> buildViewInfos(Context context, Collection col, boolean encrypted, ViewInfo flags)
    {
        Collection<ViewData> collection = null;
        if (!CollectionUtils.isEmpty(col))
        {
            collection = new ArrayList<>();
            Iterator<Object> iterator = col.iterator();
            while (iterator.hasNext())
            {
                Object next = iterator.next();
                ViewData viewData = parseViewInfo(context, (Map) next, encrypted, flags);
                if (viewData != null)
                {
                    collection.add(viewData);
                }
            }
        }

        return collection;
    }

    /**
     * returns null when no fragment names are given.
     */
    public final List<ScreenInfo> resolveFragmentRules(List<String> fragmentNames)
    {
        if (!CollectionUtils.isEmpty(fragmentNames))
        {
            // Each name is looked up with getScreenRulesByName, which gives null for a blank or
            // unconfigured name.
            return CollectionUtils.map(fragmentNames, this::getScreenRulesByName);
        }
        else
        {
            return null;
        }
    }

    /**
     * Returns null when the context is null, when findActivity (called with a limit of 10) finds
     * no Activity, or when no rules are stored under the Activity's simple class name.
     */
    public final ScreenInfo findActivityRules(Context context)
    {
        ScreenInfo rule = null;
        if (context == null)
        {
            return rule;
        }
        Activity act = MapFormatter.findActivity(context, 10);
        if (act != null)
        {
            rule = getScreenRulesByName(act.getClass().getSimpleName());
        }
        return rule;
    }

    /**
     * Tries the root view's context first, then the first child's context if the root is a
     * non-empty ViewGroup. It falls back to the default entry, so the result is non-null while
     * "defaultScreen" is present.
     */
    public final ScreenInfo resolveViewScreen(View root)
    {
        ScreenInfo rule = null;
        if (root != null)
        {
            rule = findActivityRules(root.getContext());
            if (rule != null)
            {
                return rule;
            }
            if (root instanceof ViewGroup)
            {
                ViewGroup viewGroup = (ViewGroup) root;
                if (viewGroup.getChildCount() > 0)
                {
                    rule = findActivityRules(viewGroup.getChildAt(0).getContext());
                }
            }
        }

        if (rule == null)
        {
            rule = screenRules.get("defaultScreen");
        }
        return rule;
    }

    /**
     * Layers apply in this order: default, global, activity, fragment list, named screen. Any
     * layer except the default may be null when it is not configured.
     */
    public final ScreenInfo resolveRules(String acName, List<String> fgNames, String screenName)
    {
        // The fixed keys are read straight from the map, while the activity, fragment and screen
        // names go through normalization in getScreenRulesByName.
        ScreenInfo defRules = this.screenRules.get("defaultScreen");
        ScreenInfo globalRules = this.screenRules.get("GLBX_digital_globalScreen");
        LOG.log('d', "global rules was set = %s", globalRules != null);
        ScreenInfo activityRules = getScreenRulesByName(acName);
        LOG.log('d', "activity %s rules was set = %s", acName, activityRules != null);
        List<ScreenInfo> fragmentRules = resolveFragmentRules(fgNames);
        LOG.log('d', "fragments %s rules was set = %s", CollectionUtils.toDisplayString(fgNames), fragmentRules != null);
        ScreenInfo screenRule = getScreenRulesByName(screenName);
        LOG.log('d', "screen %s rules was set = %s", screenName, screenRule != null);
        // The merge chain is built in the documented order, so the named-screen layer is the last
        // one applied.
        return new ScreenInfoMerger(defRules)
                .overrideWith(globalRules)
                .overrideWith(activityRules)
                .withFragmentRules(fragmentRules)
                .overrideWith(screenRule)
                .build();
    }

    @Override
    public void unMaskView(View root, ViewInfo flags)
    {
        LOG.log('s', "on unMaskView, view=%s, flags=%s", ViewUtils.describe(root), flags);
        // Caller-supplied flags are marked processed and used as they are. Only a null argument is
        // replaced with a fresh unmasked set.
        if (flags != null)
        {
            flags.markProcessed();
        }
        else
        {
            flags = ViewInfo.builder().setUnmasked().build();
        }
        addViewToRules(root, flags);
    }

    @Override
    public void hideView(View view, ViewInfo flags)
    {
        LOG.log('s', "on hideView, view=%s, flags=%s", ViewUtils.describe(view), flags);
        // flags must be non-null, because addViewToRules reads its screen name first.
        addViewToRules(view, flags);
    }

    @Override
    public int getScreenLevel(ScreenTracker.ScreenNamesState screenState)
    {
        ScreenInfo screenInfo = getScreenInfo(screenState);
        // If merging yields no ScreenInfo, the level comes from the default entry.
        return screenInfo != null ? screenInfo.getLevel() : getDefaultLevel();
    }

    public final int getDefaultLevel()
    {
        return this.screenRules.get("defaultScreen").getLevel();
    }

    /**
     * Order matters here. Every stored entry is reset, then the global section is parsed, then
     * each screen is rebuilt and stored under its normalized name. defaultLevel is the mode used
     * when a screen's own mode cannot be read.
     */
    public final void parseScreens(RemoteConfig2 entry, int defaultLevel)
    {
        final Context context = this.contextRef.get();
        if (context == null)
        {
            LOG.log('s', "cant parse config with null context");
            return;
        }
        // This also resets the default and global entries, which remain in the map even when the
        // new config does not rebuild them.
        for (Map.Entry<String, ScreenInfo> screenEntry : screenRules.entrySet())
        {
            screenEntry.getValue().reset();
        }
        parseGlobalConfig(context, entry);
        Collection<Map<String, Object>> screens = entry.getCollection("screens", Collections.<Map<String, Object>>emptyList());
        LOG.log('d', "working on screens %s", this.screenRules);
        for (Map<String, Object> screen : screens)
        {
            // A missing "name" becomes the text "null" through String.valueOf, so unnamed screens
            // all share one key and the last one parsed wins.
            final String screenName = ScreenNames.normalize(String.valueOf(screen.get("name")));
            final int screenLevel = configParser.getMaskingMode(String.valueOf(screen.get("mode")), defaultLevel);
            final int strategy = configParser.getMaskStrategy(String.valueOf(screen.get("mask_strategy")));
            Collection<ViewData> unmasked = buildViewInfos(context, (Collection) screen.get("unmask_views"), false, UNMASK_VIEW_FLAGS);
            Collection<ViewData> masked = buildViewInfos(context, (Collection) screen.get("mask_views"), false, MASK_VIEW_FLAGS);
            // Only the encrypt list passes encrypted=true, which is what lets parseViewInfo apply
            // a group to those views.
            Collection<ViewData> encrypted = buildViewInfos(context, (Collection) screen.get("encrypt_views"), true, ENCRYPT_VIEW_FLAGS);
            final boolean exOnSwipe = configParser.isTrue(screen.get("excludeOnSwipe"));
            Set<GestureType> exOnSnapshot = configParser.asStringSet(screen.get("excludeSnapshotOnActions"));
            if (exOnSnapshot == null)
            {
                exOnSnapshot = Collections.emptySet();
            }
            // Rules already held by an entry of the same name, such as views added at runtime
            // through addViewToRules, are carried into the rebuilt entry.
            final List<ScreenInfo> existing = new ArrayList<>();
            if (screenRules.containsKey(screenName))
            {
                existing.addAll(screenRules.get(screenName).getRules());
            }
            final boolean resolveOverMasking = configParser.isTrue(screen.get("resolveOverMasking"));
            // A missing or unreadable ratio uses 0.3, the same default the global section uses.
            final double reduceOverMaskingRatio = configParser.asDouble(screen.get("reduceOverMaskingRatio"), 0.3);
            final boolean cleanCachedDrawing = configParser.isTrue(screen.get("cleanCachedDrawing"));
            final boolean avoidDrawingCachedBitmaps = configParser.isTrue(screen.get("avoidDrawingCachedBitmaps"));
            ScreenInfoBuilder builder = new ScreenInfoBuilder(screenName);
            builder.level = screenLevel;
            ScreenInfo screenInfo = builder.withUnmaskViews(unmasked)
                    .withMaskViews(masked)
                    .withEncryptViews(encrypted)
                    .excludeOnSwipe(exOnSwipe)
                    .excludeSnapshotOnActions(exOnSnapshot)
                    .withExistingRules(existing)
                    .maskStrategy(strategy)
                    .resolveOverMasking(resolveOverMasking)
                    .reduceOverMaskingRatio(reduceOverMaskingRatio)
                    .cleanCachedDrawing(cleanCachedDrawing)
                    .avoidDrawingCachedBitmaps(avoidDrawingCachedBitmaps)
                    .build();
            // put replaces any earlier entry for this name, including one parsed from an earlier
            // screen in the same list.
            screenRules.put(ScreenNames.normalize(screenName), screenInfo);
        }
    }

    /**
     * Unlike a screen, the global entry uses LEVEL_NONE, mask strategy 0 and no encrypt list. Its
     * flags are read with typed casts, so a value of the wrong type throws ClassCastException
     * instead of falling back.
     */
    public final void parseGlobalConfig(Context context, RemoteConfig2 entry)
    {
        RemoteConfig2 globalEntry = entry.getSection("global");
        Collection<Map<String, Object>> globalMaskedViews = globalEntry.getCollection("mask_views", Collections.<Map<String, Object>>emptyList());
        Collection<Map<String, Object>> globalUnmaskedViews = globalEntry.getCollection("unmask_views", Collections.<Map<String, Object>>emptyList());
        Collection<ViewData> globalUnmasked = buildViewInfos(context, globalUnmaskedViews, false, UNMASK_VIEW_FLAGS);
        Collection<ViewData> globalMasked = buildViewInfos(context, globalMaskedViews, false, MASK_VIEW_FLAGS);
        final boolean exOnSwipe = (boolean) globalEntry.get("excludeOnSwipe", false);
        Set<GestureType> exOnSnapshot = configParser.asStringSet(globalEntry.get("excludeSnapshotOnActions"));
        if (exOnSnapshot == null)
        {
            exOnSnapshot = Collections.emptySet();
        }
        final boolean resolveOverMasking = (boolean) globalEntry.get("resolveOverMasking", false);
        final double reduceOverMaskingRatio = (double) globalEntry.get("reduceOverMaskingRatio", 0.3);
        // the global screen is only registered when it carries at least one rule
        if (!CollectionUtils.isEmpty(globalMasked) || !CollectionUtils.isEmpty(globalUnmasked) || exOnSwipe ||
                resolveOverMasking || !CollectionUtils.isEmpty(exOnSnapshot))
        {
            final ScreenInfoBuilder builder = new ScreenInfoBuilder("GLBX_digital_globalScreen");
            builder.level = ScreenInfo.LEVEL_NONE;
            ScreenInfo globalRules = builder.withUnmaskViews(globalUnmasked)
                    .withMaskViews(globalMasked)
                    .excludeOnSwipe(exOnSwipe)
                    .excludeSnapshotOnActions(exOnSnapshot)
                    .maskStrategy(0)
                    .resolveOverMasking(resolveOverMasking)
                    .reduceOverMaskingRatio(reduceOverMaskingRatio)
                    .build();
            screenRules.put("GLBX_digital_globalScreen", globalRules);
        }
    }

    /**
     * Turns one config map into a ViewData matcher. Each key is optional, and String.valueOf is
     * applied to present values. An id is resolved to a resource identifier, with -1 meaning none.
     */
    public final ViewData parseViewInfo(Context context, Map<String, Object> obj, boolean encrypted, ViewInfo flags)
    {
        String id = null;
        int identifier = -1;
        if (obj.containsKey("id"))
        {
            id = String.valueOf(obj.get("id"));
            identifier = ViewUtils.getIdentifier(context, id);
        }
        String accLabel = null;
        if (obj.containsKey("accLabel"))
        {
            accLabel = String.valueOf(obj.get("accLabel"));
        }
        String selectorString = null;
        if (obj.containsKey("selector"))
        {
            selectorString = String.valueOf(obj.get("selector"));
        }
        List<String> path = null;
        if (obj.containsKey("path"))
        {
            path = (List<String>) obj.get("path");
        }
        Set<String> rules = null;
        if (obj.containsKey("rules"))
        {
            // Any unsupported name discards the whole set. For example,
            // ["hasBackgroundBitmapDrawable", "x"] becomes null and adds no criterion.
            rules = new HashSet<>((List) obj.get("rules"));
            if (!supportedRules.containsAll(rules))
            {
                rules = null;
            }
        }
        String className = null;
        if (obj.containsKey("className"))
        {
            className = String.valueOf(obj.get("className"));
        }
        Object tag = null;
        if (obj.containsKey("tag"))
        {
            tag = obj.get("tag");
        }
        String text = null;
        if (obj.containsKey("text"))
        {
            text = String.valueOf(obj.get("text"));
        }
        String hint = null;
        if (obj.containsKey("hint"))
        {
            hint = String.valueOf(obj.get("hint"));
        }
        String inputType = null;
        if (obj.containsKey("inputType"))
        {
            inputType = String.valueOf(obj.get("inputType"));
        }
        String tooltipTxt = null;
        if (obj.containsKey("toolTipText"))
        {
            tooltipTxt = String.valueOf(obj.get("toolTipText"));
        }

        // The builder starts from the caller's base flags.
        ViewInfo.Builder builder = ViewInfo.builder(flags);
        if (encrypted)
        {
            String group = "default-enc";
            if (obj.containsKey("group"))
            {
                group = String.valueOf(obj.get("group"));
            }
            if (!TextUtils.isEmpty(group))
            {
                builder = ViewInfo.builder().setGroup(group).setEncrypted();
            }
        }

        if (obj.containsKey("omitAnalytics"))
        {
            Object omitValue = obj.get("omitAnalytics");
            // A Boolean is used directly and a String goes through Boolean.parseBoolean, which
            // accepts "true" in any case; every other type counts as false.
            boolean value = omitValue instanceof Boolean ? ((Boolean) omitValue).booleanValue()
                    : omitValue instanceof String ? Boolean.parseBoolean(String.valueOf(omitValue)) : false;
            if (value)
            {
                builder.setOmitAnalytics();
            }
        }

        if (obj.containsKey("touchMode"))
        {
            // The value is uppercased and matched against TouchMode names. An unknown or failing
            // value is swallowed and leaves NONE, so a present key always sets a touch mode.
            ViewInfo.TouchMode touchMode = ViewInfo.TouchMode.NONE;
            try
            {
                touchMode = ViewInfo.TouchMode.valueOf(String.valueOf(obj.get("touchMode")).toUpperCase());
            }
            catch (Throwable ignore)
            {}
            builder.setTouchMode(touchMode);
        }

        // An entry with no usable criterion yields null. For example, {"id":"x"} whose lookup
        // returns -1 and has no other keys is dropped, because the id text alone is not checked.
        if (identifier == -1 && TextUtils.isEmpty(accLabel) && TextUtils.isEmpty(selectorString) && TextUtils.isEmpty(className) &&
                tag == null && TextUtils.isEmpty(text) && TextUtils.isEmpty(hint) && TextUtils.isEmpty(inputType) &&
                TextUtils.isEmpty(tooltipTxt) && CollectionUtils.isEmpty(path) && CollectionUtils.isEmpty(rules))
        {
            return null;
        }
        return new ViewData(identifier, id, accLabel, selectorString,
                path, rules, className,
                tag, text, hint, inputType, tooltipTxt,
                null, builder.build(), true);
    }

    /**
     * With a screen name on the flags, the entry under the normalized name is used, or created
     * with the default level if absent. Otherwise the screen is found from the view's context.
     */
    public final void addViewToRules(View root, ViewInfo viewInfo)
    {
        ScreenInfo screenRules;
        if (!TextUtils.isEmpty(viewInfo.getScreenName()))
        {
            screenRules = this.screenRules.get(ScreenNames.normalize(viewInfo.getScreenName()));
            if (screenRules == null)
            {
                ScreenInfoBuilder builder = new ScreenInfoBuilder(viewInfo.getScreenName());
                builder.level = getDefaultLevel();
                screenRules = builder.build();
                this.screenRules.put(ScreenNames.normalize(viewInfo.getScreenName()), screenRules);
            }
        }
        else
        {
            screenRules = resolveViewScreen(root);
        }
        // The view is recorded with a null alias, so only an alias carried on the flags names it.
        screenRules.addView(createViewData(root, null, viewInfo, false, false));
    }

    /**
     * rule must be non-null. An ignored view gets default flags on the root. A view that is masked
     * and not unmasked is returned as it is. Every other case, for example masked=false, or masked
     * with unmasked also set, walks the subtree for a masked descendant.
     */
    @Override
    public Pair<WeakReference<View>, ViewInfo> resolveViewInfo(View root, ScreenInfo rule, String selector)
    {
        Pair<WeakReference<View>, ViewInfo> pair;
        ViewInfo flags = rule.getViewFlags(root, selector, false);

        if (flags.isIgnored())
        {
            return new Pair<>(new WeakReference<>(root), DEFAULT_VIEW_FLAGS);
        }

        if (!flags.isMasked() || flags.isUnmasked())
        {
            MaskingVisitor maskingVisitor = new MaskingVisitor(root, selector, rule);
            viewTraverser.traverse(root, maskingVisitor);
            pair = maskingVisitor.getResult();
        }
        else
        {
            pair = new Pair<>(new WeakReference<>(root), flags);
        }
        return pair;
    }

    @Override
    public boolean isVisibleBoundsFallback()
    {
        return visibleBoundsFallback;
    }

    @Override
    public void onConfig(RemoteConfig2 config)
    {
        // Only the sensitiveData/android section is used from here on.
        config = config.getSection("sensitiveData").getSection("android");
        visibleBoundsFallback = (Boolean) config.get("includeVisibleBoundsFallback", Boolean.FALSE);
        // An empty section returns before any reset, so previously parsed rules stay in effect.
        if (config.size() == 0)
        {
            LOG.log('d', "android isn\u2019t configured");
            return;
        }
        // readMaskingMode gets null as its fallback. The default entry's resulting level is then
        // handed to parseScreens as every screen's fallback mode.
        final Integer defAppMode = configParser.readMaskingMode(config, null);
        this.screenRules.get("defaultScreen").setLevel(defAppMode);
        parseScreens(config, this.screenRules.get("defaultScreen").getLevel());
    }

    public final ScreenInfo getScreenRulesByName(String screenName)
    {
        ScreenInfo rules = null;
        // Blank names return null without touching the map, which is what lets resolveRules treat
        // absent layers as null.
        if (TextUtils.isEmpty(screenName))
        {
            LOG.log('i', "screen name is null, no screen rules to fetch.");
            return rules;
        }
        rules = screenRules.get(ScreenNames.normalize(screenName));
        return rules;
    }

    /**
     * Collects the result of one subtree walk. Both candidates start as the root with
     * DEFAULT_VIEW_FLAGS, so getResult has an answer even when no view matches.
     */
    public static class MaskingVisitor extends ViewTraversal.ViewVisitor
    {
        public Pair<WeakReference<View>, ViewInfo> maskedPair;
        public Pair<WeakReference<View>, ViewInfo> unmaskedPair;
        public final String viewName;
        public final ScreenInfo rule;

        public MaskingVisitor(View root, String viewName, ScreenInfo rule)
        {
            this.maskedPair = new Pair<>(new WeakReference<>(root), DEFAULT_VIEW_FLAGS);
            this.unmaskedPair = new Pair<>(new WeakReference<>(root), DEFAULT_VIEW_FLAGS);
            this.viewName = viewName;
            this.rule = rule;
        }

        @Override
        public ViewTraversal.TraversalResult visitView(View view, int depth)
        {
            // Each visited view is described with TAG_VIEW_FLAGS and the selector as its alias,
            // then matched against the screen's class rules.
            final ViewInfo viewInfo = rule.getClassFlags(createViewData(view, viewName, TAG_VIEW_FLAGS, false, false), view.getClass());
            if (viewInfo.isIgnored())
            {
                return ViewTraversal.TraversalResult.Continue;
            }

            if (viewInfo.isMasked())
            {
                // A view that is both masked and unmasked replaces the unmasked candidate, so the
                // last one visited wins, and the walk continues. A view that is only masked ends
                // the walk.
                if (viewInfo.isUnmasked())
                {
                    this.unmaskedPair = new Pair<>(new WeakReference<>(view), viewInfo);
                }
                else
                {
                    this.maskedPair = new Pair<>(new WeakReference<>(view), viewInfo);
                    return ViewTraversal.TraversalResult.Stop;
                }
            }

            return ViewTraversal.TraversalResult.Continue;
        }

        public Pair<WeakReference<View>, ViewInfo> getResult()
        {
            // The masked candidate is preferred when its flags report masked. Otherwise the
            // unmasked candidate is returned, which is still the root with default flags if
            // nothing matched.
            return maskedPair.second.isMasked() ? this.maskedPair : this.unmaskedPair;
        }
    }
}

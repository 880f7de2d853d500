/*
 * Turns a user action event into a SessionInfo describing the view or dialog it targeted, attaches
 * that info and an interaction payload to the event, and hands the event to the event repository.
 * process picks a builder by event type: touch and view events go through createViewInfo, and
 * alert dialogs go through createDialogInfo. Each builder first calls syncScreen so the event's
 * ScreenInfo matches the current screen, then walks the view hierarchy with a visitor:
 * SelectorVisitor for selector paths, DialogVisitor for title and message. Masking and hiding
 * flags come from Environment and ScreenInfo, and toInteraction turns the finished info into the
 * JSON-backed payload.
 */
package unnamed;

import android.app.Dialog;
import android.graphics.Point;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.NavigableMap;
import java.util.TreeMap;

import org.json.JSONObject;

/**
 * Collaborators are fetched once in the constructor and kept in final fields; per-event data lives
 * only in locals and newly created visitors, so one instance can serve successive events.
 */
public class ViewInfoProcessor extends EventProcessor2 {

    public final Environment environment;
    public final ViewTraversal traverser;
    public final ViewTraversal dialogTraverser;
    public final Tracker idResolver;
    public final QueueLifecycle lifecycle;
    /**
     * When true, every view info built here is marked sensitive, whatever its own flags say.
     */
    public final boolean sensitiveDataHardening;
    public final ScreenTracker screenTracker;
    public final ActivityContext activityContext;
    public final ViewMaskingHelper maskingHelper;
    /**
     * Enables the second dialog traversal on the retry root in extractTitleAndMessage.
     */
    public final boolean useFallbackView;
    /**
     * Enables the ancestor content description lookup in getContentDescriptionOrParent.
     */
    public final boolean fallbackEnabled;

    public ViewInfoProcessor(ServiceLocator serviceLocator,
                             ViewTraversal traverser,
                             ViewTraversal dialogTraverser,
                             ViewMaskingHelper maskingHelper,
                             boolean isFallbackEnabled,
                             boolean useFallbackView) {
        // Services are looked up by numeric id and cast, so an object of another type under that
        // id fails here with a ClassCastException.
        this.environment = (Environment) serviceLocator.getService(7);
        this.traverser = traverser;

        this.dialogTraverser = dialogTraverser;
        // Kept for per-event lookups: process fetches the event repository from it, and each
        // SelectorVisitor reads remote config through it.
        this.serviceLocator = serviceLocator;
        this.idResolver = (Tracker) serviceLocator.getService(16);
        this.lifecycle = (QueueLifecycle) serviceLocator.getService(31);
        ConfigMap configMap = (ConfigMap) serviceLocator.getService(3);
        // Boolean.FALSE is passed as the default; the result is cast and unboxed into the
        // primitive field.
        sensitiveDataHardening =
            (Boolean) configMap.getMetadataOrDefault("sensitiveDataHardeningAnalytics", Boolean.FALSE);
        this.screenTracker = (ScreenTracker) serviceLocator.getService(28);
        this.activityContext = (ActivityContext) serviceLocator.getService(2);
        this.maskingHelper = maskingHelper;
        this.useFallbackView = useFallbackView;
        this.fallbackEnabled = isFallbackEnabled;
    }

    public static final Logger LOG = LoggerFactory.getLogger(ViewInfoProcessor.class);
    public static final String TAG = ViewInfoProcessor.class.getSimpleName();

    public static Logger getLogger() {
        return LOG;
    }

    /**
     * Returns Discard only when a builder yields null; other event types are logged and reported
     * Processed without touching the event. A dialog with no visible content throws EventException
     * out of createDialogInfo instead of returning null.
     */
    @Override
    public ProcessResult process(InputEventType.EventType type, UserActionEvent event,
                                                        AnimationSegmentTracker context) throws EventException {
        SessionInfo info = null;
        switch (type) {
            case Touch:
                info = createTouchInfo(event);
                break;
            case View:
                info = createViewInfoForView(event);
                break;
            case Dialog:
                info = createDialogInfo(event);
                break;
            default:
                LOG.log('d', "ViewInfo should not be created for trigger methods "
                    + "%s", type);
                return ProcessResult.Processed;
        }

        if (info == null) {
            return ProcessResult.Discard;
        }

        // The info is set first because toInteraction reads it back. Both are attached before
        // onScreen, so the repository receives the completed event.
        event.setSessionInfo(info);
        event.setInteractionTarget(toInteraction(info, event));
        ((EventRepository) serviceLocator.getService(24)).onScreen(event);

        if (LOG.isDebugEnabled()) {
            LOG.log('i', info.toString());
        }

        return ProcessResult.Processed;
    }

    public final Pair<String, String> extractTitleAndMessage(UserActionEvent event,
                                                        DialogVisitor visitor,
                                                        View retryViewRoot) {
        // The first pass always starts at the event's anchor view.
        final View view = event.getAnchorView();
        dialogTraverser.traverse(view, visitor);

        String title = visitor.getTitle();
        String message = visitor.getMessage();

        // Try again on root view if we failed to find any element
        if (useFallbackView && title == null && message == null && retryViewRoot != null) {
            // Reuses the same visitor, so texts from the retry root are added to what the first
            // pass collected, and a topmost text found here can still become the title when no
            // DialogTitle text was set.
            dialogTraverser.traverse(retryViewRoot, visitor);

            title = visitor.getTitle();
            message = visitor.getMessage();
            if (!TextUtils.isEmpty(title) || !TextUtils.isEmpty(message)) {
                // the texts were found under the retry root view
                return new Pair<>(title, message);
            }
        }
        // Reached when no retry ran or the retry found nothing; both returns carry the visitor's
        // latest values.
        return new Pair<>(title, message);
    }

    /**
     * Returns null when view is null or Environment resolves no ViewInfo for it; otherwise the
     * builder is filled from the view itself and from the resolved flags. createTouchInfo passes
     * getIds true and createViewInfoForView passes false. True turns on id selector collection,
     * the reset of selectors at the first content-visible view, and touch sensitivity offsets for
     * hidden views.
     */
    public SessionInfo createViewInfo(View view, UserActionEvent event, final boolean getIds) {
        if (view == null) {
            LOG.log('w', "No view associated with latest user action, ViewInfo processing skipped");
            return null;
        }

        // Must run before anything reads event.getContextInfoValue(), since syncScreen may replace
        // that ScreenInfo.
        syncScreen(event);
        SessionInfo.Builder viewInfo = new SessionInfo.Builder();

        CharSequence description = getContentDescriptionOrParent(view);
        String viewId = ViewUtils.getViewId(view);

        // The event's ScreenInfo supplies the per-view hidden flags that the visitor checks.
        SelectorVisitor selectorVisitor =
            new SelectorVisitor(getIds, event.getContextInfoValue(), serviceLocator);
        traverser.traverse(view, selectorVisitor);
        String selector = selectorVisitor.selectors.build();
        String domEventSelector = selectorVisitor.getSelector();
        String classSelector = selectorVisitor.classSelectors.build();

        boolean hasHiddenView = selectorVisitor.hasHiddenView;
        if (getIds && TextUtils.isEmpty(selector)) {
            // If the first traversal produced no selector, retry without collecting ids
            SelectorVisitor selectorVisitor2 =
                new SelectorVisitor(false, event.getContextInfoValue(), serviceLocator);
            // The retry replaces all four traversal results, including hasHiddenView.
            traverser.traverse(view, selectorVisitor2);
            selector = selectorVisitor2.selectors.build();
            domEventSelector = selectorVisitor2.getSelector();
            classSelector = selectorVisitor2.classSelectors.build();
            hasHiddenView = selectorVisitor2.hasHiddenView;
        }
        // resolveViewInfo receives the id-based selector when ids were collected, otherwise the
        // plain one (see SelectorVisitor.getSelector). A null pair and a pair without info both
        // end processing.
        Pair<WeakReference<View>, ViewInfo> resolveResult =
            environment.resolveViewInfo(view, event.getContextInfoValue(), domEventSelector);
        ViewInfo resolvedInfo = resolveResult != null ? resolveResult.second : null;

        if (resolvedInfo == null) {
            LOG.log('w', "No view associated with latest user action, ViewInfo processing skipped");
            return null;
        }

        // The view comes from a weak reference and may already be gone; applyTouchSensitivity then
        // writes the (-2, -2) offset instead.
        if (getIds && resolvedInfo.isHidden()) {
            applyTouchSensitivity(resolveResult.first.get(), resolvedInfo, event);
        }

        // visible is set when the view is hidden or is one of the event's extra views, unless the
        // traversal met a partially hidden view and this view is also excluded. For example,
        // hidden with hasHiddenView false gives true, while hidden with hasHiddenView true and
        // excluded true gives false.
        boolean visible = false;
        if ((resolvedInfo.isHidden()
             || ViewUtils.containsView(view, event.getExtraViews()))
            && (!hasHiddenView || !resolvedInfo.isExcluded())) {
            visible = true;
        }
        boolean masked = resolvedInfo.isMasked();

        viewInfo.viewClass = view.getClass();
        viewInfo.contentDescription = description;
        viewInfo.viewHash = view.hashCode();
        // Tracker tag first, then a String view tag; see getViewIdentifier.
        viewInfo.identifier = getViewIdentifier(view);
        viewInfo.selector = selector;
        viewInfo.classSelector = classSelector;
        viewInfo.viewLabel = ViewUtils.getViewLabel(view);
        // Secure views, and every view when hardening is on, are flagged sensitive, which
        // toInteraction uses to keep the text of masked views.
        viewInfo.sensitive = resolvedInfo.isSecure() || sensitiveDataHardening;
        viewInfo.keyId = resolvedInfo.getGroup();
        viewInfo.resourceId = viewId;

        CharSequence hint = null;
        CharSequence rawText = null;
        String text = null;

        if (view instanceof TextView) {
            LOG.log('d', "View is a TextView");

            TextView textView = (TextView) view;
            rawText = textView.getText();
            hint = textView.getHint();

            // Any password field (text, visible, web or number password) sets the flag.
            if (!visible) {
                // Only checked when the earlier rule did not already set visible, so this check
                // never clears a true value.
                visible = ViewUtils.isSensitive(view);
            }
            viewInfo.text = rawText;
            viewInfo.hint = hint;
        }

        if (view instanceof ProgressBar) {
            // A failing getProgress is logged and leaves progress unset instead of aborting the
            // event.
            try {
                viewInfo.progress = ((ProgressBar) view).getProgress();
            } catch (Exception e) {
                LOG.logException('e', "Exception when trying to extract progress from progress bar %s",
                        e, view);
            }
        }

        // Masked takes precedence: a masked view records its reason and never gets visible set,
        // even when visible was computed true.
        if (masked) {
            viewInfo.masked = true;
            viewInfo.maskReason = resolvedInfo.getMaskReason();
        } else if (visible) {
            viewInfo.visible = true;
        }

        if (view instanceof CompoundButton) {
            LOG.log('d', "view is CompoundButton");
            CompoundButton compoundButton = (CompoundButton) view;
            viewInfo.checked = compoundButton.isChecked();
        }

        // Only ViewGroups with neither text nor hint search their descendants, and that result is
        // stored as textValue. A view's own raw text is kept only in the local text, where it
        // steers the tag handling below.
        if (TextUtils.isEmpty(hint)
            && TextUtils.isEmpty(rawText)
            && view instanceof ViewGroup) {
            // If current view has no raw text, look for a descendant's text.
            text = findDescendantText(event.getContextInfoValue(), view, 0);
            viewInfo.textValue = text;
        } else if (!TextUtils.isEmpty(rawText)) {
            // Text view
            text = asText(rawText);
        }

        //If view tag exist and is set as text valueText or contentDescription
        String tagAsString = view.getTag() != null ? view.getTag().toString() : null;
        // Example: a tag "confirm" on a view with no text found becomes textValue; on a view whose
        // text and content description are both "OK" it replaces the content description; if text
        // and description differ, the tag is dropped.
        if (!TextUtils.isEmpty(tagAsString)) {
            if (TextUtils.isEmpty(text)) {
                viewInfo.textValue = tagAsString;
            } else if (!TextUtils.isEmpty(text) && !TextUtils.isEmpty(description) && description.equals(text)) {
                viewInfo.contentDescription = tagAsString;
            }
        }
        return viewInfo.build();
    }

    /**
     * Builds info only for Alert gestures; other events return null and process discards them.
     * When no title or message is found, the event is kept only if the dialog holds at least one
     * content-visible view, and the info then has null text and description. A dialog with no such
     * view is reported as DISCARD_EVENT and rejected with EventException.
     */
    public final SessionInfo createDialogInfo(UserActionEvent event) throws EventException {
        if (event.getActionTypeValue() != GestureType.Alert) {
            return null;
        }

        syncScreen(event);
        ScreenInfo screenInfo = event.getContextInfoValue();
        DialogVisitor visitor = new DialogVisitor(screenInfo);

        final View retryViewRoot;
        final View view = event.getAnchorView();
        final PluginViewRegistry viewRegistry = event.getMetricsBuilder();
        // Without a plugin registry or an active plugin there is no retry root, which disables
        // both the retry traversal and the collector's second pass.
        if (viewRegistry == null || !viewRegistry.isCPluginActive()) {
            retryViewRoot = null;
        } else {
            // This will be available during C plugin usage
            retryViewRoot = viewRegistry.getSynthViewByType("C-Plugin_Dialog");
        }

        Pair<String, String> dialog = extractTitleAndMessage(event, visitor, retryViewRoot);
        SessionInfo.Builder builder = new SessionInfo.Builder();

        String title = dialog.first;
        String message = dialog.second;

        if (message == null && title == null) {
            // discard dialogs with no title or message
            final Platform.ViewCollector collector = Platform.builder()
                .filter(ViewUtils::isContentVisible);
            // Counts views passing isContentVisible under the anchor, and under the retry root
            // only when the anchor had none.
            dialogTraverser.traverse(view, collector);
            if (!collector.hasViews() && retryViewRoot != null) {
                dialogTraverser.traverse(retryViewRoot, collector);
            }

            //checked if a dialog doesn't contain any view
            if (!collector.hasViews()) {
                // lifecycle may be null, in which case only the log and the exception remain.
                if (lifecycle != null) {
                    lifecycle.report("DISCARD_EVENT", String.format("Discard dialog event "
                            + "[screen: %s] as dialog does not contain title or message",
                        event.getScreenRef()));
                }
                LOG.log('e', "Could not extract title or message for alert dialog, "
                    + "no underlying ui components found");
                // Propagates out of process, so this event is rejected rather than returned as
                // Discard.
                throw new EventException("Dialog with no title or message");
            }
        }

        // The info's class is Dialog; the title goes into text and the message into
        // contentDescription.
        builder.viewClass = Dialog.class;
        builder.text = title;
        builder.contentDescription = message;

        return builder.build();
    }

    /**
     * An empty own description falls back to an ancestor's only when fallbackEnabled is set; with
     * it off, the empty description is returned as is.
     */
    public final CharSequence getContentDescriptionOrParent(View view) {
        CharSequence description;

        // if content description is empty try to use parent description
        if (TextUtils.isEmpty(view.getContentDescription()) && isFallbackEnabled()) {
            description = findParentDescription(view, 0);
        } else {
            description = view.getContentDescription();
        }
        return description;
    }

    public boolean isFallbackEnabled() {
        return fallbackEnabled;
    }

    /**
     * Walks up while ancestors have empty descriptions, examining at most four. Levels 0 to 2
     * recurse, and at level 3 the parent's description is returned even if it is empty. Example:
     * view and parent empty, grandparent "Cart" gives "Cart". A parent that is not a ViewGroup
     * ends the walk with null.
     */
    public final CharSequence findParentDescription(View view, int level) {
        CharSequence description = null;
        ViewParent viewParent = view.getParent();
        if (viewParent instanceof ViewGroup) {
            final ViewGroup group = (ViewGroup) viewParent;
            if (TextUtils.isEmpty(group.getContentDescription()) && level < 3) {
                description = findParentDescription(group, level+1);
            } else {
                description = group.getContentDescription();
            }
        }
        return description;
    }

    /**
     * Returns null for null or for any value that is not a CharSequence.
     */
    public final String asText(Object o) {
        return o instanceof CharSequence ? o.toString() : null;
    }


    /**
     * Returns the view's own text or hint; otherwise it searches children depth first, keeping the
     * longest text so far and stopping at the first one of four or more characters. A view hidden
     * in the ScreenInfo flags yields null, and its subtree is skipped. Children are searched only
     * while level is below 5, so views at level 5 contribute just their own text.
     */
    public final String findDescendantText(ScreenInfo screenInfo, View parent, int level) {
        String result = null;
        ViewInfo resolvedViewInfo = screenInfo.getViewFlags(parent, null, false);
        if (resolvedViewInfo.isHidden()) {
            return null;
        }

        String parentText = getTextOrHint(parent);
        if (!TextUtils.isEmpty(parentText)) {
            return parentText;
        }

        if (parent instanceof ViewGroup) {
            final ViewGroup group = (ViewGroup) parent;

            for (int i = 0; i < group.getChildCount(); i++) {
                final View child = group.getChildAt(i);
                if (level < 5) {
                    // Limit the recursion depth to 5
                    String text = findDescendantText(screenInfo, child, level + 1);
                    // Example: children "Hi", "", "Hello" give "Hi" first; "" is not longer; then
                    // "Hello" replaces it and, at five characters, is returned at once. A null or
                    // empty result is always replaced, even by another null.
                    if (TextUtils.isEmpty(result) || (!( TextUtils.isEmpty(text) )
                                    && text.length() > result.length())){
                        result = text;
                    }
                    if (!TextUtils.isEmpty(result) && result.length() >= 4) {
                        return result;
                    }
                }

            }
        }
        return result;
    }

    /**
     * Apply click behaviour programatically based on touch sensitivity flags
     *
     * @param view The view
     * @param viewInfo The view info holding the view's touch sensitivity
     * @param event The {@link UserActionEvent} to update
     */
    public void applyTouchSensitivity(View view, ViewInfo viewInfo, UserActionEvent event) {
        if (viewInfo != null && view != null) {
            Point clickableOffset;
            // NONE uses the event's default point and CENTER uses the view's center; any other
            // sensitivity returns without changing the offset.
            switch (viewInfo.getTouchSensitivity()) {
                case NONE:
                    clickableOffset = UserActionEvent.DEFAULT_POINT;
                    break;
                case CENTER:
                    clickableOffset = ViewUtils.getCenterPoint(view);
                    break;
                default:
                    return;
            }
            event.setOffset(clickableOffset);
        } else {
            LOG.log('d', "bad params on applyTouchSensitivity, visibilityFlags=%s, view=%s",
                viewInfo, view);
            // A missing view or info still writes an offset, the (-2, -2) point, instead of
            // leaving the previous one.
            event.setOffset(new Point(-2, -2));
        }
    }

    /**
     * Prefers the Tracker's tag; otherwise it uses the view tag only when that tag is a String.
     * Other tag objects give null here, even though createViewInfo uses their toString for
     * textValue.
     */
    public final String getViewIdentifier(View view) {
        if (view == null) {
            return null;
        }
        String resolved = idResolver.getTag(view);
        if (resolved != null) {
            return resolved;
        }
        Object tag = view.getTag();
        return tag instanceof String ? (String) tag : null;
    }

    @Override
    public String toString() {
        return TAG;
    }

    /**
     * Collects a dialog's title and message in one traversal. A TextView whose class simple name
     * is DialogTitle supplies the title, and other non-empty texts are keyed by their on-screen Y.
     * If no title was set, the topmost text becomes it, and the message is the single text left,
     * if exactly one remains. Example: "Delete?" at y=100 and "Cannot be undone" at y=200 give
     * that title and message; three texts and no DialogTitle give a title and no message.
     */
    public static class DialogVisitor extends ViewTraversal.BaseViewTraversal {

        public CharSequence dialogTitle;
        /**
         * Ordered by Y so the first entry is the topmost text; when two texts share a Y, only the
         * last one visited is kept.
         */
        public final NavigableMap<Integer, CharSequence> textsByY = new TreeMap<>();
        public boolean sawHiddenView = false;
        public final ScreenInfo screenContext;
        /**
         * On a secure window or screen, the traversal options mask views but not the canvas.
         */
        public final boolean isSecure;

        public DialogVisitor(ScreenInfo screenContext) {
            this.screenContext = screenContext;
            isSecure = screenContext.hasSecureWindow() || screenContext.isSecureScreen();
        }

        @Override
        public ViewTraversal.TraversalOptions getOptions() {
            final ViewTraversal.TraversalOptions.Builder builder = new ViewTraversal.TraversalOptions.Builder();
            if (isSecure) {
                builder.maskViews = true;
                builder.maskCanvas = false;
            }
            return builder.build();
        }

        @Override
        public ContentCaptureConfig getCaptureConfig() {
            return null;
        }

        @Override
        public ViewTraversal.TraversalResult visit(String key, String parentKey, Object view, int depth) {
            return visitView(key, parentKey, (android.view.View) view, depth);
        }

        public ViewTraversal.TraversalResult visitView(String key, String parentKey, View view, int depth) {

            // Buttons are skipped together with their children, so button labels never become the
            // title or message.
            boolean isIgnoreViewKey = view instanceof Button;

            final ViewInfo viewInfo = screenContext.getClassFlags(
                MaskingRulesManager.createViewData(
                    view, key, MaskingRulesManager.TAG_VIEW_FLAGS, true, false)
                , view.getClass());

            // Only the hidden flag marks sawHiddenView, not being off-screen or a Button; that
            // flag later yields the placeholder title.
            if (viewInfo.isHidden() || !ViewUtils.isShownOnScreen(view) || isIgnoreViewKey) {
                LOG.log('d', "DialogViewVisitor: skipping view %s", view);
                if (viewInfo.isHidden()) {
                    sawHiddenView = true;
                }
                return ViewTraversal.TraversalResult.IgnoreChildren;
            }

            if (view instanceof TextView) {
                final TextView tv = (TextView) view;
                final CharSequence text = tv.getText();
                // Matched by class simple name; its text is taken even when empty, and a later
                // DialogTitle overwrites an earlier one.
                if (view.getClass().getSimpleName().equals("DialogTitle")) {
                    dialogTitle = text;
                } else if (!TextUtils.isEmpty(text)) {
                    int[] loc = new int[2];
                    view.getLocationOnScreen(loc);
                    // loc[1] is the Y coordinate on screen.
                    textsByY.put(loc[1], text);
                }
            }

            return ViewTraversal.TraversalResult.Continue;
        }

        public String getMessage() {
            // ensureTitle runs first, so the title's text is already removed from textsByY
            // whichever getter is called first.
            ensureTitle();

            // Zero remaining texts, or several, give no message.
            if (textsByY.size() == 1) {
                CharSequence text = textsByY.firstEntry().getValue();
                return text.toString();
            }
            return null;
        }

        public String getTitle() {
            ensureTitle();

            return TextUtils.isEmpty(dialogTitle) ? null : dialogTitle.toString();
        }

        public final void ensureTitle() {
            // Polls rather than peeks, so the title text is not also counted as the message.
            if (dialogTitle == null && !textsByY.isEmpty()) {
                dialogTitle = textsByY.pollFirstEntry().getValue();
            }

            // An empty title after hidden views were seen becomes the placeholder, so getTitle
            // still reports a title.
            if (TextUtils.isEmpty(dialogTitle) && sawHiddenView) {
                dialogTitle = "*****";
            }
        }

    }

    /**
     * Records each visited view into selector builders. selectors and the optional idSelectors use
     * the id and class_name config with no length limit, while classSelectors takes its config
     * from remote config. hasHiddenView records whether any visited view is partially hidden.
     */
    public static class SelectorVisitor extends ViewTraversal.ViewVisitor {
        public final SelectorBuilder selectors;
        public SelectorBuilder idSelectors;
        public final SelectorBuilder classSelectors;
        public final boolean collectIds;
        public boolean firstVisibleFound = false;
        public final ScreenInfo screenContext;
        public boolean hasHiddenView = false;

        public SelectorVisitor(boolean getIds, ScreenInfo screenContext,
                        ServiceLocator serviceLocator) {
            this.collectIds = getIds;
            this.screenContext = screenContext;
            this.selectors = SelectorBuilder.of(
                new ContentCaptureConfig(
                Integer.MAX_VALUE, Arrays.asList(new String[]{"id", "class_name"})));
            if (getIds) {
                this.idSelectors = SelectorBuilder.of(
                    new ContentCaptureConfig(
                    Integer.MAX_VALUE, Arrays.asList(new String[]{"id", "class_name"})));
            }
            this.classSelectors =
                SelectorBuilder.of(
                    ContentCaptureConfig.fromConfig(
                        (RemoteConfig2) serviceLocator.getService(11)));
        }

        @Override
        public ViewTraversal.TraversalResult visitView(View view, int depth) {
            ViewParent parent = view.getParent();
            // A view with no ViewGroup parent, or one that is its own parent, stops the traversal
            // and is not added to any builder.
            if (parent == null || !(parent instanceof ViewGroup) || view == parent) {
                getLogger().log('d', "SelectorViewVisitor: stopping traversal on view %s", view);
                return ViewTraversal.TraversalResult.Stop;
            }

            boolean visibleToUser = ViewUtils.isContentVisible(view);

            // Only when collecting ids, the first content-visible view restarts selectors and
            // classSelectors there, while idSelectors keeps everything visited before it.
            if (!this.firstVisibleFound && collectIds && visibleToUser) {
                // First visible view: restart the selectors from here.
                this.firstVisibleFound = true;
                selectors.reset();
                classSelectors.reset();
            }

            // Read by createViewInfo to decide whether an excluded view may be marked visible.
            if (screenContext.getViewFlags(view, null, false)
                .isPartiallyHidden()) {
                hasHiddenView = true;
            }

            selectors.add(view);
            classSelectors.add(view);
            if (idSelectors != null) {
                idSelectors.add(view);
            }
            return ViewTraversal.TraversalResult.Continue;
        }

        public String getSelector() {
            // Uses the id builder when ids were collected, otherwise the plain one.
            SelectorBuilder collector = idSelectors == null ? selectors : idSelectors;
            return collector.build();
        }
    }

    /**
     * Text wins over hint; a TextView with neither, or any other kind of view, gives null.
     */
    public final String getTextOrHint(View view) {
        if (view instanceof TextView) {
            final TextView textView = (TextView) view;
            if (!TextUtils.isEmpty(textView.getText())) {
                return textView.getText().toString();
            } else if (!TextUtils.isEmpty(textView.getHint())) {
                return textView.getHint().toString();
            }
        }
        return null;
    }

    /**
     * Touch events collect ids; see createViewInfo.
     */
    public final SessionInfo createTouchInfo(UserActionEvent event) {
        View view = event.getTargetView();
        if (view == null) {
            return null;
        }
        return createViewInfo(view, event, true);
    }

    /**
     * View events skip ids, so there is no selector reset and no touch sensitivity offset.
     */
    public final SessionInfo createViewInfoForView(UserActionEvent event) {
        if (event.getTargetView() == null) {
            return null;
        }
        return createViewInfo(event.getTargetView(), event, false);
    }

    /**
     * The event's payload: the view acted on (class, ids, selectors, state) with the gesture and
     * its points. Text, hint and label go only where they may: not for a masked view, and for a
     * sensitive one in the clear here for the event store to encrypt.
     */
    public static ScrollInteraction toInteraction(SessionInfo info, UserActionEvent event) {
        JSONObject json = new JSONObject();
        JsonUtils.putValue(json, "className", info.viewClass != null ? info.viewClass.getSimpleName() : null);
        JsonUtils.putValue(json, "id", info.identifier);
        JsonUtils.putValue(json, "viewId", info.resourceId);
        JsonUtils.putValue(json, "accLabel", info.contentDescription != null ? info.contentDescription.toString() : null);
        JsonUtils.putValue(json, "selector", info.selector);
        JsonUtils.putValue(json, "classSelector", info.classSelector);
        JsonUtils.putValue(json, "masked", info.masked);
        JsonUtils.putValue(json, "maskReason", info.maskReason);
        JsonUtils.putValue(json, "visible", info.visible);
        JsonUtils.putValue(json, "checked", info.checked);
        JsonUtils.putValue(json, "progress", info.progress);
        JsonUtils.putValue(json, "gesture", event.getActionTypeValue() != null ? event.getActionTypeValue().name() : null);
        // Start and end coordinates are written only when the event has the matching key.
        if (event.getSourceKey() != null) {
            JsonUtils.putValue(json, "x", event.getSourceKey().getRawX());
            JsonUtils.putValue(json, "y", event.getSourceKey().getRawY());
        }
        if (event.getTargetKey() != null) {
            JsonUtils.putValue(json, "endX", event.getTargetKey().getRawX());
            JsonUtils.putValue(json, "endY", event.getTargetKey().getRawY());
        }
        // Text, hint and label are withheld only for a masked view that is not sensitive. Example:
        // masked and sensitive keeps all three; masked and not sensitive sends nulls; an unmasked
        // view always keeps them.
        boolean hidden = info.masked && !info.sensitive;
        return new ScrollInteraction(json,
                hidden || info.text == null ? null : info.text.toString(),
                hidden || info.hint == null ? null : info.hint.toString(),
                hidden ? null : info.viewLabel);
    }

    /**
     * Updates the event's screen reference and context info if the current screen state differs.
     */
    public final void syncScreen(UserActionEvent event) {
        ScreenTracker.ScreenNamesState screenState = screenTracker.getScreenNamesState();
        // Runs at the start of each builder, so visitors and resolveViewInfo read the ScreenInfo
        // for the current screen.
        if (!event.getScreenRef().equals(screenState)) {
            event.setScreenRef(screenState);
            event.setContextInfo(environment.getScreenInfo(screenState));
        }
    }

}

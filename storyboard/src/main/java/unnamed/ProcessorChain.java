/*
 * The constructor links a list of processors into a chain, and process runs an event from the
 * first step through EventProcessor2.runChain; an empty list reports Processed without doing
 * anything. For configurations, the chain gathers the types that each listening step declares and
 * passes each configuration only to the steps it matches.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The event processor chain of a session, built from its services. The order follows what each
 * step reads: a Flutter touch is moved into its surface before the hit test picks the target view;
 * view info describes that view; a clickmap decides the category before the snapshot asks a
 * request for it; the snapshot's drawing time and counts are read by the metrics and stats steps,
 * which come last. The chain is one processor to its callers, and it hands each configuration to
 * the steps that listen to it.
 */
public class ProcessorChain implements ChainedProcessor, ActivityLifecycleListener {
    /** Colour mode of snapshots (32-bit) and their frame quality, unless a session sets others. */
    public static final int DEFAULT_PAINTER_MODE = 1;
    public static final int DEFAULT_FRAME_QUALITY = 80;

    public final List<EventProcessor2> steps;
    public ChainedProcessor next;

    public ProcessorChain(List<EventProcessor2> steps) {
        this.steps = steps;
        // Links each step to its successor and leaves the last step's next as it was. The list is
        // held by reference, so steps added to it later are not linked.
        for (int i = 1; i < steps.size(); i++) {
            steps.get(i - 1).setNext(steps.get(i));
        }
    }

    /** The chain over the session's services (see SessionAgent's service ids). */
    public static ProcessorChain create(ServiceLocator services) {
        final CounterStore counters = (CounterStore) services.getService(33);
        Environment environment = (Environment) services.getService(7);
        // One masking helper is shared by the view-info and snapshot steps, so both apply the same
        // masking state.
        ViewMaskingHelper masker = new ViewMaskingHelper(new ViewTraversal(), environment, new HashMap(),
                (QueueLifecycle) services.getService(31));
        List<EventProcessor2> steps = new ArrayList<>();
        steps.add(new PluginViewProcessor((ActivityContext) services.getService(1),
                (PluginViewRenderer) services.getService(32), (Clock2) services.getService(9), counters));
        // The callback given here increments the discarded, sensitiveWebView counter each time the
        // touch step invokes it.
        steps.add(new TouchEventProcessor(services, (Counter) services.getService(21), new ViewTraversal(),
                (Tracker) services.getService(16), () -> counters.increment("discarded", "sensitiveWebView"),
                new HashSet()));
        // Each step gets its own ViewTraversal. The view-info step's first one is built with true,
        // like Platform's level walk.
        steps.add(new ViewInfoProcessor(services, new ViewTraversal(true), new ViewTraversal(), masker, false, false));
        steps.add(new ClickMapFeature(services, new ViewTraversal()));
        steps.add(new SnapshotProcessor(new Drawing(), new Session(DEFAULT_PAINTER_MODE, DEFAULT_FRAME_QUALITY),
                services, masker, new Clock2.ThreadChecker()));
        steps.add(new PayloadProcessor());
        steps.add(new ProcessMetricsCollector(services, new CpuSampler()));
        steps.add(new StatsDataProcessor(services));
        return new ProcessorChain(steps);
    }

    /** Runs the event through every step; Discard as soon as one drops it. */
    @Override
    public EventProcessor2.ProcessResult process(InputEventType.EventType kind, UserActionEvent event,
                                                 AnimationSegmentTracker context) throws EventException {
        return steps.isEmpty() ? EventProcessor2.ProcessResult.Processed
                : EventProcessor2.runChain(steps.get(0), kind, event, context);
    }

    @Override
    public void setNext(ChainedProcessor next) {
        this.next = next;
    }

    @Override
    public ChainedProcessor getNext() {
        return next;
    }

    @Override
    public Collection getConfigTypes() {
        // LinkedHashSet keeps the order in which types are first seen and drops types that several
        // steps share, so two steps that both declare 0 and 1 yield just [0, 1].
        Set types = new LinkedHashSet();
        for (EventProcessor2 step : steps) {
            if (step instanceof ActivityLifecycleListener) {
                types.addAll(((ActivityLifecycleListener) step).getConfigTypes());
            }
        }
        return types;
    }

    /** Each step that listens to configurations of this one's type gets it. */
    @Override
    public void onConfig(RemoteConfig2 config) {
        for (EventProcessor2 step : steps) {
            if (step instanceof ActivityLifecycleListener) {
                ActivityLifecycleListener listener = (ActivityLifecycleListener) step;
                Collection types = listener.getConfigTypes();
                // A step that declares null types receives every configuration. Otherwise a step
                // gets only configurations whose getType is in its list, so a type-2 merge part
                // reaches only steps that list 2.
                if (types == null || types.contains(config.getType())) {
                    listener.onConfig(config);
                }
            }
        }
    }
}

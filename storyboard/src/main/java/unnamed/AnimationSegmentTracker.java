/*
 * Groups the views of animating elements by their parent view and later checks whether those views
 * are still children of their parents. collectSegments or indexSegments records each view's hash
 * code in a set keyed by its parent. hasMissingSegments then walks each parent's current children
 * through countAnimatingViews. That walk also raises maxAnimationDuration to the longest running
 * animation among the recorded views. The duration only grows until clearState or reset, so a
 * round of checks should start with one of them.
 */
package unnamed;

import android.view.View;
import android.view.ViewGroup;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class AnimationSegmentTracker {
    public static final Logger LOG = LoggerFactory.getLogger(AnimationSegmentTracker.class);
    public Map parentToSegments;
    public long maxAnimationDuration = 0L;

    /**
     * Matches children by hash code only, so two children with equal hash codes both count.
     * Example: segs holds the hashes of A and C, and the children are A (running, 300 ms), B and
     * C. The count reaches 2 at C, the loop stops, and the maximum is 300.
     */
    public final int countAnimatingViews(ViewGroup viewGroup, Set segs) {
        int segmentCount = 0;
        int viewCount = viewGroup.getChildCount();

        for(int i = 0; i < viewCount; ++i) {
            View viewChild = viewGroup.getChildAt(i);
            int viewChildHash = viewChild.hashCode();
            // A child counts as animating only if it has an animation attached that has not ended.
            boolean viewChildAnimating = viewChild.getAnimation() != null && !viewChild.getAnimation().hasEnded();
            if(segs.contains(Integer.valueOf(viewChildHash))) {
                ++segmentCount;
                if(viewChildAnimating) {
                    this.maxAnimationDuration = Math.max(this.maxAnimationDuration, viewChild.getAnimation().getDuration());
                    LOG.log('w', "Fragment View: " + viewChild + ", has an active animation with duration: " + this.maxAnimationDuration);
                }
            }

            // Stops once every recorded hash has been matched, so later children are not
            // inspected.
            if(segmentCount == segs.size()) {
                break;
            }
        }

        return segmentCount;
    }

    /**
     * Unlike clearState, this drops the map itself, so the next indexSegments allocates a fresh
     * one.
     */
    public void reset() {
        this.clearState();
        this.parentToSegments = null;
    }

    /**
     * Adds to the map, so the segments of every animating element indexed since the last reset
     * are checked.
     */
    public final void indexSegments(Collection segments) {
        // The map is created lazily, because reset leaves it null.
        if (this.parentToSegments == null) {
            this.parentToSegments = new HashMap();
        }
        Iterator segmentIt = segments.iterator();

        while(segmentIt.hasNext()) {
            View segment = (View)segmentIt.next();
            View segParent = ViewUtils.getParentView(segment);
            // Skips views with no parent. It also skips views whose id equals their parent's id
            // when both ids are defined.
            if(segParent != null && (segParent.getId() == View.NO_ID || segment.getId() == View.NO_ID || segParent.getId() != segment.getId())) {
                Set siblings = (Set)this.parentToSegments.get(segParent);
                if(siblings == null) {
                    siblings = new HashSet();
                    this.parentToSegments.put(segParent, siblings);
                }

                // Because the set holds hash codes, indexing the same view twice adds it only
                // once.
                siblings.add(Integer.valueOf(segment.hashCode()));
            }
        }

    }

    /**
     * Keeps the map instance and only empties it, so indexing can continue without reallocating.
     */
    public void clearState() {
        this.maxAnimationDuration = 0L;
        if(!CollectionUtils.isEmpty(this.parentToSegments)) {
            this.parentToSegments.clear();
        }

    }

    public void collectSegments(Collection elements) {
        Iterator elementIt = elements.iterator();

        while(elementIt.hasNext()) {
            ViewElement fragment = (ViewElement)elementIt.next();
            // Only elements that report an animation contribute views, and elements with no views
            // are skipped.
            if(fragment.isAnimating()) {
                Collection segments = fragment.getViews();
                if(!CollectionUtils.isEmpty(segments)) {
                    this.indexSegments(segments);
                }
            }
        }

    }

    public long getMaxAnimationDuration() {
        return this.maxAnimationDuration;
    }

    /**
     * Returns false when nothing has been indexed. Otherwise it returns true at the first parent
     * with fewer matching children than recorded hashes, and the remaining parents are not
     * scanned. If every view is present, it returns true only when some recorded view had an
     * active animation with a positive duration.
     */
    public boolean hasMissingSegments() {
        if(CollectionUtils.isEmpty(this.parentToSegments)) {
            return false;
        } else {
            Iterator parentIt = this.parentToSegments.keySet().iterator();

            while(parentIt.hasNext()) {
                ViewGroup parent = (ViewGroup)parentIt.next();
                Set allSegments = (Set)this.parentToSegments.get(parent);
                // An empty set under a parent is only logged and does not count as missing.
                if(CollectionUtils.isEmpty(allSegments)) {
                    LOG.log('e', "Error existing parent Key contains Empty Set of Segments!");
                } else {
                    int foundSegments = this.countAnimatingViews(parent, allSegments);
                    if(foundSegments != allSegments.size()) {
                        LOG.log('e', "Missing segments on parent: %s segments found: %s, expected Segments: %s", new Object[]{parent, Integer.valueOf(foundSegments), Integer.valueOf(allSegments.size())});
                        return true;
                    }
                }
            }

            return this.maxAnimationDuration > 0L;
        }
    }
}

package unnamed;

import java.util.Collection;

import kotlin.jvm.internal.markers.KMappedMarker;
import kotlin.text.MatchGroup;

/**
 * A collection that provides indexed access to match groups.
 */
public interface MatchGroupCollection extends Collection<MatchGroup>, KMappedMarker {
    /**
     * Returns a group with the specified index from the collection.
     */
    public MatchGroup get(int index);
}

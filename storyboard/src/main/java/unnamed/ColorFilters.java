/*
 * Builds a BlendModeColorFilter that tints with the given color int using the given BlendMode.
 */
package unnamed;

import android.graphics.BlendMode;
import android.graphics.BlendModeColorFilter;

public abstract class ColorFilters
{
    public static BlendModeColorFilter createBlendFilter(int color, BlendMode mode)
    {
        return new BlendModeColorFilter(color, mode);
    }
}

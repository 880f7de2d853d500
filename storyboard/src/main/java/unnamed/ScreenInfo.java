package unnamed;

import java.util.HashMap;
import java.util.Map;

/**
 * Masking rules of a screen. A masking mode is a level from 0 (nothing masked) to 5 (everything
 * masked); configurations name it.
 */
public class ScreenInfo {
    /** Mode names by level. */
    public static final Map<Integer, String> TYPE_NAMES = new HashMap<>();
    /** Mode levels by name. */
    public static final Map<String, Integer> MASKING_MODES = new HashMap<>();
    /** How a masked region is drawn: filled (0, the default) or blurred (1). */
    public static final Map<String, Integer> MASK_STRATEGIES = new HashMap<>();

    static {
        String[] names = {"none", "sensitive", "input", "text", "media", "all"};
        for (int level = 0; level < names.length; level++) {
            TYPE_NAMES.put(level, names[level]);
            MASKING_MODES.put(names[level], level);
        }
        MASK_STRATEGIES.put("fill", 0);
        MASK_STRATEGIES.put("blur", 1);
    }
}

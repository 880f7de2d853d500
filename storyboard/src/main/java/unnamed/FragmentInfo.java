/*
 * Holds one fragment's name, fixed at construction; nothing is checked, so null is accepted.
 */
package unnamed;

/**
 * A fragment shown in the current activity.
 */
public class FragmentInfo {
    public final String name;

    public FragmentInfo(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}

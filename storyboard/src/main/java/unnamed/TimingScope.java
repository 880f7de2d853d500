package unnamed;

/**
 * The scope a TimingFunction computes its delay in; it declares no members of its own.
 */
public interface TimingScope {
}

package unnamed;

/**
 * A start or end state that TimingFunction is given; it declares no members of its own.
 */
public interface TimingState {
}

package unnamed;

/**
 * The player that a PlayerHost holds.
 */
public interface Player {
}

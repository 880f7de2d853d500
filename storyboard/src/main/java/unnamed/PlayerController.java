package unnamed;

/**
 * The controls of a PlayerHost's player, when it has them.
 */
public interface PlayerController {
}

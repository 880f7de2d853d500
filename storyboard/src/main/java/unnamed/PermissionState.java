/*
 * A volatile flag, readable from any thread, recording whether the network-state permission was
 * found.
 */
package unnamed;

/**
 * Permissions found when the agent started.
 */
public final class PermissionState {
    /** Whether the app may read the network state (ACCESS_NETWORK_STATE). */
    public static volatile boolean hasNetworkPermission;

    private PermissionState() {
    }
}

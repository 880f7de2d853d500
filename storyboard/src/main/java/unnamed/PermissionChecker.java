/*
 * A single abstract method, so a lambda can implement it.
 */
package unnamed;

/**
 * Tells whether the app holds a permission.
 */
public interface PermissionChecker {
    boolean hasPermission(String permission);
}

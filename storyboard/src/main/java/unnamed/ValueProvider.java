/*
 * Supplies a ProvidedValue on demand through its single get method.
 */
package unnamed;

public interface ValueProvider {
    public ProvidedValue get();
}

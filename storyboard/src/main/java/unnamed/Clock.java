/*
 * Redeclares ResourceProvider's now and nowNanos readings, marking each one Timed.
 */
package unnamed;

public interface Clock extends ResourceProvider {

    @Override
    @Timed
    long now();

    @Override
    @Timed
    long nowNanos();

}

/*
 * Holds two running long sums, count and total, each raised independently by a delta.
 */
package unnamed;

public class CounterPair {

    public long count;
    public long total;

    public void addCount(long delta) {
        this.count += delta;
    }

    public void addTotal(long delta) {
        this.total += delta;
    }
}

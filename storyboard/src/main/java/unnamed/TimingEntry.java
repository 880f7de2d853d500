/*
 * Pairs two immutable millisecond spans for a page: its render span and its dwell span.
 */
package unnamed;

/**
 * The timing of a page: how long it took to render and how long it was shown.
 */
public class TimingEntry {
    public final Span render;
    public final Span dwell;

    public TimingEntry(Span render, Span dwell) {
        this.render = render;
        this.dwell = dwell;
    }

    public Span getRender() {
        return render;
    }

    public Span getDwell() {
        return dwell;
    }

    /** A time span in milliseconds. */
    public static class Span {
        public final long start;
        public final long end;

        public Span(long start, long end) {
            this.start = start;
            this.end = end;
        }

        /**
         * Plain end minus start with no check: a span from 1000 to 1250 gives 250, and an end
         * before the start gives a negative duration.
         */
        public long getDuration() {
            return end - start;
        }
    }
}

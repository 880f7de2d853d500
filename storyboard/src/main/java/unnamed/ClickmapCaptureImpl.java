/*
 * Holds one clickmap capture: its snapshot, clickable elements, screen id and name, location, and
 * start and end times, all final. The nested Builder collects values through chained setters, and
 * build copies them into a new instance; fields never set stay null or zero. The clickables list
 * is stored by reference, so later changes to that list show through in the capture.
 */
package unnamed;

import java.util.List;

/**
 * The value class behind ClickmapCapture.
 */
public final class ClickmapCaptureImpl extends ClickmapCapture {
    public final Snapshot snapshot;
    public final List clickables;
    /**
     * Boxed, so a capture can carry no screen id at all (null) rather than a default number.
     */
    public final Integer screenId;
    public final String screenName;
    public final Location location;
    public final long startTime;
    /**
     * Both times are stored exactly as set on the builder, and are 0 when never set.
     */
    public final long endTime;

    /**
     * Reads the builder's fields at construction, so changing a field on the builder afterwards,
     * or reusing the builder, does not alter captures already built.
     */
    public ClickmapCaptureImpl(Builder b) {
        this.snapshot = b.snapshot;
        this.clickables = b.clickables;
        this.screenId = b.screenId;
        this.screenName = b.screenName;
        this.location = b.location;
        this.startTime = b.startTime;
        this.endTime = b.endTime;
    }

    @Override
    public Snapshot getSnapshot() {
        return snapshot;
    }

    @Override
    public List getClickables() {
        return clickables;
    }

    @Override
    public Integer getScreenId() {
        return screenId;
    }

    @Override
    public String getScreenName() {
        return screenName;
    }

    @Override
    public Location getLocation() {
        return location;
    }

    @Override
    public long getStartTime() {
        return startTime;
    }

    @Override
    public long getEndTime() {
        return endTime;
    }

    /**
     * Setters return ClickmapCapture.Builder so calls chain against the abstract type; nothing is
     * validated, and a setter called twice keeps the last value.
     */
    public static final class Builder extends ClickmapCapture.Builder {
        public Snapshot snapshot;
        public List clickables;
        public Integer screenId;
        public String screenName;
        public Location location;
        public long startTime;
        public long endTime;

        @Override
        public ClickmapCapture.Builder setSnapshot(Snapshot value) {
            snapshot = value;
            return this;
        }

        @Override
        public ClickmapCapture.Builder setClickables(List value) {
            clickables = value;
            return this;
        }

        @Override
        public ClickmapCapture.Builder setScreenId(Integer value) {
            screenId = value;
            return this;
        }

        @Override
        public ClickmapCapture.Builder setScreenName(String value) {
            screenName = value;
            return this;
        }

        @Override
        public ClickmapCapture.Builder setLocation(Location value) {
            location = value;
            return this;
        }

        @Override
        public ClickmapCapture.Builder setStartTime(long value) {
            startTime = value;
            return this;
        }

        @Override
        public ClickmapCapture.Builder setEndTime(long value) {
            endTime = value;
            return this;
        }

        @Override
        public ClickmapCapture build() {
            // Each call creates a new capture from the builder's values at that moment, so one
            // builder can produce several captures.
            return new ClickmapCaptureImpl(this);
        }
    }
}

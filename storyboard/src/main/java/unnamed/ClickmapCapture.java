package unnamed;

import java.util.List;

public abstract class ClickmapCapture {

  public abstract Snapshot getSnapshot();

  public abstract List getClickables();

  public abstract Integer getScreenId();

  public abstract String getScreenName();

  public abstract Location getLocation();

  public abstract long getStartTime();

  public abstract long getEndTime();

  public static Builder builder() {
    // The only concrete builder comes from ClickmapCaptureImpl.
    return new ClickmapCaptureImpl.Builder();
  }

  public abstract static class Builder {
    public abstract Builder setSnapshot(Snapshot value);

    public abstract Builder setClickables(List value);

    public abstract Builder setScreenId(Integer value);

    /**
     * Convenience setter that boxes the primitive int and delegates to setScreenId.
     */
    public Builder setScreenIdValue(int value) {
        return setScreenId(value);
    }

    public abstract Builder setScreenName(String value);

    /**
     * Plain delegate to setScreenName.
     */
    public Builder setScreenNameValue(String value) {
        return setScreenName(value);
    }

    public abstract Builder setLocation(Location value);

    public abstract Builder setStartTime(long value);

    public abstract Builder setEndTime(long value);

    public abstract ClickmapCapture build();
  }
}

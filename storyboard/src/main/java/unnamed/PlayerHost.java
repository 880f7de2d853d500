package unnamed;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public interface PlayerHost {

  boolean isReady();

  @NonNull
  Player getPlayer();

  /**
   * Unlike getPlayer(), this may return null, so callers must check.
   */
  @Nullable
  PlayerController getController();
}

/*
 * Hands out a new ICU ULocale.Builder on each call; nothing is shared between callers.
 */
package unnamed;

import android.icu.util.ULocale;

import androidx.annotation.NonNull;

public abstract class LocaleBuilderFactory {
  @NonNull
  public static ULocale.Builder newBuilder() {
    return new ULocale.Builder();
  }
}

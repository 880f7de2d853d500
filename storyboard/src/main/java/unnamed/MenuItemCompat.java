/*
 * Applies menu item shortcuts, icon tint, content description and tooltip text. A SupportMenuItem
 * gets the call directly; any other item goes through MenuItemApi26 to the platform MenuItem
 * method on API 26 and above. On older platforms a plain MenuItem keeps its old value, and nothing
 * reports that. setActionProvider works differently: it only logs a warning for a plain item and
 * returns that item unchanged.
 */
package unnamed;

import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.os.Build;
import android.util.Log;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

public abstract class MenuItemCompat {

    /**
     * For a SupportMenuItem, this returns whatever setSupportActionProvider returns. For other
     * items the provider is never attached.
     */
    @Nullable
    public static MenuItem setActionProvider(@NonNull MenuItem item,
                                             @Nullable ActionProviderCompat provider) {
        if (item instanceof SupportMenuItem) {
            return ((SupportMenuItem) item).setSupportActionProvider(provider);
        }
        Log.w("MenuItemCompat", "setActionProvider: item does not implement SupportMenuItem; ignoring");
        return item;
    }

    @RequiresApi(26)
    public abstract static class MenuItemApi26 {
        public static MenuItem setAlphabeticShortcut(@NonNull MenuItem item, char alphaChar, int alphaModifiers) {
            return item.setAlphabeticShortcut(alphaChar, alphaModifiers);
        }

        @SuppressWarnings("SameReturnValue")
        public static int getAlphabeticModifiers(final MenuItem item) {
            return item.getAlphabeticModifiers();
        }

        public static MenuItem setNumericShortcut(@NonNull MenuItem item, char numericChar, int numericModifiers) {
            return item.setNumericShortcut(numericChar, numericModifiers);
        }

        @SuppressWarnings("SameReturnValue")
        public static int getNumericModifiers(final MenuItem item) {
            return item.getNumericModifiers();
        }

        /**
         * The numeric character comes before the alphabetic one, and the two modifier masks follow
         * the same order.
         */
        public static MenuItem setShortcut(@NonNull MenuItem item, char numericChar,
                                           char alphaChar, int numericModifiers, int alphaModifiers) {
            return item.setShortcut(numericChar, alphaChar, numericModifiers, alphaModifiers);
        }

        @NonNull
        public static MenuItem setIconTintList(
                @NonNull MenuItem item, @Nullable ColorStateList iconTintList) {
            return item.setIconTintList(iconTintList);
        }

        @Nullable
        public static ColorStateList getIconTintList(@NonNull MenuItem item) {
            return item.getIconTintList();
        }

        @NonNull
        public static MenuItem setIconTintMode(@NonNull MenuItem item, PorterDuff.Mode iconTintMode) {
            return item.setIconTintMode(iconTintMode);
        }

        @Nullable
        public static PorterDuff.Mode getIconTintMode(@NonNull MenuItem item) {
            return item.getIconTintMode();
        }

        @Nullable
        public static MenuItem setContentDescription(@NonNull MenuItem item,
                                                     @Nullable CharSequence contentDescription) {
            return item.setContentDescription(contentDescription);
        }

        @Nullable
        public static CharSequence getContentDescription(@NonNull MenuItem item) {
            return item.getContentDescription();
        }

        @Nullable
        public static MenuItem setTooltipText(@NonNull MenuItem item,
                                              @Nullable CharSequence tooltipText) {
            return item.setTooltipText(tooltipText);
        }

        @Nullable
        public static CharSequence getTooltipText(@NonNull MenuItem item) {
            return item.getTooltipText();
        }
    }

    /**
     * The SupportMenuItem check comes first, so such an item is handled the same on every API
     * level. The returned MenuItem is dropped.
     */
    public static void setAlphabeticShortcut(@NonNull MenuItem item, char alphaChar, int alphaModifiers) {
        if (item instanceof SupportMenuItem) {
            ((SupportMenuItem) item).setAlphabeticShortcut(alphaChar, alphaModifiers);
        } else if (Build.VERSION.SDK_INT >= 26) {
            MenuItemApi26.setAlphabeticShortcut(item, alphaChar, alphaModifiers);
        }
    }

    /**
     * Same dispatch as setAlphabeticShortcut, but for the numeric shortcut character and its
     * modifiers.
     */
    public static void setNumericShortcut(@NonNull MenuItem item, char numericChar, int numericModifiers) {
        if (item instanceof SupportMenuItem) {
            ((SupportMenuItem) item).setNumericShortcut(numericChar, numericModifiers);
        } else if (Build.VERSION.SDK_INT >= 26) {
            MenuItemApi26.setNumericShortcut(item, numericChar, numericModifiers);
        }
    }

    /**
     * A null tint is passed on as it is on both paths, so the item's tint list is set to null, not
     * skipped.
     */
    public static void setIconTintList(@NonNull MenuItem item, @Nullable ColorStateList tint) {
        if (item instanceof SupportMenuItem) {
            ((SupportMenuItem) item).setIconTintList(tint);
        } else if (Build.VERSION.SDK_INT >= 26) {
            MenuItemApi26.setIconTintList(item, tint);
        }
    }

    /**
     * A null mode is passed on unchanged, the same as the tint list.
     */
    public static void setIconTintMode(@NonNull MenuItem item, @Nullable PorterDuff.Mode tintMode) {
        if (item instanceof SupportMenuItem) {
            ((SupportMenuItem) item).setIconTintMode(tintMode);
        } else if (Build.VERSION.SDK_INT >= 26) {
            MenuItemApi26.setIconTintMode(item, tintMode);
        }
    }

    /**
     * Below API 26, a plain MenuItem keeps its old description.
     */
    public static void setContentDescription(
            @NonNull MenuItem item,
            @Nullable CharSequence contentDescription) {
        if (item instanceof SupportMenuItem) {
            ((SupportMenuItem) item).setContentDescription(contentDescription);
        } else if (Build.VERSION.SDK_INT >= 26) {
            MenuItemApi26.setContentDescription(item, contentDescription);
        }
    }

    /**
     * Follows the same support-first, API 26 dispatch as the other setters.
     */
    public static void setTooltipText(
            @NonNull MenuItem item, @Nullable CharSequence tooltipText) {
        if (item instanceof SupportMenuItem) {
            ((SupportMenuItem) item).setTooltipText(tooltipText);
        } else if (Build.VERSION.SDK_INT >= 26) {
            MenuItemApi26.setTooltipText(item, tooltipText);
        }
    }
}

/*
 * Stateless static helpers that the view-reading code shares: they test whether a view is visible,
 * on screen, interactive, scrollable or a password field, compute its screen rects, resolve id
 * names and labels, search a subtree and hash texts with SHA-256.
 */
package unnamed;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Collection;
import java.util.function.Predicate;

/**
 * Static helpers over views: visibility, bounds, names and texts.
 */
public final class ViewUtils {

    private ViewUtils() {
    }

    /** The text, or null for null. */
    public static String toStringOrNull(CharSequence text) {
        return text == null ? null : text.toString();
    }

    /** A short description of a view for logs: class, id name and hash. */
    public static String describe(View view) {
        if (view == null) {
            return "null";
        }
        String id = getViewId(view);
        // For example a Button whose id entry is login_button gives "Button#login_button@"
        // followed by the hex hash; without an id the "#" part is left out.
        return view.getClass().getSimpleName() + (id != null ? "#" + id : "") + "@" + Integer.toHexString(view.hashCode());
    }

    /** Whether the view itself is VISIBLE and not fully transparent (its parents are not checked). */
    public static boolean isVisible(View view) {
        // Alpha 0 counts as hidden; a VISIBLE view inside a GONE parent still passes, unlike
        // isShownOnScreen.
        return view != null && view.getVisibility() == View.VISIBLE && view.getAlpha() > 0f;
    }

    /** Whether the view and all its ancestors are visible and it has a visible area on screen. */
    public static boolean isShownOnScreen(View view) {
        // isShown walks the ancestors; getGlobalVisibleRect is false when the view is clipped away
        // entirely or lies off screen, and the scratch Rect is discarded.
        return view != null && view.isShown() && view.getGlobalVisibleRect(new Rect());
    }

    /** Whether the view is shown on screen with content: a text, a hint or an image. */
    public static boolean isContentVisible(View view) {
        if (!isShownOnScreen(view)) {
            return false;
        }
        // TextView is tested first, so an EditText with only a hint counts; a ViewGroup or any
        // view without an image drawable gives false.
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            return !TextUtils.isEmpty(textView.getText()) || !TextUtils.isEmpty(textView.getHint());
        }
        return view instanceof ImageView && ((ImageView) view).getDrawable() != null;
    }

    /** The view's rect in screen coordinates. */
    public static Rect getBounds(View view) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        // Parents' clipping is ignored: a view at (10, 20) sized 100 by 50 gives Rect(10, 20, 110,
        // 70), and its centre is (60, 45), even when partly off screen.
        return new Rect(location[0], location[1], location[0] + view.getWidth(), location[1] + view.getHeight());
    }

    /** The part of the view visible on screen; empty when none is. */
    public static Rect getVisibleBounds(View view) {
        Rect rect = new Rect();
        if (!view.getGlobalVisibleRect(rect)) {
            // Emptied on false so a caller never reads a partly filled rect as a visible area.
            rect.setEmpty();
        }
        return rect;
    }

    /** The centre of the view's screen rect. */
    public static Point getCenterPoint(View view) {
        Rect bounds = getBounds(view);
        return new Point(bounds.centerX(), bounds.centerY());
    }

    /** The parent when it is a view, else null. */
    public static View getParentView(View view) {
        ViewParent parent = view == null ? null : view.getParent();
        // A root view's parent is the window's ViewParent, not a View, so roots give null.
        return parent instanceof View ? (View) parent : null;
    }

    /** The window's decor view, or null. */
    public static View getRootView(Window window) {
        // peekDecorView does not create the decor, so this is null for a window whose content is
        // not set yet.
        return window == null ? null : window.peekDecorView();
    }

    /**
     * The first view, depth first from root down to maxDepth levels, that matches; null when none.
     */
    public static View findView(View root, int maxDepth, Predicate<View> filter) {
        // maxDepth counts levels below root: 0 tests root alone, 1 adds its direct children; a
        // negative depth tests nothing.
        if (root == null || maxDepth < 0) {
            return null;
        }
        if (filter.test(root)) {
            return root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            // Children are searched in index order and depth first, so a match deep in an early
            // child wins over a shallower one in a later child.
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findView(group.getChildAt(i), maxDepth - 1, filter);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Whether view is one of the views. */
    public static boolean containsView(View view, Collection views) {
        return views != null && views.contains(view);
    }

    /** The view's id (View.NO_ID when it has none). */
    public static int getViewIdentifier(View view) {
        return view.getId();
    }

    /** The entry name of the view's id resource ("login_button"), or null. */
    public static String getViewId(View view) {
        if (view.getId() == View.NO_ID) {
            return null;
        }
        try {
            return view.getResources().getResourceEntryName(view.getId());
        } catch (Exception e) {
            return null;
        }
    }

    /** The full name of the view's id resource ("com.app:id/login_button"), or null. */
    public static String getResourceName(View view) {
        if (view.getId() == View.NO_ID) {
            return null;
        }
        try {
            return view.getResources().getResourceName(view.getId());
        } catch (Exception e) {
            return null;
        }
    }

    /** The id of the resource named name ("login_button" or "com.app:id/login_button"); -1 if none. */
    public static int getIdentifier(Context context, String name) {
        if (context == null || TextUtils.isEmpty(name)) {
            return -1;
        }
        // getIdentifier gives 0 when nothing matches, turned into -1 so callers test one value; a
        // full "package:id/name" overrides the type and package passed here.
        int id = context.getResources().getIdentifier(name, "id", context.getPackageName());
        return id == 0 ? -1 : id;
    }

    /** An id that stays the same for this view instance: its id name, else class and hash. */
    public static String stableId(View view) {
        String id = getViewId(view);
        // identityHashCode ignores an overridden hashCode, so the fallback stays fixed for the
        // instance's life but differs between instances of the same class.
        return id != null ? id : view.getClass().getSimpleName() + "@" + Integer.toHexString(System.identityHashCode(view));
    }

    /** The text of a TextView, or null. */
    public static String getViewText(View view) {
        return view instanceof TextView ? toStringOrNull(((TextView) view).getText()) : null;
    }

    /** A label for the view: its content description, else its text. */
    public static String getViewLabel(View view) {
        CharSequence description = view.getContentDescription();
        // An empty description counts as none; a view that is not a TextView and has no
        // description gives null.
        return !TextUtils.isEmpty(description) ? description.toString() : getViewText(view);
    }

    /** Whether the view reacts to clicks. */
    public static boolean isClickable(View view) {
        return view.isClickable() || view.hasOnClickListeners();
    }

    /** Whether the view takes input or reacts to a touch. */
    public static boolean isInteractive(View view) {
        // Text fields and checkable buttons count even with no click or long-click listener.
        return isClickable(view) || view.isLongClickable() || view instanceof EditText || view instanceof CompoundButton;
    }

    /** A group that acts as one control: it reacts to clicks itself. */
    public static boolean isFunctionalGroup(ViewGroup group) {
        return isClickable(group) || group.isLongClickable();
    }

    /** A group with exactly one child. */
    public static boolean isUniqueContainer(View view) {
        return view instanceof ViewGroup && ((ViewGroup) view).getChildCount() == 1;
    }

    /** Whether the group scrolls its content. */
    public static boolean isScrollable(ViewGroup group) {
        // The known scroll containers count by type even when their content fits; any other group
        // counts only while it can scroll now in some direction (1 is down or right, -1 up or
        // left).
        return group instanceof ScrollView || group instanceof HorizontalScrollView || group instanceof AbsListView
                || group.canScrollVertically(1) || group.canScrollVertically(-1)
                || group.canScrollHorizontally(1) || group.canScrollHorizontally(-1);
    }

    /** A group that hosts content drawn by another UI toolkit (Flutter, Compose, React Native). */
    public static boolean isGeneralPlugin(ViewGroup group) {
        String name = group.getClass().getName();
        // Matched by class name prefix, so none of these toolkits has to be on the class path; a
        // subclass declared in another package does not match.
        return name.startsWith("io.flutter.") || name.startsWith("androidx.compose.") || name.startsWith("com.facebook.react.");
    }

    /** Whether a search for a text may look into the view: it is visible and not an input field. */
    public static boolean isTextualSearchable(View view) {
        // Input fields are left out, so text the user typed is not searched.
        return isVisible(view) && !(view instanceof EditText);
    }

    /** Whether the view is a password field. */
    public static boolean isSensitive(View view) {
        if (!(view instanceof TextView)) {
            return false;
        }
        int inputType = ((TextView) view).getInputType();
        int variation = inputType & InputType.TYPE_MASK_VARIATION;
        // The number password variation has the value of the text URI variation.
        if ((inputType & InputType.TYPE_MASK_CLASS) == InputType.TYPE_CLASS_NUMBER) {
            return variation == InputType.TYPE_NUMBER_VARIATION_PASSWORD;
        }
        return variation == InputType.TYPE_TEXT_VARIATION_PASSWORD || variation == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                || variation == InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD;
    }

    /** The name of an input type's class and variation ("text", "textPassword", "number" ...). */
    public static String inputTypeName(int inputType) {
        // Flag bits are masked away: TYPE_CLASS_TEXT with the password variation and
        // FLAG_NO_SUGGESTIONS gives "textPassword".
        int cls = inputType & InputType.TYPE_MASK_CLASS;
        int variation = inputType & InputType.TYPE_MASK_VARIATION;
        switch (cls) {
            case InputType.TYPE_NULL:
                return "none";
            case InputType.TYPE_CLASS_NUMBER:
                return variation == InputType.TYPE_NUMBER_VARIATION_PASSWORD ? "numberPassword" : "number";
            case InputType.TYPE_CLASS_PHONE:
                return "phone";
            case InputType.TYPE_CLASS_DATETIME:
                return "datetime";
            // The default branch covers TYPE_CLASS_TEXT and any class not listed above, both read
            // as text.
            default:
                switch (variation) {
                    case InputType.TYPE_TEXT_VARIATION_PASSWORD:
                        return "textPassword";
                    case InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD:
                        return "textVisiblePassword";
                    case InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD:
                        return "textWebPassword";
                    case InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS:
                        return "textEmailAddress";
                    case InputType.TYPE_TEXT_VARIATION_URI:
                        return "textUri";
                    default:
                        return "text";
                }
        }
    }

    /** Whether the view is a ViewPager (AndroidX or support library). */
    public static boolean isViewPager(View view) {
        // Walking the superclasses accepts subclasses of a ViewPager; the suffix match covers both
        // library packages without linking to either.
        for (Class c = view.getClass(); c != null; c = c.getSuperclass()) {
            if (c.getName().endsWith(".ViewPager")) {
                return true;
            }
        }
        return false;
    }

    /** Whether a ViewPager is not scrolling (its scroll state is idle); true when that can't be read. */
    public static boolean isViewPagerIdle(View view) {
        for (Class c = view.getClass(); c != null; c = c.getSuperclass()) {
            try {
                // The private field is read by reflection, so this relies on the pager keeping
                // that field name; 0 is its idle state.
                Field state = c.getDeclaredField("mScrollState");
                state.setAccessible(true);
                return state.getInt(view) == 0;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (Exception e) {
                return true;
            }
        }
        // Reached when no class in the chain declares the field, including any view that is not a
        // pager.
        return true;
    }

    /**
     * A SHA-256 digest of a text, so that texts can be matched without keeping them. Equal texts
     * give equal arrays (compare them with Arrays.equals).
     */
    public static byte[] hashKey(char[] text) {
        try {
            // The chars are encoded straight from the array, so no String copy of the text is made
            // and the caller can clear its array afterwards.
            ByteBuffer bytes = StandardCharsets.UTF_8.encode(CharBuffer.wrap(text));
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(bytes);
            return digest.digest();
        } catch (Exception e) {
            // Every Java platform is required to provide SHA-256.
            throw new IllegalStateException("SHA-256 is not available", e);
        }
    }
}

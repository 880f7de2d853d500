/*
 * Sets out the contract for masking rules: for a screen state it gives merged ScreenInfo and a
 * level, it decides which view governs a touched view's masking, and it records hide or unmask
 * requests made per view at run time. The governing view comes back in a WeakReference, so the
 * result does not keep that view alive.
 */
package unnamed;

import android.util.Pair;
import android.view.View;

import java.lang.ref.WeakReference;

/**
 * The masking rules of the app (service 7): the rules that apply to a screen state, the options of
 * a touched view, and the views hidden or unmasked at run time.
 */
public interface Environment {
    /** The merged rules of the screen, its activity and its fragments. */
    ScreenInfo getScreenInfo(ScreenTracker.ScreenNamesState screenState);

    int getScreenLevel(ScreenTracker.ScreenNamesState screenState);

    /**
     * The view that decides how the given view is masked (the view itself, or a masked ancestor)
     * and its options.
     */
    Pair<WeakReference<View>, ViewInfo> resolveViewInfo(View view, ScreenInfo screenInfo, String selector);

    /** Shows the view unmasked from now on; null flags mean plain unmasking. */
    void unMaskView(View view, ViewInfo flags);

    /** Masks the view from now on with the given options. */
    void hideView(View view, ViewInfo flags);

    /** Whether a masked view's rect is only its part visible on screen. */
    boolean isVisibleBoundsFallback();
}

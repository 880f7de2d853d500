// Stand-in for androidx.constraintlayout.core.widgets.ConstraintWidget (AndroidX ConstraintLayout,
// not reachable here): a widget of the constraint solver, with its anchors and resolved edges.
package unnamed;

/** A widget: size behaviour per axis, four edge anchors and a baseline, and its resolved frame. */
public class LayoutWidget {
    /** How a widget's size is chosen on one axis (ConstraintWidget.DimensionBehaviour). */
    public enum SizeMode {
        FIXED,
        WRAP_CONTENT,
        MATCH_CONSTRAINT,
        MATCH_PARENT
    }

    /** One edge of the widget: its margin and, once created, its solver variable. */
    public static class Anchor {
        public int margin;
        public EquationSystem.Variable variable;
    }

    /** Index 0 is horizontal, 1 vertical. */
    public SizeMode[] sizeModes = {SizeMode.FIXED, SizeMode.FIXED};
    public final Anchor leftAnchor = new Anchor();
    public final Anchor rightAnchor = new Anchor();
    public final Anchor topAnchor = new Anchor();
    public final Anchor bottomAnchor = new Anchor();
    public final Anchor baselineAnchor = new Anchor();
    public int horizontalState;
    public int verticalState;
    public int baselineDistance;
    public int visibility;
    public int x;
    public int y;
    public int width;
    public int height;

    public int getVisibility() {
        return visibility;
    }

    /**
     * Width and height come back as stored even when the widget is gone, unlike ConstraintWidget,
     * whose getters give 0 for a GONE widget.
     */
    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /** Places the widget between left and right. */
    public void setHorizontalEdges(int left, int right) {
        x = left;
        // No minimum width is applied, unlike ConstraintWidget.setHorizontalDimension; right below
        // left leaves a negative width.
        width = right - left;
    }

    /** Places the widget between top and bottom. */
    public void setVerticalEdges(int top, int bottom) {
        y = top;
        height = bottom - top;
    }
}

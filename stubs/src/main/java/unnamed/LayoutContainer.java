// Stand-in for androidx.constraintlayout.core.widgets.ConstraintWidgetContainer (AndroidX
// ConstraintLayout, not reachable here): the root widget that holds the others.
package unnamed;

/** The container widget; its size modes and size bound its children. */
public class LayoutContainer extends LayoutWidget {
}

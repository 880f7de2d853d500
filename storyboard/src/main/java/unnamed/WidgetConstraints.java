/*
 * Pins a widget to its container's edges on each axis where the widget is MATCH_PARENT and the
 * container is not WRAP_CONTENT. For each such axis it creates solver variables for the two
 * anchors, fixes them at the margins inset from the container's edges, sets the axis state to 2,
 * and stores the edges on the widget.
 */
package unnamed;

/**
 * Pins widgets whose size mode is MATCH_PARENT to the edges of a container that does not wrap its content.
 */
public abstract class WidgetConstraints {

  /**
   * True when every bit of requiredMask is set; for example, flags 0b0110 with mask 0b0100 gives
   * true.
   */
  public static final boolean hasAllFlags(int testFlags, int requiredMask) {
    return (testFlags & requiredMask) == requiredMask;
  }
  public static boolean[] sizeFlags = new boolean[3];

  public static void applyMatchParentConstraints(LayoutContainer container, EquationSystem system, LayoutWidget widget) {
    // An axis that is not pinned below keeps -1.
    widget.horizontalState = -1;
    widget.verticalState = -1;
    // Index 0 is horizontal and 1 is vertical.
    if (container.sizeModes[0] != LayoutWidget.SizeMode.WRAP_CONTENT && widget.sizeModes[0] == LayoutWidget.SizeMode.MATCH_PARENT) {
      int left = widget.leftAnchor.margin;
      // The right edge is measured from the container's width; for example, width 500 with margins
      // 10 and 20 gives edges 10 and 480.
      int right = container.getWidth() - widget.rightAnchor.margin;
      widget.leftAnchor.variable = system.createVariable(widget.leftAnchor);
      widget.rightAnchor.variable = system.createVariable(widget.rightAnchor);
      system.fixValue(widget.leftAnchor.variable, left);
      system.fixValue(widget.rightAnchor.variable, right);
      widget.horizontalState = 2;
      widget.setHorizontalEdges(left, right);
    }
    if (container.sizeModes[1] != LayoutWidget.SizeMode.WRAP_CONTENT && widget.sizeModes[1] == LayoutWidget.SizeMode.MATCH_PARENT) {
      int top = widget.topAnchor.margin;
      int bottom = container.getHeight() - widget.bottomAnchor.margin;
      widget.topAnchor.variable = system.createVariable(widget.topAnchor);
      widget.bottomAnchor.variable = system.createVariable(widget.bottomAnchor);
      system.fixValue(widget.topAnchor.variable, top);
      system.fixValue(widget.bottomAnchor.variable, bottom);
      // 8 is the GONE visibility
      if (widget.baselineDistance > 0 || widget.getVisibility() == 8) {
        widget.baselineAnchor.variable = system.createVariable(widget.baselineAnchor);
        system.fixValue(widget.baselineAnchor.variable, top + widget.baselineDistance);
      }
      widget.verticalState = 2;
      widget.setVerticalEdges(top, bottom);
    }
  }
}

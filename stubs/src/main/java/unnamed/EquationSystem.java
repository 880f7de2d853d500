// Stand-in for androidx.constraintlayout.core.LinearSystem (AndroidX ConstraintLayout, not
// reachable here): the solver's variables and the equalities that fix them.
package unnamed;

import java.util.ArrayList;
import java.util.List;

/** Holds one variable per anchor; fixValue pins a variable to a value. */
public class EquationSystem {
    /** A solver variable; fixed once an equality sets it. */
    public static class Variable {
        public int value;
        public boolean fixed;
    }

    public final List<Variable> variables = new ArrayList<>();

    /** The anchor's variable, created on first use. */
    public Variable createVariable(LayoutWidget.Anchor anchor) {
        if (anchor.variable == null) {
            anchor.variable = new Variable();
            variables.add(anchor.variable);
        }
        return anchor.variable;
    }

    /** Adds the equality variable = value. */
    public void fixValue(Variable variable, int value) {
        variable.value = value;
        variable.fixed = true;
    }
}

/*
 * Computes a delay from start and end values and their states.
 */
package unnamed;

public interface TimingFunction {
   long computeDelay(TimingScope scope, float startValue, TimingState startState, float endValue, TimingState endState);
}

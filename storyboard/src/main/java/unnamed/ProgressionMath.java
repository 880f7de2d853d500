package unnamed;

public abstract class ProgressionMath {

    /**
     * Returns the last element of the progression from start to end with the given step.
     * Throws if the step is zero.
     */
    public static final int getProgressionLastElement(int start, int end, int step) {
        if(step > 0) {
            // Example: start 0, end 10, step 3 gives 10 - ((10 - 0) mod 3) = 9, which matches the
            // elements 0, 3, 6, 9.
            end = start >= end?end:end - differenceModulo(end, start, step);
        } else {
            // Reached with a non-negative step only when the step is zero.
            if(step >= 0) {
                throw new IllegalArgumentException("Step is zero.");
            }

            // Example: start 10, end 0, step -3 gives 0 + ((10 - 0) mod 3) = 1, which matches the
            // elements 10, 7, 4, 1.
            end = start <= end?end:end + differenceModulo(start, end, -step);
        }

        return end;
    }

    public static final long getProgressionLastElementLong(long start, long end, long step) {
        if(step > 0L) {
            end = start >= end?end:end - differenceModuloLong(end, start, step);
        } else {
            if(step >= 0L) {
                throw new IllegalArgumentException("Step is zero.");
            }

            end = start <= end?end:end + differenceModuloLong(start, end, -step);
        }

        return end;
    }

    /**
     * (a - b) mod c, for a positive c.
     */
    public static final long differenceModuloLong(long a, long b, long c) {
        return modLong(modLong(a, c) - modLong(b, c), c);
    }

    /**
     * (a - b) mod c, for a positive c.
     */
    public static final int differenceModulo(int a, int b, int c) {
        return mod(mod(a, c) - mod(b, c), c);
    }

    /**
     * a mod b, never negative for a positive b.
     */
    public static final long modLong(long a, long b) {
        a %= b;
        return a >= 0L?a:a + b;
    }

    /**
     * Int version of modLong. For example, mod(-7, 3) gives -1 + 3 = 2.
     */
    public static final int mod(int a, int b) {
        a %= b;
        return a >= 0?a:a + b;
    }
}

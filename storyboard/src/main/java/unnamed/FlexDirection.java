/*
 * Four flex directions, each carrying an int code equal to its declaration position, 0 to 3.
 */
package unnamed;

/**
 * Flex layout directions with their numeric values.
 */
public enum FlexDirection {
    COLUMN(0),
    COLUMN_REVERSE(1),
    ROW(2),
    ROW_REVERSE(3);

    /**
     * Returns a fresh array in declaration order, so callers may modify it.
     */
    public static FlexDirection[] allValues() {
        return new FlexDirection[]{
                COLUMN,
                COLUMN_REVERSE,
                ROW,
                ROW_REVERSE};
    }

    public final int value;

    FlexDirection(int value){
        this.value = value;
    }

    public int getValue(){
        return value;
    }
}

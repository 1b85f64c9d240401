/*
 * Holds three fixed attribute ids in an array, with named constants for indexes 0, 1 and 2 into
 * it.
 */
package app.ui.theme;

public abstract class StateAttrs {
    public static final int[] stateAttrs = {
            2130969119,
            2130969120,
            2130969121
    };
    public static final int STATE_FIRST  = 0;
    public static final int STATE_SECOND = 1;
    public static final int STATE_THIRD  = 2;
}

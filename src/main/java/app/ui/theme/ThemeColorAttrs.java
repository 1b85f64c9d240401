/*
 * Holds two fixed integer attribute ids as named constants.
 */
package app.ui.theme;

public abstract class ThemeColorAttrs {
    public static final int colorPrimaryAttr = 2130772000;
    public static final int colorSecondaryAttr = 2130772001;
}

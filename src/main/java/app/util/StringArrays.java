package app.util;

/**
 * Helpers for plain String arrays.
 */
public class StringArrays {

    /**
     * True when the array holds an element equal to value; a null array holds nothing.
     */
    public static boolean contains(String[] array, String value) {
        if (array == null) return false;
        for (String s : array)
            if (s == null ? value == null : s.equals(value)) return true;
        return false;
    }
}

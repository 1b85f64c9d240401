/*
 * Four fixed int identifiers in ICON_IDS, with named constants 0 to 3 for indexing them.
 */
package app.resources;

public abstract class ResourceIds {
        public static final int FIRST_INDEX = 0;
        public static final int SECOND_INDEX = 1;
        public static final int THIRD_INDEX = 2;
        public static final int FOURTH_INDEX = 3;
        public static final int[] ICON_IDS = {
                2130968839,
                2130968840,
                2130968841,
                2130968842
        };
}

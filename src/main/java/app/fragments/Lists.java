package app.fragments;

import java.util.List;

/**
 * Utility methods for creating {@link List} instances.
 */
public abstract class Lists {

    /**
     * Returns an unmodifiable list containing only the specified object.
     *
     * @param element the sole object to be held by the returned list; must not be null
     * @return an unmodifiable list containing only the specified object
     */
    public static List singletonList(Object element) {
        // Goes through copyOf, so a null element throws NullPointerException instead of being
        // stored.
        return ImmutableLists.copyOf(new Object[]{element});
    }
}

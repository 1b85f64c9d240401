package app.fragments;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * Helpers for building unmodifiable {@link List} instances.
 */
public abstract class ImmutableLists {

    /**
     * Copies the elements, in order, into an unmodifiable list.
     *
     * @param elements elements to copy; none of them may be null
     * @return an unmodifiable list holding the elements
     */
    public static List copyOf(Object[] elements) {
        int size = elements.length;
        // Presized to the array length, so adding never grows the list.
        List list = new ArrayList<>(size);
        for (Object element : elements) {
            // Fails on the first null before anything is returned, so no partial list escapes.
            Objects.requireNonNull(element);
            list.add(element);
        }
        // Wraps a private copy, so later writes to the input array do not show through.
        return Collections.unmodifiableList(list);
    }
}

/*
 * Base for airport comparators; compareCode orders airports by ident text, leaving compare to
 * subclasses.
 */
package app.model;

import java.util.Comparator;

public abstract class AirportComparator implements Comparator {

    public int compareCode(Airport first, Airport second) {
        return first.ident.compareTo(second.ident);
    }
}

package app.model;

import java.util.Comparator;

/**
 *
 * Orders assignments by category; categories made of a letter and digits are compared by their number.
 */
public class AssignmentOrder implements Comparator {
    /**
     * A null category sorts last, and two null categories compare as 0. Letter-and-digit
     * categories compare by number alone: B9 sorts before A10. Numbers too large for an int fall
     * back to string order.
     */
    public int compareNames(Assignment o1, Assignment o2) {
        if (o1.category == null) {return o2.category == null ? 0 : 1;}
        if (o2.category == null) {return -1;}
        if (o1.category.matches("[a-zA-Z]\\d+") && o2.category.matches("[a-zA-Z]\\d+")) {
            try {
                int l1 = Integer.parseInt(o1.category.substring(1));
                int l2 = Integer.parseInt(o2.category.substring(1));
                if (l1 > l2) {return 1;}
                if (l1 < l2) {return -1;}
                return 0;
            }
            catch (Exception ex) {
                return o1.category.compareTo(o2.category);
            }
        }
        return o1.category.compareTo(o2.category);
    }

    @Override
    public int compare(Object o1, Object o2) {
        return this.compareNames((Assignment)o1, (Assignment)o2);
    }
}

package app.ranges;

/**
 * A range with comparable endpoints, which may also contain nothing.
 */
public interface RangeSpec {

    /**
     * Return the lower endpoint of the range.
     */
    Comparable getStart();

    /**
     * Return the upper endpoint of the range, inclusive.
     */
    Comparable getEndInclusive();

    /**
     * Signals whether this range has no values, e.g.,  upper bound < lower bound.
     */
    boolean isEmpty();
}

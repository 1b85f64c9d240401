package app.model;

import java.util.Comparator;

/**
 *
 * Orders points by their distance from a reference point, nearest first.
 */
public class DistanceComparator implements Comparator {
    private Point2 a;

    public DistanceComparator(Point2 a) {
        this.a = a;
    }

    /**
     * Returns -1, 0 or 1: points at equal distance compare as 0.
     */
    public int compareDistance(Point2 o1, Point2 o2) {
        double d1 = Math.sqrt(Math.pow((double)(this.a.x - o1.x), 2.0) + Math.pow((double)(this.a.y - o1.y), 2.0));
        double d2 = Math.sqrt(Math.pow((double)(this.a.x - o2.x), 2.0) + Math.pow((double)(this.a.y - o2.y), 2.0));
        return Double.compare(d1, d2);
    }

    @Override
    public int compare(Object o1, Object o2) {
        return this.compareDistance((Point2)o1, (Point2)o2);
    }
}

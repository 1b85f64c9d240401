/*
 * Stateless static geography helpers: haversine distance in metres, conversion to nautical miles,
 * parsing of colon-separated degree strings, and compass points to bearings.
 */
package app.generator;

import app.model.MapItem;

/**
 * Geographic helpers: great-circle distances, compass points as degrees and "DD:MM:SS" angles.
 */
public class Bearings {
    private static final double EARTH_RADIUS_METERS = 6371000.0;
    private static final double METERS_PER_NAUTICAL_MILE = 1852.0;

    /** Great-circle (haversine) distance in meters between two points given in decimal degrees. */
    public static double distanceBetween(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        // Haversine on a spherical Earth of radius 6371 km; one degree of latitude comes to about
        // 111 km.
        return 2 * EARTH_RADIUS_METERS * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    public static double toNauticalMiles(double meters) {
        // 1852 m is one nautical mile, so 3704 m gives 2.0.
        return meters / METERS_PER_NAUTICAL_MILE;
    }

    /** "DD:MM:SS.ss" (a leading "-" for south or west) as decimal degrees. */
    public static double toDecimal(String dms) {
        String value = dms.trim();
        boolean negative = value.startsWith("-");
        if (negative) value = value.substring(1);
        String[] parts = value.split(":");
        double degrees = 0;
        for (int i = 0; i < parts.length && i < 3; i++) {
            // Each part is divided by a power of 60: "40:30:36" gives 40 + 30/60 + 36/3600 =
            // 40.51. Parts after the third are ignored and a non-numeric part throws
            // NumberFormatException.
            degrees += Double.parseDouble(parts[i]) / Math.pow(60, i);
        }
        return negative ? -degrees : degrees;
    }

    /** The compass point's bearing in degrees, north being 0. */
    public static Double toDegrees(MapItem.CompassPoint point) {
        // The sixteen points are 22.5 degrees apart (360 / 16), clockwise from north; a null point
        // throws NullPointerException at the switch.
        switch (point) {
            case NORTH: return 0.0;
            case NORTH_NORTHEAST: return 22.5;
            case NORTHEAST: return 45.0;
            case EAST_NORTHEAST: return 67.5;
            case EAST: return 90.0;
            case EAST_SOUTHEAST: return 112.5;
            case SOUTHEAST: return 135.0;
            case SOUTH_SOUTHEAST: return 157.5;
            case SOUTH: return 180.0;
            case SOUTH_SOUTHWEST: return 202.5;
            case SOUTHWEST: return 225.0;
            case WEST_SOUTHWEST: return 247.5;
            case WEST: return 270.0;
            case WEST_NORTHWEST: return 292.5;
            case NORTHWEST: return 315.0;
            case NORTH_NORTHWEST: return 337.5;
        }
        // Returned for any constant that has no case above.
        return null;
    }
}

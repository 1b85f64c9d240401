/*
 * Serializable map entity identified by its uuid, holding an ordered list of Point2 points,
 * coordinates and many display fields. Written and spoken forms come from name and alias; for
 * airports, a per-instance variant fixed at construction picks between them. Point helpers return
 * the first, last or midpoint-nearest point and turn exceptions into null. copy() deep-copies
 * through serialization.
 */
package app.model;

import app.generator.SpokenText;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Random;
import java.util.UUID;

/**
 *
 * MapItem represents an entity on the map, such as a taxiway, runway, fix, airport,
 * canvas element or overlay, together with its points and names.
 */
public class MapItem implements Serializable, WrittenForm, Described, Labeled {
    public enum MapItemType {PARKING, TAXIWAY, RUNWAY, HOLD_SHORT, TAXI_IN_PARKING, CROSS, POINT, AIRPORT, STATION, APPROACH,
        OVERLAY, FIX, JETWAY, LOCALIZER, SID, RNAV, STAR, PLATE, LANDMARK, SID_FIX, VOR, VORTAC, RNAV_TO, TEXT, PANEL, IAF, FAF, IF,
        TF, HOLDING, PROFILE, REFERENCE, CANVAS, IMAGE, BACKGROUND_TRANSLATION, LEFT, RIGHT, SPOT, GATE, RAMP, HOLD}

    public enum CompassPoint {NORTH, SOUTH, EAST, WEST, NORTHEAST, NORTHWEST, SOUTHEAST, SOUTHWEST, NORTH_NORTHEAST, NORTH_NORTHWEST, SOUTH_SOUTHEAST, SOUTH_SOUTHWEST, EAST_NORTHEAST, WEST_NORTHWEST, EAST_SOUTHEAST, WEST_SOUTHWEST}
    public enum ApproachSegment {FINAL, STRAIGHT_IN, LEFT_BASE, RIGHT_BASE, LEFT_DOWNWIND, RIGHT_DOWNWIND, LEFT_MIDFIELD, RIGHT_MIDFIELD}
    public String code;
    public String title;
    public String shortName;
    public String longName;
    public String altText;
    public String description;
    public String remarks;
    public MapItemType type;
    public int size;
    public CompassPoint heading;
    public int width;
    public int height;
    public double scale;
    public String caption;
    public boolean selected;
    public Point2 anchor;
    public int rank = 0;
    public int sortKey = 0;
    public int level = 0;
    public int priority;
    public String symbol;
    public String color;
    public int rotation;
    public String group;
    public String customLabel;
    public int variant;
    public String name;
    public String category;
    public String alias;
    public String tag;
    public int maxValue;
    public boolean visible;
    public boolean editable;
    public ArrayList tags = new ArrayList<>();
    public UUID uuid;
    public ArrayList points;
    public ArrayList coordinates;

    public MapItem(UUID uuid, boolean editable) {
        super();
        this.uuid = uuid;
        this.editable = editable;
        this.points = new ArrayList();
        this.coordinates = new ArrayList();
        // nextInt(2) gives 0 or 1, chosen once per instance, and serialized copies keep it. As a
        // result, getWritten() and text() always pick the same variant for an item.
        this.variant = new Random().nextInt(2);
    }

    public static MapItem copy(MapItem a) {

        // The round trip yields a deep copy, including uuid and variant. Any failure prints the
        // stack trace and returns null.
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(baos);
            oos.writeObject(a);
            ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(baos.toByteArray()));
            return (MapItem) ois.readObject();
        }
        catch (Exception ex) {ex.printStackTrace();}
        return null;
    }

    @Override

    public String label() {
        // Without a customLabel, the label is the spoken text from text().
        return this.customLabel == null ? this.text() : this.customLabel;
    }

    public Point2 closestPoint() {
        // Throws when points is empty; pointAt() catches that and returns null.
        Point2 p = (Point2)this.points.get(0);
        Point2 q = this.lastPoint();
        // This is the midpoint of the first and last points, not of the whole list.
        Point2 m = new Point2(-1, null, (p.x + q.x) / 2, (p.y + q.y) / 2, null);
        Point2 closest = null;
        double dd = Double.MAX_VALUE;
        Iterator iter = this.points.iterator();
        while (iter.hasNext()) {
            Point2 r = (Point2)iter.next();
            double d = Math.sqrt(Math.pow((double)(m.x - r.x), 2.0) + Math.pow((double)(m.y - r.y), 2.0));
            // The strict comparison keeps the earlier point on ties. Example: points (0,0), (4,0)
            // and (10,0) give midpoint (5,0) and distances 5, 1 and 5, so (4,0) is returned.
            if (d < dd) {
                dd = d;
                closest = r;
            }
        }
        return closest;
    }

    @Override

    public String getWritten() {
        // Non-airport items are always written by name; airports use name for variant 0 and alias
        // for variant 1.
        if (this.type.equals((Object)MapItemType.AIRPORT)) {
            // Randomly choose between variants for airports
            int choice = this.variant;
            switch (choice) {
                case 0: return this.name;
                case 1: return this.alias;
            }
        }
        return this.name;
    }

    @Override
    public boolean equals(Object a) {
        if (a instanceof MapItem) {
            // Identity is the uuid alone; other fields are ignored.
            return ((MapItem)a).uuid.equals(this.uuid);
        }
        return false;
    }

    public Point2 firstPoint() {
        return this.pointAt(false);
    }

    public Point2 pointAt(boolean minimum) {
        try {
            // Any exception, such as one from an empty points list, is printed and turned into
            // null.
            return minimum ? this.closestPoint() : (Point2)this.points.get(0);
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    public Point2 lastPoint() {
        try {
            return (Point2)this.points.get(this.points.size() - 1);
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    @Override

    public String text() {
        if (this.type.equals((Object)MapItemType.AIRPORT)) {
            // Randomly choose between variants for airports
            int choice = this.variant;
            switch (choice) {
                // Variant 0 spells out the name through SpokenText with false as its flag. Variant
                // 1 and every non-airport item are spoken as alias, so the spoken form of a
                // non-airport differs from its written name.
                case 0: return SpokenText.spellOutDigits(this.name, false);
                case 1: return this.alias;
            }
        }
        return this.alias;
    }

    public int indexOfPoint(Point2 a) {
        int k = 0;
        while (k < this.points.size()) {
            // Relies on Point2.equals and returns the first matching index, or -1.
            if (a.equals(this.points.get(k))) {
                return k;
            }
            ++k;
        }
        return -1;
    }

    public Point2 getPoint(int i) {
        // Out-of-range indexes return null instead of throwing.
        if (i >= 0 && i < this.points.size()) {
            return (Point2)this.points.get(i);
        }
        return null;
    }

    public void setCoordinate(Coordinate coord) {
        // Only index 0 is written: the first call adds the coordinate, and later calls replace it.
        if (this.coordinates.isEmpty()) {
            this.coordinates.add(coord);
        } else {
            this.coordinates.set(0, coord);
        }
    }

    @Override
    public String toString() {
        return String.format("%s (%s) [%s]", this.name, this.type, this.uuid);
    }
}

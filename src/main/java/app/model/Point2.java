/*
 * A point on a chart with pixel coordinates, an id, a heading and an optional spoken label, linked
 * to the MapItem it belongs to. Label, written and spoken forms use the point's own label and fall
 * back to the parent item's only when that label is null.
 */
package app.model;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Locale;

public class Point2 implements Serializable, Described, WrittenForm, Labeled {
    public int x;
    public int y;
    public int id;
    public String spokenLabel;
    public float heading = 0;

    public MapItem parent;

    public Point2(int id, MapItem parent, int x, int y, String label) {
        this.x = x;
        this.y = y;
        this.id = id;
        // A null label is stored as empty, so the parent fallback stays off unless spokenLabel is
        // later set to null.
        this.spokenLabel = (label != null) ? label : "";

        this.parent = parent;
    }

    /**
     * This constructor sets no parent, so it stays null, and the label is empty.
     */
    public Point2(int id, int x, int y, float heading) {
        this.x = x;
        this.y = y;
        this.id = id;
        this.heading = heading;
        this.spokenLabel = "";
    }

    /**
     * Deep copy through serialization, so the parent item is copied along with the point; any
     * failure prints the stack trace and returns null.
     */
    public static Point2 copy(Point2 original) {
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            ObjectOutputStream objectOutputStream = new ObjectOutputStream(byteArrayOutputStream);

            objectOutputStream.writeObject(original);
            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(byteArrayOutputStream.toByteArray());

            ObjectInputStream objectInputStream = new ObjectInputStream(byteArrayInputStream);
            return (Point2)objectInputStream.readObject();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    @Override
    public String label() {
        return (spokenLabel == null) ? parent.label() : this.spokenLabel;
    }

    @Override
    public String getWritten() {
        return (spokenLabel == null) ? parent.getWritten() : this.spokenLabel;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof Point2) {
            Point2 other = (Point2) obj;

            // Different ids make the points unequal; with the same id, x and y decide.
            if (other.id != this.id) {
                if (other.id == this.id) {
                    return true;
                }
                else {
                    return false;
                }
            }
            return other.x == this.x && other.y == this.y;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Combines id, x and y; for id 1, x 2, y 3 this gives 31*(31+2)+3 = 1026.
        return 31 * (31 * id + x) + y;
    }

    @Override
    public String text() {
        return (spokenLabel == null) ? parent.text() : this.spokenLabel;
    }

    @Override
    public String toString() {
        return String.format(Locale.US, "POINT x=%d, y=%d, id=%d, name=%s, parent=%s (%s)", this.x, this.y, this.id, this.spokenLabel, this.parent.name, this.parent.type);
    }
}

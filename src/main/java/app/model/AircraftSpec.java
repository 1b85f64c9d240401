/*
 * Holds loosely typed data for one aircraft or marker kind in public fields, lookup maps and a
 * nested Range record; callers fill and read the fields directly.
 */
package app.model;

import java.io.Serializable;
import java.util.HashMap;

public class AircraftSpec implements Serializable {

    public enum AircraftType {
        PLANE,
        PLANE_TRAFFIC,
        HELICOPTER,
        HELICOPTER_TRAFFIC,
        LINE,
        POINT
    }

    public Object primary;
    public Object secondary;
    public Object tertiary;
    public Object quaternary;
    public Object quinary;

    public String status;
    public int rank;

    public String code;
    public String label;
    public String[] keys;
    public Object[] values;

    public String[] tags;
    public HashMap byName;
    public HashMap byCode;


    public Object fallback;
    public Object model;
    public Object owner;
    public Object scope;
    public Range award;
    public Object extra;
    public boolean enabled = false;


    /**
     * Only this constructor creates both lookup maps.
     */
    public AircraftSpec() {
        byName = new HashMap();
        byCode = new HashMap();
    }
    /**
     * Takes code as the secondary slot and shares the other spec's byCode map itself, so entries
     * added through either object appear in both; byName stays null.
     */
    public AircraftSpec(AircraftSpec other, String code) {
        primary = other.primary;
        secondary = code;
        tertiary = other.tertiary;
        quaternary = other.quaternary;
        quinary = other.quinary;
        label = other.label;
        byCode = other.byCode;
    }


    /**
     * Being a non-static inner class, each Range holds a reference to its enclosing spec, which
     * serialization writes along with it.
     */
    public class Range implements Serializable {
        public String first;
        public String second;
        public int lower, upper;
        public String textColor, backgroundColor;
        public int textSize, maxWidth;
    }
}

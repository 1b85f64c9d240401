/*
 * Serializable segment between a start and an end AircraftSpec, with a length; index, label and
 * kind are set after construction.
 */
package app.model;

import java.io.Serializable;

public class Segment implements Serializable {
    public int index;
    public String label;
    public double length;
    public String kind;
    public AircraftSpec end, start;

    public Segment(AircraftSpec start, AircraftSpec end, double length) {
        this.start = start;
        this.end = end;
        this.length = length;
    }
}

/*
 * Serializable route with start, middle and end airports, plus extra points and attributes. The
 * distance is cached: setStart() and setEnd() recompute it, while setMid() leaves it alone.
 */
package app.model;

import app.generator.Bearings;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 *
 * Start, middle and end airports of a route; the distance is recomputed whenever the start or end changes.
 */
public class Route implements Serializable {
    private int distance;
    private Airport start;
    private Airport end;
    private Airport mid;
    public ArrayList points = new ArrayList();
    public LinkedHashMap attributes = new LinkedHashMap();
    public boolean visible = true;

    private void updateDistance() {
        // Needs both airports and their fuel positions; otherwise the previous distance, initially
        // 0, is kept.
        if (this.start != null && this.end != null && this.start.fuel != null && this.end.fuel != null) {
            // The Bearings distance is converted to nautical miles and rounded to the nearest
            // whole mile.
            this.distance = (int)Math.round(Bearings.toNauticalMiles(Bearings.distanceBetween(this.start.fuel.latitude, this.start.fuel.longitude, this.end.fuel.latitude, this.end.fuel.longitude)));
        }
    }

    public int getDistance() {return this.distance;}
    public Airport getMid() {return this.mid;}
    public Airport getStart() {return this.start;}
    public Airport getEnd() {return this.end;}
    public void setMid(Airport a) {this.mid = a;}
    public void setStart(Airport airport) {
        this.start = airport;
        this.updateDistance();
    }

    public void setEnd(Airport a) {
        this.end = a;
        this.updateDistance();
    }
}

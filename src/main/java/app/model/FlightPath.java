/*
 * Describes a route between two map items as an ordered list of Point2 steps, identified by
 * pathId.
 */
package app.model;

import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.UUID;

public class FlightPath implements Serializable {

    public UUID pathId;
    public UUID fromId;
    public UUID toId;

    public boolean crossesRunway;
    public LinkedList steps;

    public FlightPath() {
        this.steps = new LinkedList();
    }

    /**
     * True when any step's parent item is a HOLD_SHORT item; each step needs a parent, and an
     * empty path gives false.
     */
    public boolean holdsShort() {
        for (Iterator iterator = this.steps.iterator(); iterator.hasNext(); ) {
            Point2 step = (Point2) iterator.next();

            if (step.parent.type == MapItem.MapItemType.HOLD_SHORT) {
                return true;
            }
        }
        return false;
    }


    @Override
    public boolean equals(Object o) {
        // Only pathId decides equality, so the copy constructor below yields an equal path even
        // with different steps.
        if (o instanceof FlightPath) {
            return ((FlightPath) o).pathId.equals(this.pathId);
        }
        return false;
    }

    @Override
    public String toString() {
        return String.format("PATH id=%s, cross=%s, hold_short=%s", this.pathId.toString(), this.crossesRunway, this.holdsShort());
    }

    public FlightPath(FlightPath fp, LinkedList list) {
        this.pathId = fp.pathId;
        this.fromId = fp.fromId;
        this.toId = fp.toId;
        this.crossesRunway = fp.crossesRunway;
        this.steps = list;
    }
}

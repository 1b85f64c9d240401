/*
 * Holds one chart: its MapItems, kept in the field named airports, the FlightPaths between them
 * and display metadata. Lookups scan the item set linearly by name, uuid or point id, findPrimary
 * picks the main item according to the type string, and findRoute picks a random path between two
 * items, reversing it when it was stored the other way round. Because the sets are HashSets, which
 * item comes back when several match is unspecified.
 */
package app.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Random;
import java.util.UUID;

public class ChartData implements Serializable {
    final String TITLE = "Map";

    public String type;

    public int width;
    public int height;
    public int version;
    public String query;
    public HashMap ipMap  = new HashMap();
    public int total;
    public int ordinal;
    public int count;

    public ArrayList sequence = new ArrayList();
    public HashMap nameIndex = new HashMap();

    public HashSet paths = new HashSet();
    public HashMap lookup = new HashMap();
    public HashSet runways;

    public int index;

    public HashSet airports;
    public Marker selectedFrame;
    public String mapName;

    public String sectionalName;

    public ChartData() {
        this.airports = new HashSet();
        this.paths = new HashSet();
        this.lookup = new HashMap();

        this.runways = new HashSet();
    }

    public boolean hasFrame() {
        return selectedFrame != null;
    }

    public MapItem findByName(String name) {
        // Case-insensitive match on the item name; null when nothing matches.
        for (MapItem mi : (HashSet<MapItem>) this.airports) {
            if (mi.name.equalsIgnoreCase(name)) {
                return mi;
            }
        }
        return null;
    }

    public MapItem findById(UUID id) {
        for (MapItem mi : (HashSet<MapItem>) this.airports) {
            if (mi.uuid.equals(id)) {
                return mi;
            }
        }
        return null;
    }

    /**
     * Matches the id of any point inside an item and returns the owning item; findPoint does the
     * same scan but returns the point.
     */
    public MapItem findByIdentifier(int id) {
        for (MapItem mi : (HashSet<MapItem>) this.airports) {
            for (Point2 point : (ArrayList<Point2>) mi.points) {
                if (point.id == id) {
                    return mi;
                }
            }
        }
        return null;
    }

    /**
     * Type strings are compared ignoring case: a sectional chart yields an AIRPORT item, a runway
     * chart an OVERLAY item, and any other type null.
     */
    public MapItem findPrimary() {
        if (this.type.equalsIgnoreCase("sectional")) {
            for (MapItem mi : (HashSet<MapItem>) this.airports) {
                if (mi.type == MapItem.MapItemType.AIRPORT) {
                    return mi;
                }
            }
        }
        if (this.type.equalsIgnoreCase("runway")) {
            for (MapItem mi : (HashSet<MapItem>) this.airports) {
                if (mi.type == MapItem.MapItemType.OVERLAY) {
                    return mi;
                }
            }
        }
        return null;
    }

    public LinkedList findRoute(MapItem from, MapItem to, boolean noHold, boolean wantHold) {
        Random random = new Random();
        ArrayList options = new ArrayList();
        HashMap direction = new HashMap();

        // Paths stored from->to are recorded as forward (false) and paths stored to->from as
        // reversed (true), so a route is found whichever end it was drawn from.
        for (FlightPath fp : (HashSet<FlightPath>) this.paths) {
            if (fp.fromId.equals(from.uuid) && fp.toId.equals(to.uuid)) {
                options.add(fp);
                direction.put(fp.pathId, false);
            }

            else if (fp.fromId.equals(to.uuid) && fp.toId.equals(from.uuid)) {
                options.add(fp);
                direction.put(fp.pathId, true);
            }
        }

        for (Iterator ix = (Iterator) options.iterator(); ix.hasNext(); ) {
            FlightPath fp = (FlightPath) ix.next();
            // noHold wins when both flags are set; with neither set every candidate stays.
            if (noHold) {
                if (fp.holdsShort()) {
                    ix.remove();
                }
            }
            else if (wantHold) {
                if (!fp.holdsShort()) {
                    ix.remove();
                }
            }
        }

        FlightPath route = null;

        if (options.size() > 0) {
            route = (FlightPath) options.get(random.nextInt(options.size()));
        }
        if (route != null) {
            // A reversed path comes back as a reversed shallow copy of its steps, but a forward
            // path returns the path's own list, so changing that result changes the stored path.
            if ((Boolean) direction.get(route.pathId)) {
                LinkedList reverse = (LinkedList) route.steps.clone();
                Collections.reverse(reverse);
                return reverse;
            }
            else {
                return route.steps;
            }
        }
        // Null when no path joins the two items or the filters removed all of them.
        return null;
    }

    public Point2 findPoint(int id) {
        for (MapItem mi : (HashSet<MapItem>) this.airports) {
            for (Point2 p2: (ArrayList<Point2>) mi.points) {
                if (p2.id == id) {
                    return p2;
                }
            }
        }
        return null;
    }

    public boolean hasKind(MapItem.MapItemType type) {
        // Sectional and ifr charts claim POINT items even when none are stored; here the type
        // string is compared case-sensitively, unlike in findPrimary.
        if ((this.type.equals("sectional") || this.type.equals("ifr")) && (type.equals(MapItem.MapItemType.POINT))) {
            return true;
        }

        for (MapItem mi : (HashSet<MapItem>) this.airports) {
            if (mi.type.equals(type)) {
                return true;
            }
        }
        return false;
    }

}

package app.generator;

import app.model.Airport;
import app.model.MapItem;
import app.model.NodeGroup;
import app.model.ReportStore;
import app.model.SearchFilter;

import java.util.ArrayList;
import java.util.Collections;

/**
 * The loaded content that the text engine draws on (AndroidContentManager is the one kept on the
 * device): the selected content store, with its callsign prefixes, the ARTCC groups, and the
 * airports loaded into SpeechState.pending.
 */
public abstract class AirportDatabase {

    public abstract ReportStore getContent();

    public abstract NodeGroup findNodeGroup(String id);

    /**
     * The loaded airports that pass the filter, in load order: availability in includeNames and
     * not in excludeNames, a class (tag) in includeTags and none in excludeTags, a map feature of
     * one of the types in ranges, and the ident equal to the query (exact) or containing it.
     * Empty parts of the filter let every airport through.
     */
    public ArrayList<Airport> findAirports(SearchFilter filter) {
        ArrayList<Airport> found = new ArrayList<>();
        for (Airport airport : SpeechState.pending) {
            if (!filter.includeNames.isEmpty() && !filter.includeNames.contains(airport.detail)) continue;
            if (filter.excludeNames.contains(airport.detail)) continue;
            if (!filter.includeTags.isEmpty() && Collections.disjoint(filter.includeTags, airport.aliases)) continue;
            if (!Collections.disjoint(filter.excludeTags, airport.aliases)) continue;
            if (!filter.ranges.isEmpty() && !hasAnyKind(airport, filter.ranges)) continue;
            if (filter.query != null && (airport.ident == null || (filter.exact ? !airport.ident.equalsIgnoreCase(filter.query)
                    : !SpokenText.upperCase(airport.ident).contains(SpokenText.upperCase(filter.query))))) continue;
            found.add(airport);
        }
        return found;
    }

    private static boolean hasAnyKind(Airport airport, ArrayList types) {
        for (Object type : types) {
            try {
                if (airport.hasKindOf(MapItem.MapItemType.valueOf(SpokenText.upperCase(type.toString())))) return true;
            } catch (IllegalArgumentException e) {
                System.err.println("Unknown feature type " + type);
            }
        }
        return false;
    }
}

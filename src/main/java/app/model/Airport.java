/*
 * Represents one airport: identifiers, names, location and ownership details, plus a map of named
 * ChartData entries that answer questions about frames, item kinds and hold-short paths. Identity
 * rests on ident alone, since equals, hashCode and compareTo all compare it. A seed drawn once per
 * instance picks whether getWritten and text give the identifier or the spoken name, so both forms
 * agree for a given object.
 */
package app.model;

import app.generator.SpokenText;
import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Objects;
import java.util.Random;
import java.util.Set;

public class Airport implements Serializable, WrittenForm, Described, Comparable {

    public enum NightLighting {
        SUNSET_TO_SUNRISE,
        NONE,
        SEE_CHART_SUPPLEMENT
    }

    public enum Ownership {
        PUBLICLY_OWNED,
        PRIVATELY_OWNED,
        MIL_OWNED
    }

    public enum AccessType {
        PUBLIC,
        PRIVATE
    }

    public int elevation;
    public double latitude;
    public boolean controlled;
    public String name;
    public String region;
    public Coordinate fuel;
    public String city;
    public Set fixes;
    public Set aliases;
    public String state;
    public String kind;
    public Set procedures;
    public Set frequencies;
    public Set runwaysList;

    public String icaoId;
    public String localId;
    public String code;
    public String faaId;
    public String spokenName;
    public String displayName;
    public String shortName;
    public String commonName;
    public String useType;
    public String owner;
    public String status;
    public String[] services;

    public boolean visible;
    public boolean active;

    public DownloadState detail = null;
    public String ident;
    public String fssName, sectionalMap;
    public int patternAltitude;
    /**
     * Random 0 or 1, fixed at construction; 0 selects the identifier form and 1 the spoken name in
     * getWritten and text.
     */
    public int seed = new Random().nextInt(2);

    public HashMap ranges = new HashMap();
    public HashMap types = new HashMap();
    /**
     * Keyed by chart role such as "ifr", "airport", "sectional" or "fromAirport"; the methods
     * below cast every value to ChartData.
     */
    public HashMap charts = new HashMap();
    public HashMap cache = new HashMap();

    public Ownership lighting;
    public AccessType access;
    public NightLighting hours;

    public HashMap extras = new HashMap();

    @Override
    public int compareTo(Object o) {
        return compareIdent((Airport)o);
    }

    @Override
    public String getWritten() {
        switch (seed) {
            case 0:
                return ident;
            case 1:
                return spokenName;
        }
        return this.ident;
    }

    @Override
    public boolean equals(Object o) {
        // The code comparison can only return true when the idents already match, so the result is
        // exactly whether the two idents are equal, which keeps it in line with hashCode.
        if (o instanceof Airport) {
            Airport other = (Airport) o;
            boolean idEquals = this.ident.equals(other.ident);

            if (idEquals && (this.code != null || other.code != null)) {
                if (this.code != null && other.code != null && this.code.equals(other.code)) {
                    return true;
                }
            }
            return idEquals;
        }
        return false;
    }

    public Airport() {
        this.aliases = new HashSet();
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.ident);
    }

    @Override
    public String text() {
        String result = this.spokenName;

        switch (seed) {
            case 0:
                // Here the identifier is read out through SpokenText, while seed 1 uses the stored
                // spoken name unchanged.
                result = SpokenText.spellOutDigits(this.ident, false);
                break;
            case 1:
                result = this.spokenName;
                break;
        }
        return result;
    }

    public int compareIdent(Airport other) {
        return this.ident.compareTo(other.ident);
    }

    /**
     * True as soon as any chart has a selected frame; an empty chart map gives false.
     */
    public boolean hasCharts() {
        for (Iterator iter = this.charts.keySet().iterator(); iter.hasNext(); ) {
            String key = (String) iter.next();

            if (((ChartData)this.charts.get(key)).hasFrame()) {
                return true;
            }
        }
        return false;
    }

    public ChartData getChart(String key) {
        return (ChartData)this.charts.get(key);
    }

    public int countHolds() {
        int count = 0;

        // A missing "fromAirport" chart makes getChart return null and the resulting exception is
        // swallowed, so the count is then 0; an exception partway through keeps the holds counted
        // so far.
        try {
            ChartData chart = getChart("fromAirport");
            for (Iterator pathIter = chart.paths.iterator(); pathIter.hasNext(); ) {
                FlightPath fp = (FlightPath) pathIter.next();
                if (fp.holdsShort()) {
                    count += 1;
                }
            }
        }
        catch (Exception ex) {
        }
        return count;
    }

    public int countFromAirport() {
        // Same fallback as countHolds: no "fromAirport" chart yields 0 instead of an exception.
        try {
            ChartData chart = getChart("fromAirport");
            return chart.paths.size();
        }
        catch (Exception ex) {
            return 0;
        }
    }

    @Override
    public String toString() {
        return String.format("AIRPORT %s (%s)", this.ident, this.spokenName);
    }

    /**
     * Asks each chart in turn, so a sectional or ifr chart makes a POINT query true even if it
     * holds no items.
     */
    public boolean hasKindOf(MapItem.MapItemType kind) {
        for (Iterator iter = this.charts.keySet().iterator(); iter.hasNext(); ) {
            String key = (String) iter.next();
            ChartData chart = (ChartData) this.charts.get(key);

            if (chart.hasKind(kind)) {
                return true;
            }
        }
        return false;
    }
    public boolean hasIfr() {
        return this.charts.containsKey("ifr");
    }
    public boolean hasAirportSectional() {
        return this.charts.containsKey("airport") && this.charts.containsKey("sectional");
    }
}

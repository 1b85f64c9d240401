package app.model;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Objects;

/**
 * Ordering and equality use only code. code must be non-null for compareTo and equals.
 */
public class Station implements Serializable, Comparable {
  public String code;
  public String name;
  public String icao;
  public String altCode;
  public String altName;
  public String label;
  public boolean enabled = true;
  public String elevation;
  public String country;
  public String region;
  public String state;
  public String timezone;
  public String description;
  public boolean visible = true;
  public boolean published = true;
  public StationAlias[] pieces;
  public String[] aliases;
  public String[] groupCodes;
  public boolean active;
  public boolean deleted;
  public int typeId;
  public int rank;
  public HashMap attributes;
  public String remarks;
  public String folder;
  
  /**
   * Throws ClassCastException for anything that is not a Station.
   */
  @Override
  public int compareTo(Object o) {
    return compareByCode((Station) o);
  }
  
  public int compareByCode(Station station) {
    return code.compareTo(station.code);
  }
  
  /**
   * Compares the code to another Station.
   *
   * @param o The object which should be compared to.
   *
   * @return True if both are stations with the same code; otherwise false.
   */
  @Override
  public boolean equals(Object o) {
    if (o instanceof Station) {
      return compareByCode((Station) o) == 0;
    }
    return false;
  }
  
  /**
   * Hashes only code, so it agrees with equals. Stations with equal codes collapse in a HashSet.
   */
  @Override
  public int hashCode() {
    return Objects.hash(code);
  }
}

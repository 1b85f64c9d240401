package app.model;

import java.io.Serializable;

/**
 * Redirect reference for stations.
 */
public class StationAlias implements Serializable {
  /**
   * The original name of this station.
   */
  public String target;
  
  /**
   * The secondary name of this station.
   */
  public String alias;
}

package app.model;

import java.io.Serializable;

/**
 * A link between two features of an airport map, by their numeric ids.
 */
public class FeatureLink implements Serializable {
    public int fromId;
    public int toId;
    public boolean crossesRunway;

    public FeatureLink(int fromId, int toId, boolean crossesRunway) {
        this.fromId = fromId;
        this.toId = toId;
        this.crossesRunway = crossesRunway;
    }
}

/*
 * Links a labelled source and origin point to a target; the constructor leaves target null and
 * bidirectional false.
 */
package app.model;

import java.io.Serializable;

public class Connection implements Serializable {

    public String source;
    public String label;
    public Point2 origin;

    public Point2 target;
    public boolean bidirectional;

    public Connection(String source, String label, Point2 origin) {
        this.source = source;
        this.label = label;
        this.origin = origin;
    }
}

/*
 * Names a group and keeps its members in an untyped set that starts empty.
 */
package app.model;

import java.util.HashSet;

public class NodeGroup {
    public String name;
    public HashSet members;

    public NodeGroup(String name) {
        this.name = name;
        this.members = new HashSet();
    }
}

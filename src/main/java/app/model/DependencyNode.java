/*
 * Graph vertex identified by a string id, storing the ids of the nodes it points to as plain
 * strings that DependencyGraph resolves through findNode.
 */
package app.model;

import java.util.ArrayList;
import java.util.List;

public class DependencyNode {
  private String nodeId;
  private List neighbors;
  
  public DependencyNode(String nodeId) {
    this.nodeId = nodeId;
    this.neighbors = new ArrayList();
  }
  
  public void addNeighbor(String node) {
    neighbors.add(node);
  }
  
  public String getNodeId() {
    return nodeId;
  }
  
  public List getNeighbors() {
    return neighbors;
  }
  
  @Override
  public boolean equals(Object o) {
    // Equality uses only the id, so neighbor lists are ignored.
    if (o instanceof DependencyNode) {
      return ((DependencyNode) o).nodeId.equals(this.nodeId);
    }
    
    return false;
  }
  
  @Override
  public String toString() {
    return "DependencyNode{"+"id="+nodeId+", neighbors="+neighbors+"}\n";
  }
}

/*
 * Holds a list of DependencyNode objects whose neighbors are node ids, and orders them with a
 * depth-first topological sort. topologicalSort first marks every node unvisited, then visit
 * recurses into each unvisited neighbor before appending the node itself, so a node lands in the
 * result after everything it reaches.
 */
package app.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DependencyGraph {
  private List nodes;
  
  public DependencyGraph() {
    nodes = new ArrayList();
  }
  
  private static void visit(DependencyGraph tree, String node, Map map, List result) {
    map.put(node, true);
    
    DependencyNode original = tree.findNode(node);
    for (String edge : (List<String>)original.getNeighbors()) {
      try {
        // Neighbor ids not in the graph map to null and are skipped; a node is marked true on
        // entry, so it is not entered again, which also stops recursion around a cycle.
        if (map.get(edge) != null && !(boolean) map.get(edge)) {
          visit(tree, edge, map, result);
        }
      }
      catch (Exception e) {
        System.err.println(edge);
        e.printStackTrace();
      }
    }
    
    result.add(node);
  }
  
  public static List topologicalSort(DependencyGraph g) {
    int size = g.size();
    ArrayList result = new ArrayList();
    Map visited = new HashMap();
    String node;
    
    for (DependencyNode n : (List<DependencyNode>)g.getNodes()) {
      visited.put(n.getNodeId(), false);
    }
    
    for (DependencyNode n : (List<DependencyNode>)g.getNodes()) {
      node = n.getNodeId();
      if (!(boolean) visited.get(node)) {
        visit(g, node, visited, result);
      }
    }
    
    return result;
  }
  
  public void addNode(DependencyNode a) {
    nodes.add(a);
  }
  
  /**
   * Linear scan that returns the first node with the id, or null.
   */
  public DependencyNode findNode(String code) {
    for (DependencyNode a : (List<DependencyNode>)getNodes()) {
      if (a.getNodeId().equals(code)) {
        return a;
      }
    }
    
    return null;
  }
  
  public List getNodes() {
    return nodes;
  }
  
  public int size() {
    return nodes.size();
  }
  
  @Override
  public String toString() {
    return "DependencyGraph{nodes="+nodes+"}";
  }
}

/*
 * A serializable set of Long counts under a name, one per type string; putCount replaces any
 * earlier count for that type.
 */
package app.model;

import java.io.Serializable;
import java.util.HashMap;

public class NamedTally implements Serializable {
  private String name;
  private HashMap counts;
  
  public NamedTally(String name) {
    this.name = name;
    this.counts = new HashMap();
  }
  
  public void putCount(String type, Long count) {
    counts.put(type,count);
  }
  
  public Long getCount(String type) {
    // Returns null for a type that was never put.
    return (Long) counts.get(type);
  }
  
  public String getName() {
    return name;
  }
  
  @Override
  public boolean equals(Object o) {
    if (o instanceof NamedTally) {
      return ((NamedTally) o).name.equals(this.name);
    }
    
    return false;
  }
}

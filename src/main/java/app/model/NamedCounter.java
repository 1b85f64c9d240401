/*
 * A serializable counter tied to a name, starting at zero; increment adds one and setCount
 * overwrites the value.
 */
package app.model;

import java.io.Serializable;

public class NamedCounter implements Serializable {
  private String name;
  private long count;
  
  public NamedCounter(String name) {
    this.name = name;
    this.count = 0l;
  }
  
  public long getCount() {
    return count;
  }
  
  public String getName() {
    return name;
  }
  
  public void increment() {
    count++;
  }
  
  public void setCount(long count) {
    this.count = count;
  }
  
  @Override
  public boolean equals(Object o) {
    // Two counters are equal when their names match, whatever their counts.
    if (o instanceof NamedCounter) {
      return ((NamedCounter) o).name.equals(this.name);
    }
    
    return false;
  }
}

package app.model;

import java.util.ArrayList;

/**
 * An Annotation object is merely a class used to store information and temporal data of the annotations in flight plans.
 * 
 * @see app.model.FlightPlan
 */
public class Annotation {
  
  /**
   * The label of this annotation.
   */
  
  public String label;
  
  /**
   * A brief description or explanation as to what is normally 
   * indicated by this annotation.
   */
  
  public String note;
  
  /**
   * The order in which this annotation is listed in the flight plan.
   */
  
  public int rank;
  
  
  /* Time Ranges */
  
  /**
   * The start time.
   */
  
  public long startTime;
  
  /**
   * The end time.
   */
  
  public long endTime;
  
  
  /* Time interval */
  
  /**
   * The amount of time this note represents.
   */
  
  public double weight;
  
  /**
   * Sub-notations
   */
  
  public ArrayList children;
  
  /**
   * The type of flight plan this applies to.
   */
  
  public FlightPlan.FlightRules format;
  
  /**
   * children is never null after construction. The times default to 0, weight to 0.0 and format to
   * null until assigned.
   */
  public Annotation() {
    children = new ArrayList();
  }
}

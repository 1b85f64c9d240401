/*
 * Serializable plan with rules, status, timing, notes, and one queue and one count per
 * Assignment.FlightMode value. The constructor fills every queue with an empty list and sizes
 * counts to match.
 */
package app.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.UUID;

public class FlightPlan implements Serializable
{
	public enum FlightRules
	{
		VFR,
		IFR
	}
	
	public enum FlightStatus
	{
		STARTED,
		FINISHED
	}
	
	public UUID uuid;
	public double distance;
	public long duration;
	/**
	 * Sized by the number of FlightMode values, so adding a mode adds a queue.
	 */
	public ArrayList[] queues = new ArrayList[Assignment.FlightMode.values().length];
	public int[] counts; 
	public FlightStatus status;
	public String notes;
	public long startTime;
	public long endTime;
	public FlightRules rules;
	public int priority;
	
	public FlightPlan()
	{
		for(int i = 0; i < Assignment.FlightMode.values().length; i++)
			queues[i] = new ArrayList();
		counts = new int[Assignment.FlightMode.values().length];
	}
	
	public int getTotalCount()
	{
		// Sums all counts; for example, {2, 0, 5} gives 7.
		int total = 0;
		
		for(int c : counts)
			total += c;
		
		return total;
	}
}

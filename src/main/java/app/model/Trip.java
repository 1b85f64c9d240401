/*
 * Serializable trip with callsign, aircraft, endpoints, altitude and procedure type. The
 * constructor starts an empty waypoint set, created holds the construction time, and startMillis
 * starts at 0.
 */
package app.model;

import java.io.Serializable;
import java.util.Date;
import java.util.HashSet;
import java.util.UUID;

public class Trip implements Serializable
{
	public UUID uuid;
	public String callsign;
	public String aircraft;
	public String departure;
	public String arrival;
	public int altitude;
	public Assignment.FlightMode procedureType;
	public HashSet waypoints;
	public long startMillis = 0;
	public Date created = new Date();
	
	public Trip(Assignment.FlightMode procedureType)
	{
		this.procedureType = procedureType;
		this.waypoints = new HashSet();
	}
}

/*
 * Serializable point with name, identifier, label, type, level, position, altitude, speed, heading
 * and an untyped payload.
 */
package app.model;

import java.io.Serializable;

public class Fix implements Serializable
{
	public String name;
	public String identifier;
	public String label;
	public String type;
	public int level;
	public double latitude;
	public double longitude;
	public double altitude;
	public double speed;
	public double heading;
	public Object payload;
}

/*
 * Plain serializable airport record with identity UUIDs, names, location strings, aliases and
 * tags; defaultType starts as "FAA".
 */
package app.model;

import java.io.Serializable;
import java.util.HashSet;
import java.util.UUID;

public class AirportRecord implements Serializable
{
	public boolean active;
	public HashSet tags = new HashSet();
	public String[] aliases;
	public UUID guid;
	public UUID parentGuid;
	public String code;
	public String name;
	public String city;
	public String country;
	public String defaultType = "FAA";
}

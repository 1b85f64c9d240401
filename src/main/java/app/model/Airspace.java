/*
 * Serializable holder for an airspace's code, name, region and active flag.
 */
package app.model;

import java.io.Serializable;

public class Airspace implements Serializable
{
	public boolean active;
	public String code;
	public String name;
	public String region;
}

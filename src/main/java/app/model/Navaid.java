/*
 * Large serializable record for a facility linked to a User. It carries identifiers, contact and
 * location text, permission and display flags, and a tower Station. Identity rests on uuid alone:
 * equals and hashCode both use it. Natural ordering through compareTo uses the order field
 * instead, so two entries can sort as equal yet differ. matchesCode compares a code with the
 * linked user's role.
 */
package app.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

public class Navaid implements Serializable, Comparable
{
	public User user;
	public UUID uuid;
	public String email;
	public String phone;
	public String name;
	
	/**
	 * Untyped list; nothing here fills it, so it stays null until set.
	 */
	public ArrayList children;
	
	public String fax;
	public String type;
	public String icao;
	public String faa;
	public String iata;
	public String county;
	public String state;
	public String country;
	public int elevation;
	public int priority;
	public String website;
	public String wikiUrl;
	public String latText;
	public String lonText;
	public String zone;
	public int length;
	public String operator;
	public boolean active;
	public String owner;
	public int order;
	public int status;
	public String elevText;
	public boolean visible = true;
	public boolean hidden = false;
	public boolean locked = false;
	public boolean enabled = false;
	public String description = "";
	public String summary = "";
	public Setting weather; 
	public boolean canEdit = true;
	public boolean canView = true;
	public boolean canDelete = true;
	public int level = 1;
	public boolean selected = false;
	public boolean checked = false;
	public InputMode inputMode;
	public Station tower;
	public String notes;
	public int version = 1;
	public String city;
	public String remark;
	public String[] aliases;
	public int count = 1;
	public String frequency;
	public String mapRef;
	public String progressBadge, attemptsEmail;
	public int rank;

	public boolean dirty = false;
	
	/**
	 * Both maps start null.
	 */
	public HashMap cache;
	public HashMap lookup;
	
	public Navaid(User user)
	{
		this.user = user;
	}
	
	public boolean equals(Object other)
	{
		if(other instanceof Navaid)
		{
			Navaid otherNav = (Navaid)other;
			// Expects the argument's uuid to be set; this side's uuid may be null.
			if(otherNav.uuid.equals(this.uuid))
				return true;
		}
		
		return false;
	}
	
	public int hashCode()
	{
		return uuid == null ? 0 : uuid.hashCode();
	}
	
	/**
	 * Compares the argument with the linked user's role, ignoring case, so "trainer" matches role
	 * "TRAINER". Without a user or role it returns false.
	 */
	public boolean matchesCode(String code)
	{
		if(user != null && user.role != null)
		{
			return user.role.equalsIgnoreCase(code);
		}
		
		return false;
	}
	
	public int compareTo(Object other)
	{
		return this.compareOrder((Navaid)other);
	}
	
	/**
	 * Ascending by order, with equal orders tying at 0.
	 */
	public int compareOrder(Navaid other)
	{
		if(this.order < other.order)
			return -1;
		else if(this.order > other.order)
			return 1;
		else
			return 0;
	}

	public boolean allowsHelp;
}

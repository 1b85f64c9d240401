/*
 * Serializable account with names, role, contact details, a token list and status flags; enabled
 * starts true, sessionId starts at -1, and the other flags start false.
 */
package app.model;

import java.io.Serializable;
import java.util.ArrayList;

public class User implements Serializable 
{
	public String username;
	public String displayName;
	public String role;
	public String email;
	public String phone;
	public boolean enabled = true;
	public ArrayList tokens;
	public int sessionId = -1;
	public boolean locked = false;
	public boolean banned = false;
	public boolean verified = false;
	
	public User(String username, String displayName, String role)
	{
		this.username = username;
		this.displayName = displayName;
		this.role = role;
		this.tokens = new ArrayList();
	}
	
	/**
	 * Case-insensitive; a null role gives false.
	 */
	public boolean isTrainer()
	{
		return this.role != null && this.role.equalsIgnoreCase("TRAINER");
	}
}

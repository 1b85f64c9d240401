/*
 * A named placeholder whose value arrives later. setValue records the value's class as the type.
 * text, label and getWritten delegate to the value only when the type is set and the value
 * implements the matching interface, otherwise they return null. A directive and a parameter map
 * travel with it, and equality looks only at name and type.
 */
package app.model;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Locale;

public class Variable implements Serializable, WrittenForm, Described, Labeled
{
	private String name;
	private String directive;
	
	/**
	 * Stays null until setValue receives a non-null value; toString treats null as unprocessed.
	 */
	private Class type;
	private Object value;
	
	private HashMap params;
	
	public Variable(String name)
	{
		this.name = name;
		this.type = null;
		this.params = new HashMap();
	}
	
	public String text()
	{
		if(this.type != null)
		{
			// A value that does not implement Described yields null.
			if(this.value != null && this.value instanceof Described)
				return ((Described)this.value).text();
		}
		
		return null;
	}
	
	public String label()
	{
		if(this.type != null)
		{
			if(this.value != null)
			{
				// Labeled wins; a value that is only Described falls back to its spoken text.
				if(this.value instanceof Labeled)
				{
					return ((Labeled)this.value).label();
				}
				else if(this.value instanceof Described)
				{
					return ((Described)this.value).text();
				}
			}
		}
		
		return null;
	}
	
	public String getWritten()
	{
		if(this.type != null)
		{
			if(this.value != null && this.value instanceof WrittenForm)
				return ((WrittenForm)this.value).getWritten();
		}
		
		return null;
	}
	
	public boolean equals(Object other)
	{
		if(other != null && other instanceof Variable)
		{
			Variable otherVar = (Variable)other;
			
			boolean nameEquals = false;
			boolean typeEquals = false;
			
			// A null name on either side never matches, so a nameless variable is not even equal
			// to itself.
			if(otherVar.getName() != null && this.getName() != null)
				nameEquals = otherVar.getName().equals(this.getName());
			
			// Two null types count as equal, so two unprocessed variables with the same name are
			// equal.
			if(otherVar.getType() == null && this.getType() == null)
				typeEquals = true;
			else if(otherVar.getType() != null && this.getType() != null)
				typeEquals = otherVar.getType().equals(this.getType());
			
			if(nameEquals && typeEquals)
				return true;
		}
		
		return false;
	}
	
	public void putParam(String name, Object param)
	{
		// Replaces any earlier parameter stored under the same name.
		this.params.put(name, param);
	}
	
	public String getName()
	{
		return this.name;
	}
	
	public HashMap getParams()
	{
		return this.params;
	}
	
	/**
	 * Sets the value and takes its class as the type.
	 */
	public void setValue(Object value)
	{
		this.value = value;
		// Passing null also clears the type, so text, label and getWritten return null again.
		this.type = (value == null) ? null : value.getClass();
	}
	
	public Object getValue()
	{
		return this.value;
	}
	
	public Class getType()
	{
		return this.type;
	}
	
	public void setDirective(String directive)
	{
		this.directive = directive;
	}
	
	public String getDirective()
	{
		return this.directive;
	}
	
	public String toString()
	{
		// Shows the value's class once the type is set; otherwise shows UNPROCESSED and the
		// parameter count.
		if(this.type != null)
			return String.format("Variable '%s' -- (%s) directive=%s", this.getName(), this.getType().toString(), this.directive);
		else
			return String.format(Locale.US, "Variable '%s' -- (UNPROCESSED) directive=%s, num_params=%d", this.getName(), this.directive, this.params.size());
	}
}

/*
 * Named, serializable list of string items with a separate notes list; both lists start empty, and
 * addItem appends to items only.
 */
package app.model;

import java.io.Serializable;
import java.util.ArrayList;

public class Category implements Serializable
{
	public String name;
	public ArrayList<String> items;
	public ArrayList<String> notes;

	public Category(String name)
	{
		this.name = name;
		this.items = new ArrayList();
		this.notes = new ArrayList();
	}
	
	public void addItem(String item)
	{
		this.items.add(item);
	}
}

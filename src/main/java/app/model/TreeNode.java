/*
 * Mutable tree node with a level, title and marked flag. Children are kept in insertion order, and
 * getChildren returns the live list.
 */
package app.model;

import java.util.ArrayList;
import java.util.List;

public class TreeNode
{
	private List children;
	private int level;
	private String title;
	
	private boolean marked;
	
	public TreeNode(int level, String title)
	{
		this.level = level;
		this.title = title;
		this.children = new ArrayList();
	}
	
	public void addChild(TreeNode child)
	{
		this.children.add(child);
	}
	
	public List getChildren()
	{
		return this.children;
	}
	
	public int getLevel()
	{
		return this.level;
	}
	
	public String getTitle()
	{
		return this.title;
	}
	
	public boolean isMarked()
	{
		return this.marked;
	}
	
	public void setMarked(boolean value)
	{
		this.marked = value;
	}
}

/*
 * Plain, non-serializable holder for a link's kind, target and label strings.
 */
package app.model;

public class LinkInfo
{
	public String kind;
	public String target;
	public String label;
}

/*
 * Serializable bundle of display settings: theme, layout item, size limits, spacing, alignment,
 * line count, padding, an opacity starting at 0 and an empty font family.
 */
package app.model;

import java.io.Serializable;

public class Style implements Serializable
{
	public String theme;
	public MapItem layout;
	public int maxHeight;
	public int maxWidth;
	public int minHeight;
	public int minWidth;
	public int spacing;
	public AircraftSpec alignment;
	public float opacity = 0.0f;
	public String fontFamily = "";
	public int lineCount;
	public int padding;
}

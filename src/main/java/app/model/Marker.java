/*
 * Serializable marker with a position, text and font styling, a size, and per-axis scales
 * defaulting to 13, 11 and 11.
 */
package app.model;

import java.io.Serializable;

public class Marker implements Serializable
{
	public Coordinate position;
	public double scaleX = 13.0;
	public double scaleY = 11.0;
	public double scaleZ = 11.0;
	public String text;
	public String color;
	public int size;
	public String fontName;
}

/*
 * Heading in degrees built on NumberToken. The numeric constructors pass a value normalized to
 * 1..360 to the parent, while degrees keeps the raw number. getWritten zero-pads the parent's
 * value to padWidth before SpokenText.padLeftZeros.
 */
package app.model;

import app.generator.SpokenText;

public class Heading extends NumberToken
{
	private int degrees;
	
	public Heading(long value)
	{
		super(normalizeDegrees((int)value));
		degrees = (int)value;
	}
	
	public Heading(String degrees)
	{
		// The text goes to the parent unnormalized; text that is not an integer leaves degrees at
		// 0.
		super(degrees);
		try
		{
			this.degrees = Integer.parseInt(degrees);
		}
		catch(Exception ex)
		{
		}
	}

	public Heading(int degrees)
	{
		super(normalizeDegrees(degrees));
		this.degrees = degrees;
	}
	
	public int getDegrees()
	{
		return this.degrees;
	}
	
	public String getWritten()
	{
		String val = String.valueOf(this.value);
		StringBuilder builder = new StringBuilder();
		
		if(this.padWidth > 0)
		{
			// A value already at least padWidth long gets no zeros.
			int padLen = this.padWidth - val.length();
			for(int i = 0; i < padLen; i++)
				builder.append("0");
		}
		
		builder.append(val);
		return SpokenText.padLeftZeros(builder.toString());
	}

	/**
	 * Results lie in 1..360. For example, -90 becomes 270, 720 becomes 360 (one subtraction leaves
	 * 360, which is not above 360), and 0 becomes 360.
	 */
	public static int normalizeDegrees(int value)
	{
		while(value < 0)
			value += 360;
		
		while(value > 360)
			value -= 360;
		
		if(value == 0)
			return 360;
		
		return value;
	}
}

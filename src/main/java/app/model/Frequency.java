/*
 * A radio frequency built on DecimalValue, tagged with a facility name and FacilityType.
 * getWritten trims trailing zeros past the first decimal digit. Equality uses the name, compared
 * case-insensitively, and value2.
 */
package app.model;

public class Frequency extends DecimalValue
{
	public enum FacilityType
	{
		APPROACH,
		DEPARTURE,
		CENTER,
		TOWER,
		GROUND,
		CTAF,
		APPROACH_CLEARANCE,
		UNKNOWN
	}
	
	public String name;
	public Frequency.FacilityType type;
	
	/**
	 * Copy of the constructor value kept beside the inherited one; equals compares this field.
	 */
	public double value2;
	
	public Frequency(String name, double value, Frequency.FacilityType type)
	{
		super(value);
		this.name = name;
		this.type = type;
		this.value2 = value;
		// Set after super(value), so this constructor always ends with the FAA standard; the other
		// constructor hands its standard to super.
		this.standard = PhraseStandard.FAA;
	}
	
	public Frequency(String name, double value, Frequency.FacilityType type, PhraseStandard standard)
	{
		super(value, standard);
		this.name = name;
		this.type = type;
		this.value2 = value;
	}
	
	/**
	 * Keeps the first decimal digit even if it is '0', then adds further digits up to the trailing
	 * '0's. E.g. "121.95" stays "121.95" and "118.0" stays "118.0".
	 */
	public String getWritten()
	{
		StringBuilder b = new StringBuilder();
		String s = String.valueOf(this.value);
		
		if(s.contains("."))
		{
			b.append(s.substring(0, s.indexOf(".") + 1));
			b.append(s.charAt(s.indexOf(".") + 1));
			
			int i = s.indexOf(".") + 2;
			// Each remaining suffix is checked against "0*". For example, "122.800" keeps "122.8"
			// and stops once only zeros remain.
			while(i < s.length() && !s.substring(i).matches("0*"))
			{
				b.append(s.charAt(i));
				i++;
			}
		}
		else
			b.append(s);
		
		return b.toString();
	}
	
	public boolean equals(Object other)
	{
		if(!(other instanceof Frequency))
			return false;
		
		Frequency otherFreq = (Frequency)other;
		
		// When only one side has a name the frequencies never match, even with equal values.
		if(this.name != null && otherFreq.name != null)
			return this.name.equalsIgnoreCase(otherFreq.name) && this.value2 == otherFreq.value2;
		else if(this.name == null && otherFreq.name == null && this.value2 == otherFreq.value2)
			return true;
		return false;
	}
}

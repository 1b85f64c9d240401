/*
 * Orders lists by their first Assignment. Each first element's parentId is looked up in the
 * ReportStore, and the Navaid entries found are compared by their order field.
 */
package app.model;

import java.util.ArrayList;
import java.util.Comparator;

public class FirstAirportComparator implements Comparator
{
	private ReportStore airports;
	
	public FirstAirportComparator(ReportStore airports)
	{
		this.airports = airports;
	}
	
	public int compareFirstAirports(ArrayList a, ArrayList b)
	{
		Assignment fa = null;
		Assignment fb = null;
		
		// An empty a, or a first element that is not an Assignment, aborts both reads. That side
		// stays null and the exception is swallowed.
		try
		{
			fa = (Assignment)a.iterator().next();
			fb = (Assignment)b.iterator().next();
		}
		catch(Exception e)
		{	
		}
		
		// A list with a usable first element sorts ahead. When neither side is usable, the result
		// is 0 only if b is empty, else 1.
		if(fa == null || fb == null)
		{
			if(fa != null)
				return -1;
			if(b.isEmpty())
				return 0;
			return 1;
		}
		
		Navaid aa= airports.findEntry(fa.parentId);
		Navaid ab = airports.findEntry(fb.parentId);
		
		// Entries not found in the store sort after found ones.
		if(aa != null && ab != null)
		{
			return aa.compareOrder(ab);
		}
		else if(aa != null)
			return -1;
		else if(ab != null)
			return 1;
		else
			return 0;
	}
	
	public int compare(Object obj1, Object obj2)
	{
		return compareFirstAirports((ArrayList)obj1, (ArrayList)obj2);
	}
}

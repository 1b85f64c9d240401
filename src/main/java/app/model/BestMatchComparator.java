/*
 * Orders BestMatch objects best first: a higher total score wins, then fewer missed answers, and
 * null sorts after non-null.
 */
package app.model;

import java.util.Comparator;

public class BestMatchComparator implements Comparator
{	
	public int compareMatches(BestMatch a, BestMatch b)
	{
		if(a == null || b == null)
		{
			if(a != null)
				return -1;
			return 1;
		}
		
		if(a.getTotalScore() > b.getTotalScore())
			return -1;
		else if(a.getTotalScore() < b.getTotalScore())
			return 1;
		else
		{
			// Example: two matches scoring 10 with 1 and 3 misses; the one with 1 miss sorts
			// first.
			if(a.getMissedCount() < b.getMissedCount())
				return -1;
			else if(a.getMissedCount() > b.getMissedCount())
				return 1;
		}
		
		return 0;
	}
	
	public int compare(Object obj1, Object obj2)
	{
		return compareMatches((BestMatch)obj1, (BestMatch)obj2);
	}
}

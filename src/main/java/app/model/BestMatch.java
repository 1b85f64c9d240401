/*
 * Summarizes one candidate match. The constructor walks the Answer list once, counting answers
 * whose result is not CORRECT and summing every score. The getters expose those totals for
 * BestMatchComparator.
 */
package app.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;

public class BestMatch implements Serializable
{
	private String text;
	private String label;
	private ArrayList matches;
	private int missedCount;
	private int totalScore;
	private int rank;
	
	public BestMatch(ArrayList matches, String text, String label, int rank)
	{
		this.rank = rank;
		this.text = text;
		this.label = label;
		// The list is kept as given, so later changes to it do not update the totals computed
		// below.
		this.matches = matches;
		
		// A null or empty list leaves both missedCount and totalScore at zero.
		if(matches != null && !matches.isEmpty())
		{
			Iterator it = matches.iterator();
			while(it.hasNext())
			{
				Answer a = (Answer)it.next();
				// IGNORE, INCORRECT_ORDER and INCORRECT_EXISTANCE all count as missed.
				if(a.result != Answer.AnswerResult.CORRECT)
					missedCount++;
				totalScore += a.score;
			}
		}
	}
	
	public String getText()
	{
		return this.text;
	}
	
	public ArrayList getMatches()
	{
		return this.matches;
	}
	
	public int getRank()
	{
		return this.rank;
	}
	
	public int getMissedCount()
	{
		return this.missedCount;
	}
	
	public int getTotalScore()
	{
		return this.totalScore;
	}
	
	public String toString()
	{
		return String.format("***** Best match with %d missed word(s) and a total score of %d", this.getMissedCount(), this.getTotalScore());
	}
}

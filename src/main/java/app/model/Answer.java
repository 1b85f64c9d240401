/*
 * An answer with text, a position, a score, a result and a hint source; equality, hashing and
 * natural ordering all rest on text and position.
 */
package app.model;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class Answer implements Serializable, Comparable
{
	public enum AnswerResult
	{
		INCORRECT_ORDER,
		INCORRECT_EXISTANCE,
		CORRECT,
		IGNORE
	}
	
	public enum HintSource
	{
		NONE,
		USER,
		AUTO
	}
	
	public String text;
	public int position;
	public int score;
	public boolean revealed = false;
	public HintSource hintSource = HintSource.NONE;
	public AnswerResult result = AnswerResult.IGNORE;	
	
	/**
	 * Copies by serializing to a byte array and reading it back, so everything reachable must be
	 * serializable. On any exception it prints the stack trace and returns null.
	 */
	public static Answer deepCopy(Answer a)
	{
		try
		{
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			ObjectOutputStream oos = new ObjectOutputStream(bos);
			oos.writeObject(a);

			ByteArrayInputStream bis = new ByteArrayInputStream(bos.toByteArray());
			ObjectInputStream ois = new ObjectInputStream(bis);
			return (Answer) ois.readObject();
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		
		return null;
	}
	
	public int compareTo(Object other)
	{
		return this.compareIndex((Answer)other);
	}
	
	public int compareIndex(Answer other)
	{
		// Ascending by position; for example, positions 2 and 5 give -3.
		return this.position - other.position; 
	}
	
	public boolean equals(Object obj)
	{
		if(obj instanceof Answer)
		{
			Answer other = (Answer)obj;
			
			if(other.text.equals(this.text) && this.compareIndex(other) == 0)
				return true;
		}
		
		return false;
	}
	
	public int hashCode()
	{
		// Mixes the same two fields that equals compares, so equal answers hash alike; a null text
		// counts as 0.
		return 31 * (text == null ? 0 : text.hashCode()) + position;
	}
}

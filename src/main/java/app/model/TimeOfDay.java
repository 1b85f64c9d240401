/*
 * A time of day held as a Date parsed from "HH:mm". getWritten formats it back and appends "Z"
 * unless local is set, and text turns that into words through SpokenText. Arithmetic goes through
 * Calendar and always returns a new instance, except plus with null.
 */
package app.model;

import app.generator.SpokenText;
import java.io.Serializable;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class TimeOfDay implements Serializable, WrittenForm, Described
{
	public Date time;
	public boolean local;
	
	/**
	 * Uses the default time zone, so a parsed time is that hour and minute on the epoch day in
	 * that zone.
	 */
	private DateFormat format = new SimpleDateFormat("HH:mm", Locale.ENGLISH);
	
	public TimeOfDay(int hour, int min)
	{
		try
		{
			// For example, hour 7 and minute 5 parse "07:05"; if parsing fails, the current moment
			// is used.
			time = format.parse(String.format(Locale.US, "%02d:%02d", hour, min));
		}
		catch(Exception ex)
		{
			time = new Date();
		}
	}
	
	public TimeOfDay(Date time)
	{
		this.time = time;
	}
	
	public TimeOfDay(String time)
	{
		try
		{
			// Text that does not match "HH:mm" falls back to the current moment.
			this.time = format.parse(time);
		}
		catch(Exception ex)
		{
			this.time = new Date();
		}
	}
	
	public TimeOfDay plusMinutes(int minutes)
	{
		Calendar cal = Calendar.getInstance();
		cal.setTimeZone(TimeZone.getTimeZone("UTC"));
		cal.setTime(this.time);
		// Moves the underlying Date, so 23:50 plus 20 minutes formats as "00:10"; negative minutes
		// move back.
		cal.add(Calendar.MINUTE, minutes);
		return new TimeOfDay(cal.getTime());
	}
	
	/**
	 * Adds the other time's hour and minute as read in its formatter's time zone. A null argument returns this same
	 * instance.
	 */
	public TimeOfDay plus(TimeOfDay time)
	{
		if(time != null)
		{
			Calendar cal = Calendar.getInstance();
			cal.setTimeZone(TimeZone.getTimeZone("UTC"));
			cal.setTime(this.time);
			Calendar cal2 = Calendar.getInstance();
			// Reads the argument in the same zone it was parsed in, so "01:30" adds exactly 1 hour
			// and 30 minutes.
			cal2.setTimeZone(time.format.getTimeZone());
			cal2.setTime(time.time);
			
			cal.add(Calendar.HOUR, cal2.get(Calendar.HOUR_OF_DAY));
			cal.add(Calendar.MINUTE, cal2.get(Calendar.MINUTE));
			
			return new TimeOfDay(cal.getTime());
		}
		
		return this;
	}
	
	public String getWritten()
	{
		String date = this.format.format(time);
		if(local)
			return date;
		return date + "Z";
	}
	
	public String text()
	{
		// For example, written "14:30Z" becomes "14 30 Zulu" before digitsToWords.
		return SpokenText.digitsToWords(getWritten().replace(":", " ").replace("Z", " Zulu"));
	}
	
	public String toString()
	{
		return String.format(Locale.US, "TIME written=%s, spoken=%s", getWritten(), text());
	}
}

/*
 * Holds an airport identifier code, passed through SpokenText.upperCase on construction, and
 * renders it in two forms: a written form through getWritten and a spoken form through text. When
 * typed is set, both methods first branch on codeType. "FAA" keeps the part after the first space
 * or hyphen, and "ICAO" keeps the part before it plus the last two characters after it. Otherwise
 * the written form may drop spaces or shorten numeric codes. The spoken form instead tries
 * spokenOverride, then the selected prefix and suffix dialog texts, then SpokenText spelling.
 * withForced derives a typed copy from the code's last group.
 */
package app.model;

import app.generator.SpokenText;
import java.io.Serializable;

public class AirportIdent implements Serializable, WrittenForm, Described
{
	/**
	 * Only used by text, and only when selected, with non-empty text, and the code contains a
	 * space.
	 */
	public DialogString prefix;
	public DialogString suffix;
	/**
	 * Lets getWritten shorten a typed numeric code even when it contains a space or hyphen.
	 */
	public boolean forced = false;
	public boolean numeric = false;
	/**
	 * Gates both codeType branches and the typed numeric cases; withForced always sets it.
	 */
	public boolean typed = false;
	/**
	 * Compared case-insensitively with "FAA" and "ICAO"; any other value falls through to the
	 * generic rendering.
	 */
	public String codeType;
	/**
	 * Consulted by text only after both codeType branches, and copied by withForced only when
	 * non-empty.
	 */
	public String spokenOverride;
	
	public String code;
	
	public AirportIdent(String code)
	{
		this.code = SpokenText.upperCase(code);
	}
	
	public AirportIdent withForced(boolean value)
	{
		// Only forced, typed and spokenOverride are set on the copy. Its prefix, suffix, numeric
		// and codeType stay at their defaults, so its codeType branches never run.
		AirportIdent ident = new AirportIdent(SpokenText.extractLastGroup(this.code, value));
		ident.forced = value;
		ident.typed = true;
		if(this.spokenOverride != null && !this.spokenOverride.isEmpty())
			ident.spokenOverride = this.spokenOverride;
		return ident;
	}
	
	public String getWritten()
	{
		// Rewritten only by the last two branches. A non-numeric code such as "KA BCD" has at most
		// three characters before its last space ("KA"), so it becomes "KABCD". A typed numeric
		// code longer than three characters, either without separators or forced, keeps its last
		// three.
		String code = this.code;
		
		if(this.typed && this.codeType != null && !this.codeType.isEmpty() && this.codeType.equalsIgnoreCase("FAA"))
		{
			// Example: "ABC-DEFG" gives post "DEFG", which is cut to "EFG". A code with no space
			// or hyphen returns "".
			String post = "";
			if(this.code.contains(" "))
				post = this.code.substring(this.code.indexOf(" ") + 1);
			else if(this.code.contains("-"))
				post = this.code.substring(this.code.indexOf("-") + 1);
			if(post.length() > 3)
				post = post.substring(post.length() - 3);
			return post;
		}
		else if(this.typed && this.codeType != null && !this.codeType.isEmpty() && this.codeType.equalsIgnoreCase("ICAO"))
		{
			// Example: "K JFK" splits into "K" and "JFK", and the second part is cut to "FK",
			// giving "K FK". With no separator both parts stay empty and a single space is
			// returned.
			String pre = "";
			String post = "";
			if(this.code.contains(" "))
			{
				pre = this.code.substring(0, this.code.indexOf(" "));
				post = this.code.substring(this.code.indexOf(" ") + 1);
			}
			else if(this.code.contains("-"))
			{
				pre = this.code.substring(0, this.code.indexOf("-"));
				post = this.code.substring(this.code.indexOf("-") + 1);
			}
			if(post.length() > 2)
				post = post.substring(post.length() - 2);
			return pre + " " + post;
		}
		else if(this.code.contains(" ") && !this.numeric && (this.code.substring(0, this.code.lastIndexOf(" ")).replace(" ", "").length() <= 3))
			code = this.code.replace(" ", "");
		else if(this.typed && this.numeric && !this.code.trim().contains(" ") && !this.code.trim().contains("-") || 
				this.typed && this.numeric && this.forced)
			if(this.code.length() > 3)
				// the stored code itself is cut down to its last three characters
				code = this.code = this.code.substring(this.code.length() - 3);
		
		return code;
	}
	
	public String text()
	{
		String code = this.code;

		if(this.typed && this.codeType != null && !this.codeType.isEmpty() && this.codeType.equalsIgnoreCase("FAA"))
		{
			// Unlike getWritten, the part after the separator is spelled out whole here, without
			// cutting it to three characters.
			String post = "";
			if(this.code.contains(" "))
				post = this.code.substring(this.code.indexOf(" ") + 1);
			else if(this.code.contains("-"))
				post = this.code.substring(this.code.indexOf("-") + 1);
			return SpokenText.spellOutSuffix(post, true);
		}
		else if(this.typed && this.codeType != null && !this.codeType.isEmpty() && this.codeType.equalsIgnoreCase("ICAO"))
		{
			String pre = "";
			String post = "";
			if(this.code.contains(" "))
			{
				pre = this.code.substring(0, this.code.indexOf(" "));
				post = this.code.substring(this.code.indexOf(" ") + 1);
			}
			else if(this.code.contains("-"))
			{
				pre = this.code.substring(0, this.code.indexOf("-"));
				post = this.code.substring(this.code.indexOf("-") + 1);
			}
			if(post.length() > 2)
				post = post.substring(post.length() - 2);
			
			// A leading part longer than three characters goes through spellOutDigits; shorter
			// ones go through spellOutSuffix without the typed flag.
			String note = "";
			if(pre.length() > 3)
				note = SpokenText.spellOutDigits(pre, true);
			else
				note = SpokenText.spellOutSuffix(pre, false);
			return note + " " + SpokenText.spellOutSuffix(post, false);
		}
		else if(this.spokenOverride != null && !this.spokenOverride.isEmpty())
			return this.spokenOverride;
		
		// Swaps the part before the first space for the prefix text. That result is returned directly
		// when no suffix is selected.
		if(this.prefix != null && this.prefix.selected && this.prefix.text() != null && !this.prefix.text().isEmpty() && code.contains(" "))
		{
			String preCode = code.substring(0, code.indexOf(" "));
			// String.replace swaps every occurrence of preCode, not only the leading one. For
			// example, "KA KAB" with prefix text "Kilo" becomes "Kilo KiloB".
			String replaced = code.replace(preCode, this.prefix.text());
			code = replaced;
			
			if(this.suffix == null || !this.suffix.selected)
				return replaced;
		}
		
		if(this.suffix != null && this.suffix.selected && this.suffix.text() != null && !this.suffix.text().isEmpty())
		{
			// Taken from the stored code, not from the prefix-replaced local copy. Without a
			// space, indexOf is -1 and postCode is the whole code. Example: "KA BCD" with suffix
			// "Bravo" gives "KA Bravo".
			String postCode = this.code.substring(this.code.indexOf(" ") + 1);
			return code.replace(postCode, this.suffix.text());
		}
		
		if(this.typed && this.numeric && !code.trim().contains(" ") && !code.trim().contains("-"))
			return SpokenText.spellOutSuffix(code, true);
		else if(this.numeric && !code.trim().contains(" ") && !code.trim().contains("-"))
			return SpokenText.spellOutSuffix(code, false);
		// Reached for non-numeric codes and for numeric codes that contain a space or hyphen.
		// Plain numeric codes use spellOutSuffix above, with the typed flag passed through.
		return SpokenText.spellOutDigits(code, true);
	}
	
	public String toString()
	{
		// Shows the stored code, which an earlier getWritten call may already have shortened.
		return this.code;
	}
}

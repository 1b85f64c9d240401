/*
 * Serializable attachment reference whose identity is its url, with a type, source, description,
 * owner and display title.
 */
package app.model;

import java.io.Serializable;

public class Attachment2 implements Serializable
{
	public enum AttachmentType
	{
		IMAGE,
		YOUTUBE,
		AUDIO,
		PDF,
		URL;
	}
	
	public AttachmentType type;
	public String url;
	public String source;
	public String description;
	public String owner;
	public String displayTitle;

	public Attachment2(String url)
	{
		this.url = url;
	}
	
	/**
	 * Equal on url alone, ignoring type, source and the other fields.
	 */
	public boolean equals(Object obj)
	{
		if(obj instanceof Attachment2)
			return ((Attachment2)obj).url.equals(url);
		return false;
	}

	public int hashCode()
	{
		// Hashes url alone to stay consistent with equals; a null url hashes to 0.
		return url == null ? 0 : url.hashCode();
	}
}

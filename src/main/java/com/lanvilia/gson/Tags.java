package com.lanvilia.gson;

import java.io.Serializable;

/**
 * A dream tag: its type ("generic", "person", "symbol", "facebook-friend"), its data (the text, or
 * a friend's Facebook id) and, for symbols, the decimal code of its glyph in the icon font.
 */
public class Tags implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String type;
	private String data;
	private String glyphCode;

	public Tags setType(String Data)
	{
		this.type = Data;
		return this;
	}

	public Tags setData(String Data)
	{
		this.data = Data;
		return this;
	}

	public String getType()
	{
		return this.type == null ? "" : this.type;
	}

	public String getData()
	{
		return this.data == null ? "" : this.data;
	}

	public String getGlyphCode()
	{
		return this.glyphCode;
	}

	/**
	 * True when the data holds the search text, ignoring case, and the search has at least
	 * MinLength characters.
	 */
	public boolean isLike(String SearchFor, final int MinLength)
	{
		String search = SearchFor.trim().toLowerCase();
		return search.length() >= MinLength && search.length() > 0 && getData().toLowerCase().contains(search);
	}

	/**
	 * Tags with the same type and data, ignoring case, are the same tag.
	 */
	public boolean equals(Tags tag)
	{
		return tag != null && tag.getType().equalsIgnoreCase(getType()) && tag.getData().trim().equalsIgnoreCase(getData().trim());
	}
}

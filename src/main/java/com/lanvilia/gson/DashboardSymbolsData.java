package com.lanvilia.gson;

import java.io.Serializable;

/**
 * One symbol name, its count and its glyph code.
 */
public class DashboardSymbolsData implements Serializable
{
	private static final long serialVersionUID = 1L;
	private String name;
	private int count;
	private String glyphCode;

	public String getName() {
		return name;
	}
	public int getCount() {
		return count;
	}
	public String getGlyphCode() {
		return glyphCode;
	}
}

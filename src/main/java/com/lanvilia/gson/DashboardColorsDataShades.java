/*
 * One shade of a color, with a name, a count and a hex code that getColor turns into an Android
 * color int.
 */
package com.lanvilia.gson;

import android.graphics.Color;

import java.io.Serializable;

public class DashboardColorsDataShades implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String name;
	private String code;
	private int count;

	public String getName() {
		return name;
	}

	public String getCode() {
		return code;
	}

	public int getCount() {
		return count;
	}
	
	/**
	 * Expects code in "#RRGGBB" form, so "#1E90FF" gives rgb(30, 144, 255). A code shorter than
	 * seven characters makes substring throw.
	 */
	public int getColor()
	{
		int Red = Integer.valueOf( this.code.substring(1, 3), 16 );
		int Green = Integer.valueOf( this.code.substring(3, 5), 16);
		int Blue = Integer.valueOf( this.code.substring(5, 7), 16);
		
		return Color.rgb(Red, Green, Blue);
	}
}

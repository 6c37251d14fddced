/*
 * Holds a total and an array of per-color counts, and picks the color with the highest count
 * either as a name or as an Android color int.
 */
package com.lanvilia.gson;

import android.graphics.Color;

import java.io.Serializable;

public class DashboardColors implements Serializable
{
	private static final long serialVersionUID = 1L;

	private int total;
	private DashboardColorsData[] data;

	public int getTotal() {
		return total;
	}

	public DashboardColorsData[] getData() {
		return data;
	}
	
	/**
	 * Only a strictly higher count replaces the current pick, so ties keep the earlier entry. If
	 * no count is above 0 the name keeps its initial value.
	 */
	public String getTopColorName()
	{
		int highcount = 0;
		String name = "";
		
		for (int i=0; i<data.length; i++)
		{
			if (data[i].getCount() > highcount)
			{
				highcount = data[i].getCount();
				name = data[i].getName();
			}
		}
		return name;
	}	
	
	/**
	 * Uses the same scan but returns the first shade's color of the winning entry, or gray rgb(80,
	 * 80, 80) when no count is above 0. The winning entry must have at least one shade.
	 */
	public int getTopColor()
	{
		int highcount = 0;
		int color = Color.rgb(80, 80, 80);
		
		for (int i=0; i<data.length; i++)
		{
			if (data[i].getCount() > highcount)
			{
				highcount = data[i].getCount();
				color = data[i].getShades()[0].getColor();
			}
		}
		return color;
	}
}

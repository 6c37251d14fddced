/*
 * One color category with its name, its count and its shades; DashboardColors compares count
 * across entries and uses the first shade of the winner.
 */
package com.lanvilia.gson;

import java.io.Serializable;

public class DashboardColorsData implements Serializable
{

	private static final long serialVersionUID = 1L;

	private int count;
	private String name;
	private DashboardColorsDataShades[] shades;

	public String getName() {
		return name;
	}

	public int getCount() {
		return count;
	}

	public DashboardColorsDataShades[] getShades() {
		return shades;
	}
}

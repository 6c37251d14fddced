/*
 * Holds a total and an array of themes, each theme being a name with a count.
 */
package com.lanvilia.gson;

import java.io.Serializable;

public class DashboardThemes implements Serializable
{

	private static final long serialVersionUID = 1L;

	private int total;
	private DashboardThemesData[] data;
	
	public int getTotal() {
		return total;
	}
	public DashboardThemesData[] getData() {
		return data;
	}
	
}

/*
 * One theme as a name and how many times it was counted.
 */
package com.lanvilia.gson;

import java.io.Serializable;

public class DashboardThemesData implements Serializable
{
	private static final long serialVersionUID = 1L;
	private String name;
	private int count;
	
	public String getName() {
		return name;
	}
	public int getCount() {
		return count;
	}

}

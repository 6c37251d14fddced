/*
 * Holds a total and an array of generic entries, each returned as is by its getter.
 */
package com.lanvilia.gson;

import java.io.Serializable;

public class DashboardGenerics implements Serializable
{
	private static final long serialVersionUID = 1L;
	
	private int total;
	private DashboardGenericsData[] data;
	
	public int getTotal() {
		return total;
	}
	public DashboardGenericsData[] getData() {
		return data;
	}
}

/*
 * Holds a total and an array of people entries, each returned as is by its getter.
 */
package com.lanvilia.gson;

import java.io.Serializable;

public class DashboardPeople  implements Serializable
{
	private static final long serialVersionUID = 1L;
	
	private int total;
	private DashboardPeopleData[] data;
	
	public int getTotal() {
		return total;
	}
	public DashboardPeopleData[] getData() {
		return data;
	}
}

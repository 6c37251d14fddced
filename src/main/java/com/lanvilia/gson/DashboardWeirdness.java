/*
 * Holds the five weirdness-level counts in data and a total that DashboardWeirdnessData's percent
 * methods can take as their divisor.
 */
package com.lanvilia.gson;

import java.io.Serializable;

public class DashboardWeirdness implements Serializable
{

	private static final long serialVersionUID = 1L;

	private DashboardWeirdnessData data;
	private int total;
	
	public int getTotal() {
		return total;
	}
	public DashboardWeirdnessData getData() {
		return data;
	}

}

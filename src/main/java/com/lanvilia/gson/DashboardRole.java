/*
 * Holds role counts in data and a total that DashboardRoleData's percent methods can take as their
 * divisor.
 */
package com.lanvilia.gson;

import java.io.Serializable;

public class DashboardRole implements Serializable
{
	private static final long serialVersionUID = 1L;

	private int total;
	private DashboardRoleData data;
	
	public int getTotal() {
		return total;
	}
	public DashboardRoleData getData() {
		return data;
	}
}

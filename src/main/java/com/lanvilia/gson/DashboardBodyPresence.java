/*
 * Wraps the body-presence counts in data together with a presence value and a total; the percent
 * methods of DashboardBodyPresenceData take a total as their divisor.
 */
package com.lanvilia.gson;

import java.io.Serializable;

public class DashboardBodyPresence implements Serializable
{

	private static final long serialVersionUID = 1L;
	
	private DashboardBodyPresenceData data;
	private int presence;
	private int total;
	
	public int getTotal() {
		return total;
	}

	public int getPresence() {
		return presence;
	}

	public DashboardBodyPresenceData getData() {
		return data;
	}

}

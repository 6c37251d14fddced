/*
 * Holds a total and an array of per-emotion entries, each returned as is by its getter.
 */
package com.lanvilia.gson;

import java.io.Serializable;

public class DashboardEmotions implements Serializable
{
	private static final long serialVersionUID = 1L;
	
	private int total;
	private DashboardEmotionsData[] data;
	
	public int getTotal() {
		return total;
	}
	public DashboardEmotionsData[] getData() {
		return data;
	}

}

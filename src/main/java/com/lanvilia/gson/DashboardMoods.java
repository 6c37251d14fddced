/*
 * Holds the three mood counts in data and a total that DashboardMoodsData's percent methods can
 * take as their divisor.
 */
package com.lanvilia.gson;

import java.io.Serializable;

public class DashboardMoods implements Serializable
{

	private static final long serialVersionUID = 1L;

	private DashboardMoodsData data;
	private int total;
	
	public int getTotal() {
		return total;
	}
	public DashboardMoodsData getData() {
		return data;
	}

}

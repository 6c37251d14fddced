/*
 * Holds one count and splits a total into the percent it covers and the remainder.
 */
package com.lanvilia.gson;

import java.io.Serializable;

public class DashboardRoleData implements Serializable
{
	private static final long serialVersionUID = 1L;
	
	private int main;
	
	public int getMain()
	{
		return main;
	}
	
	public int getMainPercent(int total)
	{
		return total==0?0:(main * 100) / total;
	}
	
	/**
	 * Always 100 minus the main percent, so main=1 and total=3 gives 33 and 67. A total of 0 gives
	 * 0 and 100.
	 */
	public int getNotMainPercent(int total)
	{
		return 100 - getMainPercent(total);
	}
}

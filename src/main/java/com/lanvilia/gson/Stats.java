/*
 * Serializable holder of dream statistics with getters only; two of the getters reshape their
 * values for display.
 */
package com.lanvilia.gson;

import java.io.Serializable;

public class Stats  implements Serializable
{
	private static final long serialVersionUID = 1L;
	
	private int totalDreams, globalTotalDreams;
	private double dreamAveragePerWeek, dreamerActivityPercentage;
	private String dreamiestDay, dreamiestMonth, dreamerCategory;

	public int getTotalDreams()
	{
		return this.totalDreams;
	}
	
	public int getTotalGlobalTotalDreams()
	{
		return this.globalTotalDreams;
	}
	
	public double getTotalDreamAveragePerWeek()
	{
		return this.dreamAveragePerWeek;
	}
	
	public String getTotalDreamiestDay()
	{
		return this.dreamiestDay;
	}
	
	/**
	 * Turns a full weekday name, in any case, into a three-letter upper-case code, for example
	 * "Sunday" gives "SUN"; null gives "" and any other text gives "unknown".
	 */
	public String getTotalDreamiestWeekDay()
	{
		return this.dreamiestDay == null? "" :
			this.dreamiestDay.toLowerCase().equals("sunday") ? "SUN" :
				this.dreamiestDay.toLowerCase().equals("monday") ? "MON" :
				this.dreamiestDay.toLowerCase().equals("tuesday") ? "TUE" :
				this.dreamiestDay.toLowerCase().equals("wednesday") ? "WED" :
				this.dreamiestDay.toLowerCase().equals("thursday") ? "THU" :
				this.dreamiestDay.toLowerCase().equals("friday") ? "FRI" :
				this.dreamiestDay.toLowerCase().equals("saturday") ? "SAT" : "unknown";
	}
	
	public String getTotalDreamiestMonth()
	{
		// A null or empty month becomes "unknown"; other values pass through unchanged.
		return this.dreamiestMonth != null && !this.dreamiestMonth.equals("") ? this.dreamiestMonth : "unknown";
	}
	
	public String getTotalDreamerCategory()
	{
		return this.dreamerCategory;
	}
	
	public double getTotalDreamerActivityPercentage()
	{
		return this.dreamerActivityPercentage;
	}
}

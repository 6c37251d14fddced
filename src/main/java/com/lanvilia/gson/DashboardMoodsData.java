/*
 * Holds good, neutral and bad counts and turns each one into a whole-number percent of a
 * caller-given total.
 */
package com.lanvilia.gson;

import java.io.Serializable;

public class DashboardMoodsData implements Serializable
{
	private static final long serialVersionUID = 1L;
	
	private int good;
	private int neutral;
	private int bad;
	
	public int getGood() {
		return good;
	}
	public int getNeutral() {
		return neutral;
	}
	public int getBad() {
		return bad;
	}
	
	public int getGoodPercent(int tot) {
		// A total of 0 or less returns 0 instead of dividing. Otherwise the result truncates, so
		// good=2 and tot=3 gives 66.
		return tot<=0?0:((this.good*100)/tot);
	}
	public int getNeutralPercent(int tot) {
		return tot<=0?0:((this.neutral*100)/tot);
	}
	public int getBadPercent(int tot) {
		return tot<=0?0:((this.bad*100)/tot);
	}
	/**
	 * Takes the largest of the three counts, so good=1, neutral=5, bad=2 and tot=8 gives 500/8,
	 * which is 62.
	 */
	public int getBestPercent(int tot) {
		return tot<=0?0:((Math.max(this.good, Math.max(this.neutral, this.bad))*100)/tot);
	}
}

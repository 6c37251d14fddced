/*
 * Holds counts for five weirdness levels and converts them into whole-number percents of a
 * caller-given total, either one at a time or as a map ordered from the highest percent down. The
 * map keys (very_high, high, medium, low, very_low) differ from the JSON field names, so code that
 * reads the map must use these keys.
 */
package com.lanvilia.gson;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class DashboardWeirdnessData implements Serializable
{

	private static final long serialVersionUID = 1L;
	
	private int vlow;
	/**
	 * Maps the JSON key "vhigh" onto vhighField explicitly.
	 */
	@SerializedName("vhigh")
	private int vhighField;
	private int high;
	private int low;
	private int med;
	
	public int getVeryLow() {
		return vlow;
	}
	public int getVeryHigh() {
		return vhighField;
	}
	public int getHigh() {
		return high;
	}
	public int getLow() {
		return low;
	}
	public int getMedium() {
		return med;
	}

	/**
	 * None of these percent methods checks the total, so it must not be 0. Each truncates, so
	 * med=1 and total=3 gives 33.
	 */
	public int getVeryLowPercent(int total) {
		return (this.vlow * 100) / total;
	}
	public int getVeryHighPercent(int total) {
		return (this.vhighField * 100) / total;
	}
	public int getHighPercent(int total) {
		return (this.high * 100) / total;
	}
	public int getLowPercent(int total) {
		return (this.low * 100) / total;
	}
	public int getMediumPercent(int total) {
		return (this.med * 100) / total;
	}
	
	/**
	 * The five percents are written into listMap before putAll, because the TreeMap's comparator
	 * sorts by reading values from listMap. With total 0 or below the map is empty. Truncation can
	 * leave the sum under 100: vlow=1, high=1, low=1 and total=3 gives 33 three times, so the five
	 * values add up to 99.
	 */
	public Map<String, Integer> getOrderedPercentList(int total) {
		Map<String, Integer> listMap = new HashMap<String, Integer>();
		ValueComparator vc =  new ValueComparator(listMap);
		TreeMap<String, Integer> sortedListMap = new TreeMap<String, Integer>(vc);
		
		if (total > 0)
		{
			listMap.put("very_high", this.getVeryHighPercent(total));
			listMap.put("high", this.getHighPercent(total));
			listMap.put("medium", this.getMediumPercent(total));
			listMap.put("low", this.getLowPercent(total));
			listMap.put("very_low", this.getVeryLowPercent(total));
			
			sortedListMap.putAll(listMap);
		}
		return sortedListMap;
	}
	
	/**
	 * Orders the level keys by their percent in base, highest percent first.
	 */
	class ValueComparator implements Comparator<String> {

	    Map<String, Integer> base;
	    public ValueComparator(Map<String, Integer> base) {
	        this.base = base;
	    }

	    public int compare(String a, String b) {
	        // Equal percents are ordered by key, so levels with equal percents are all kept and
	        // each can still be looked up. For high=3, low=1 and
	        // total=4, high (75) comes before low (25).
	        if (base.get(a) > base.get(b)) {
	            return -1;
	        } else if (base.get(a) < base.get(b)) {
	            return 1;
	        }
	        return a.compareTo(b); // 0 only for the same key
	    }
	}
}

/*
 * Holds four body-presence counts and turns them into whole-number percents of a caller-given
 * total, either one at a time or as a map ordered from the largest percent down.
 */
package com.lanvilia.gson;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class DashboardBodyPresenceData implements Serializable
{

	private static final long serialVersionUID = 1L;

	private int in;
	private int part;
	private int out;
	/**
	 * "else" is a Java keyword, so the JSON key of that name is mapped onto elseField.
	 */
	@SerializedName("else")
	private int elseField;
	
	public int getIn() {
		return in;
	}

	public int getPart() {
		return part;
	}

	public int getOut() {
		return out;
	}

	public int getElse() {
		return elseField;
	}
	
	/**
	 * Integer division truncates, so in=1 and total=3 gives 33. There is no guard here, so total
	 * must not be 0.
	 */
	public int getInPercent(int total) {
		return (this.in * 100) / total;
	}
	
	public int getPartPercent(int total) {
		return (this.part * 100) / total;
	}
	
	public int getOutPercent(int total) {
		return (this.out * 100) / total;
	}
	
	public int getElsePercent(int total) {
		return (this.elseField * 100) / total;
	}
	
	/**
	 * The four percents go into listMap first, then are copied into a TreeMap ordered by
	 * ValueComparator, which reads its percents from listMap. That is why listMap is filled before
	 * putAll. With total 0 or below nothing is added and the map is empty. The returned map keeps
	 * the comparator, so lookups on it read listMap too.
	 */
	public Map<String, Integer> getOrderedPercentList(int total) {
		Map<String, Integer> listMap = new HashMap<String, Integer>();
		ValueComparator vc =  new ValueComparator(listMap);
		TreeMap<String, Integer> sortedListMap = new TreeMap<String, Integer>(vc);
		
		if (total > 0)
		{
			listMap.put("in", this.getInPercent(total));
			listMap.put("out", this.getOutPercent(total));
			listMap.put("part", this.getPartPercent(total));
			listMap.put("else", this.getElsePercent(total));
			
			sortedListMap.putAll(listMap);
		}
		return sortedListMap;
	}
	
	/**
	 * Orders keys by their percent in base, highest percent first.
	 */
	class ValueComparator implements Comparator<String> {

	    Map<String, Integer> base;
	    public ValueComparator(Map<String, Integer> base) {
	        this.base = base;
	    }

	    public int compare(String a, String b) {
	        // Equal percents are ordered by key, so keys with equal percents are all kept and
	        // each can still be looked up. For in=3, part=1 and
	        // total=4, in (75) comes before part (25).
	        if (base.get(a) > base.get(b)) {
	            return -1;
	        } else if (base.get(a) < base.get(b)) {
	            return 1;
	        }
	        return a.compareTo(b); // 0 only for the same key
	    }
	}
}

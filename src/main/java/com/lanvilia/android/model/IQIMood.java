/*
 * Defines three named moods whose name is returned by toString and compared ignoring case.
 */
package com.lanvilia.android.model;

public class IQIMood {
	
	public static IQIMood pleasant = new IQIMood("PLEASANT");
	public static IQIMood neutral = new IQIMood("NEUTRAL");
	public static IQIMood unpleasant = new IQIMood("UNPLEASANT");
	
	public String name;
	/**
	 * Private, so these three constants are the only moods built in code.
	 */
	private IQIMood(String str) {
		name = str;
	}
	
	@Override
	public String toString() {
		return name;
	}
	
	@Override
    public boolean equals(Object mood) {	        	
        return (mood != null && mood instanceof IQIMood) ? name.equalsIgnoreCase(((IQIMood)mood).name) : false;
    }
	
	@Override
	public int hashCode() {
		return name.hashCode();
	}
}

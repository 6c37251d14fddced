/*
 * Defines four named dream types; the name is what toString returns, and equality compares names
 * ignoring case.
 */
package com.lanvilia.android.model;

public class IQIDreamType {
	
	public static IQIDreamType normal = new IQIDreamType("NORMAL");
	public static IQIDreamType recurrent = new IQIDreamType("RECURRENT");
	public static IQIDreamType nightmare = new IQIDreamType("NIGHTMARE");
	public static IQIDreamType lucidDream = new IQIDreamType("LUCID DREAM");
	
	public String name;
	
	/**
	 * Private, so these four constants are the only types built in code.
	 */
	private IQIDreamType(String str) {
		name = str;
	}
	
	@Override
	public String toString() {
		return name;
	}
	
	@Override
    public boolean equals(Object type) {	        	
        return (type != null && type instanceof IQIDreamType) ? name.equalsIgnoreCase(((IQIDreamType)type).name) : false;
    }
	
	@Override
	public int hashCode() {
		return name.hashCode();
	}
}

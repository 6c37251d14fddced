/*
 * Holds a statistics result as lists of simple records: colour counts, recent colour and mood
 * pairs, name and value pairs for several categories, and name and value pairs for general
 * figures.
 */
package com.lanvilia.android.model;

import java.util.List;

public class IQIStatitics {

	public static class Mood {
		public String colour;
		public String mood;
	}

	public static class Obj {
		public String name;
		/**
		 * Typed as Object, so the value may be a number, a string or any other parsed form.
		 */
		public Object value;
	}

	public static class Name {
		public String name;
		public Number value;
	}

	public static class Colour {
		public String colour;
		public Number value;
	}
	
	public List<Colour> colours;
	
	public List<Mood> latest_colours;
	
	public List<Name> emotions;
	
	public List<Name> moods;
	
	public List<Name> roles;
	
	public List<Name> people;
	
	public List<Name> places;
	
	public List<Name> things;
	
	public List<Name> types;
	
	public List<Obj> global;
	
}

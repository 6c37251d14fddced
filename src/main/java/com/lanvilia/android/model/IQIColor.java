/*
 * Defines a fixed palette of colours, each stored as a six-digit hex string without the '#'. The
 * hex string is also the name shown by toString, and equality compares names ignoring case.
 * getColor turns the hex into an Android colour int.
 */
package com.lanvilia.android.model;

import android.graphics.Color;

import java.util.Arrays;
import java.util.List;

public class IQIColor {
	
	/**
	 * Fixed-size list in groups of three per hue, following the group comments. The value 67a4ff
	 * appears twice, so those two entries compare equal and a search such as indexOf returns the
	 * first one.
	 */
	public static List<IQIColor> allColors = Arrays.asList(
			// Blacks & grays
			new IQIColor("000000"),
			new IQIColor("666666"),
			new IQIColor("ffffff"),
			
			// Brownish reds
			new IQIColor("7d3235"),
			new IQIColor("ea222c"),
			new IQIColor("f4977d"),
			
			// Oranges
			new IQIColor("8e492e"),
			new IQIColor("ff6d1c"),
			new IQIColor("ffb26f"),
			
			// Yellows-green
			new IQIColor("976e1c"),
			new IQIColor("fbb62d"),
			new IQIColor("fadba4"),
			
			// Another yellow
			new IQIColor("aaa42b"),
			new IQIColor("f2e92a"),
			new IQIColor("f7f29e"),
			
			// Green-yellow
			new IQIColor("6a7c35"),
			new IQIColor("a4c343"),
			new IQIColor("cfdd9c"),
			
			// Green
			new IQIColor("306d3d"),
			new IQIColor("39b24e"),
			new IQIColor("a4d39d"),	
		
			// Blue-green
			new IQIColor("2a9591"),
			new IQIColor("35dad4"),
			new IQIColor("a4f9f6"),
			
			// Another blue green
			new IQIColor("307b95"),
			new IQIColor("28b6e6"),
			new IQIColor("90d6f7"),
			
			// Another blue
			new IQIColor("1f4295"),
			new IQIColor("0048ff"),
			new IQIColor("67a4ff"),
			
			// Blues/purple
			new IQIColor("2c1a57"),
			new IQIColor("552590"),
			new IQIColor("67a4ff"),
			
			// Blue-purple
			new IQIColor("672569"),
			new IQIColor("923993"),
			new IQIColor("bd94c1"),
			
			// Purple
			new IQIColor("9d0057"),
			new IQIColor("ea1f8f"),
			new IQIColor("f29ec3")
	);
	
	
	/**
	 * Private, so the palette above holds the only colours built in code; name and hex start as
	 * the same string.
	 */
	private IQIColor(String hex) {
		this.name = hex;
		this.hex = hex;
	}
	
	public String name;
	
	public String hex;              

	public int getColor() {
		// Color.parseColor needs the leading '#', and throws IllegalArgumentException when the
		// string is not a valid colour.
		return Color.parseColor("#" + hex);
	}
	
	@Override
	public String toString() {
		return name;
	}
	
	@Override
    public boolean equals(Object color) {	        	
        return (color != null && color instanceof IQIColor) ? name.equalsIgnoreCase(((IQIColor)color).name) : false;
    }
	
	@Override
	public int hashCode() {
		return name.hashCode();
	}
}

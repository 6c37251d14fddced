/*
 * Serializable emotion with a name and a primary flag; getPrimary and isPrimary return the same
 * flag.
 */
package com.lanvilia.gson;

import java.io.Serializable;

public class Emotions implements Serializable
{
	private String name;
	private boolean primary;
	
	public Emotions()
	{
		
	}
	
	public Emotions(String name, boolean primary)
	{
		this.name = name;
		this.primary = primary;
	}
	
	public String getName()
	{
		return this.name;
	}
	
	public boolean getPrimary()
	{
		return this.primary;
	}
	
	public boolean isPrimary()
	{
		return this.primary;
	}
	
	@Override
	public String toString()
	{
		return "name: " + name + " | primary: " + primary;
	}
	
	/**
	 * Takes an Emotions, not an Object, so it is chosen only where the argument's static type is
	 * Emotions; names match after trimming and lower-casing.
	 */
	public boolean equals(Emotions emotion)
	{
		return emotion.getName().trim().toLowerCase().equals(this.name.trim().toLowerCase());
	}
}

/*
 * Pairs an emotion name and count with a fixed lookup from six emotion names to one-character
 * strings.
 */
package com.lanvilia.gson;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class DashboardEmotionsData implements Serializable
{

	private static final long serialVersionUID = 1L;
	private Map<String,String> chMapIco;
	
	private String name;
	private int count;
	public DashboardEmotionsData()
	{
		// Gson uses a no-argument constructor when one exists, so parsed instances also get this
		// map.
		chMapIco = new HashMap<String,String>(); 
		chMapIco.put("joy", "0");
		chMapIco.put("surprise", "1");
		chMapIco.put("anger", "2");
		chMapIco.put("fear", "3");
		chMapIco.put("disgust", "4");
		chMapIco.put("sadness", "5");
	}
	
	public String getIcoCharacter()
	{
		// Returns null for any name other than the six keys above, including a null name.
		return chMapIco.get(name);
	}

	public String getName() {
		return name;
	}
	public int getCount() {
		return count;
	}
}

package com.lanvilia.android.model;

/**
 * A thing, place or person named in a dream; sent as {"name": ...}.
 */
public class IQIWord {

	public String name;

	/**
	 * Used by Gson when a dream is read from JSON.
	 */
	private IQIWord() {
	}

	public IQIWord(String name) {
		this.name = name;
	}
}

package com.lanvilia.gson;

import java.io.Serializable;

/**
 * One person of the dreams: a name, or a friend's Facebook id, and its type.
 */
public class DashboardPeopleData implements Serializable
{
	private static final long serialVersionUID = 1L;
	private String name;
	private String type;

	public String getName() {
		return name;
	}
	public String getType() {
		return type;
	}
}

package com.lanvilia.gson;

import java.io.Serializable;

/**
 * One generic tag name and its count.
 */
public class DashboardGenericsData implements Serializable
{
	private static final long serialVersionUID = 1L;
	private String name;
	private int count;

	public String getName() {
		return name;
	}
	public int getCount() {
		return count;
	}
}

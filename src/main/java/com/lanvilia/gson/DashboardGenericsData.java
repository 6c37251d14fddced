package com.lanvilia.gson;

/**
 * One generic tag name and its count: the same shape as a theme.
 */
public class DashboardGenericsData extends DashboardThemesData
{
	private static final long serialVersionUID = 1L;
}

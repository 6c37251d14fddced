/*
 * Aggregates the statistics as a dream count plus one object per category, each returned as is by
 * its getter. With Gson's default field naming, each field name is the JSON key it is read from,
 * so renaming a field changes which key fills it.
 */
package com.lanvilia.gson;

import java.io.Serializable;

public class Dashboard implements Serializable
{
	private static final long serialVersionUID = 1L;
	
	/**
	 * Any category absent from the parsed data stays null, so callers must check a getter's result
	 * before using it.
	 */
	private int dreamsCount;
	private DashboardMoods moods;
	private DashboardColors colors;
	private DashboardEmotions emotions;
	private DashboardGenerics generics;
	private DashboardPeople people;
	private DashboardSymbols symbols;
	private DashboardBodyPresence bodyPresence; 
	private DashboardRole role;
	private DashboardWeirdness weirdness;
	private DashboardThemes themes;
	
	
	public int getDreamsCount() {
		return dreamsCount;
	}
	public DashboardMoods getDreamsMoods() {
		return moods;
	}
	public DashboardColors getDreamsColors() {
		return colors;
	}
	public DashboardEmotions getDreamsEmotions() {
		return emotions;
	}
	public DashboardGenerics getDreamsGenerics() {
		return generics;
	}
	public DashboardPeople getDreamsPeople() {
		return people;
	}
	public DashboardSymbols getDreamsSymbols() {
		return symbols;
	}
	public DashboardBodyPresence getDreamsBodyPresence() {
		return bodyPresence;
	}
	public DashboardRole getDreamsRole() {
		return role;
	}
	public DashboardWeirdness getWeirdness() {
		return weirdness;
	}
	public DashboardThemes getThemes() {
		return themes;
	}
	
}

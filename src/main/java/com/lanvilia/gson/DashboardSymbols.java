/*
 * Holds a total and an array of symbol entries, each returned as is by its getter.
 */
package com.lanvilia.gson;

import java.io.Serializable;

public class DashboardSymbols implements Serializable
{
	private static final long serialVersionUID = 1L;

	private int total;
	private DashboardSymbolsData[] data;

	public int getTotal() {
		return total;
	}

	public DashboardSymbolsData[] getData() {
		return data;
	}
}

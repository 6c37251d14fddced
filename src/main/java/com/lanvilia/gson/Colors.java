/*
 * Holds one color record (a code plus name, shade and weight strings) and reads the red, green and
 * blue channels out of a "#RRGGBB" code.
 */
package com.lanvilia.gson;

import java.io.Serializable;

public class Colors implements Serializable {
	private String code;
	private String name;
	private String shade;
	private String weight;
	
	public Colors() { }
	
	public Colors(String code) {
		this.code = code;
	}
	
	public String getCode() {
		return code;
	}
	
	public String getName() {
        return name;
    }
	
	public String getShade() {
        return shade;
    }
	
	public String getWeight() {
        return weight;
    }
	
	public String toString() {
		return "code: "+code+" | name: "+name+" | shade: "+shade+" | weight: "+weight;
	}
	
	/**
	 * Matches on code alone, trimmed and lowercased on both sides, so " #AABBCC" matches
	 * "#aabbcc". Name, shade and weight are ignored.
	 */
	public boolean equals(Colors colorToCompare) {
		return colorToCompare.getCode().trim().toLowerCase().equals(this.code.trim().toLowerCase());
	}

	/**
	 * Characters 1-2, 3-4 and 5-6 are parsed as hex, so "#FF8000" gives red 255, green 128 and
	 * blue 0.
	 */
	public int getRed() {
		return Integer.valueOf( this.code.substring(1, 3), 16);
	}
	
	public int getGreen() {
		return Integer.valueOf( this.code.substring(3, 5), 16);
	}

	public int getBlue() {
		return Integer.valueOf( this.code.substring(5, 7), 16);
	}
}

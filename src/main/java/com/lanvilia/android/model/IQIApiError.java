/*
 * Holds the list of error messages from an API error body and turns it into one string, one
 * message per line, or an empty string when there are none.
 */
package com.lanvilia.android.model;

import android.text.TextUtils;

import java.util.List;

public class IQIApiError {

	public List<String> error_message;

	@Override
	public String toString() {
		if (error_message != null) {
			return TextUtils.join("\n", error_message);
		}
		
		return "";
	}
	
}

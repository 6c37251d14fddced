package com.lanvilia.libs;

import android.util.Patterns;

import java.util.regex.Pattern;

/**
 * Constants shared by the older screens.
 */
public class Constant {

	public static final Pattern EMAIL_ADDRESS_PATTERN = Patterns.EMAIL_ADDRESS;
}

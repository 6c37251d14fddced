package com.lanvilia.design;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

/**
 * Loads a font from the assets once and hands the same Typeface back on later calls.
 */
public final class TypeFaceProvider {
	private static final Map<String, Typeface> sTypeFaces = new HashMap<String, Typeface>();

	private TypeFaceProvider() {
	}

	public static synchronized Typeface getTypeFace(Context context, String fileName) {
		Typeface typeface = sTypeFaces.get(fileName);
		if (typeface == null) {
			typeface = Typeface.createFromAsset(context.getAssets(), fileName);
			sTypeFaces.put(fileName, typeface);
		}
		return typeface;
	}
}

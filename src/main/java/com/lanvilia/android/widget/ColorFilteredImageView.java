/*
 * An ImageView that, when a non-zero tint is set in XML, tints its image with a
 * PorterDuffColorFilter whose blend mode is named by a string attribute. When that name is missing
 * or does not parse, the mode is SRC_ATOP.
 */
package com.lanvilia.android.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.lanvilia.android.R;

public class ColorFilteredImageView extends ImageView {
	public ColorFilteredImageView(Context context) {
		this(context, null);
	}

	public ColorFilteredImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ColorFilteredImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ColorFilteredImageView,
												defStyle, 0);
		
		// Index 0 is the tint, read as an int with default 0, and a value of 0 leaves the image
		// unfiltered; index 1 is the mode name.
		int tintColor = a.getInt(0, 0);
		String poterduffMode = a.getString(1);
		
		if (tintColor != 0) {
			PorterDuff.Mode mode = PorterDuff.Mode.SRC_ATOP;
			if (poterduffMode != null) {
                // The name must match a PorterDuff.Mode constant exactly, e.g. "MULTIPLY".
                // Enum.valueOf throws on any other name, which keeps SRC_ATOP.
                try {
                    if (PorterDuff.Mode.valueOf(poterduffMode) != null){
                        mode = PorterDuff.Mode.valueOf(poterduffMode);
                    }else{
                        mode = PorterDuff.Mode.SRC_ATOP;
                    }
                } catch (IllegalArgumentException e) {
                    mode = PorterDuff.Mode.SRC_ATOP;
                }
			}
			
			// Set once at construction; a later setColorFilter call replaces it.
			setColorFilter(new PorterDuffColorFilter(tintColor, mode));
		}
		
		// Recycled only after both attribute values have been read.
		a.recycle();
	}
}

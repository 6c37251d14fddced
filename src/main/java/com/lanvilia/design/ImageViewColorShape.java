/*
 * Turns a hex color into layered shape drawables: a filled circle or rounded square, stacked in a
 * LayerDrawable. getBrightness decides the extra layers: near-white circles get a gray outline,
 * and squares can get a white or gray selector image. Strings must be "#RRGGBB", since
 * getBrightness reads the six characters after index 0 as hex pairs.
 */
package com.lanvilia.design;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.graphics.drawable.shapes.RoundRectShape;

import com.lanvilia.android.R;

public class ImageViewColorShape {

	public LayerDrawable ImageViewColorCircle(final Context context, String hexColor) {
		Drawable[] drawableList = new Drawable[1];
		// Very light colors get an extra border layer
		if (getBrightness(hexColor) >= 250) {
			drawableList = new Drawable[2];
		}
		ShapeDrawable sd = new ShapeDrawable(new OvalShape());

		sd.getPaint().setColor(Color.parseColor(hexColor));
		sd.getPaint().setStyle(Paint.Style.FILL);

		drawableList[0] = sd;

		// add a border on shape
        if (getBrightness(hexColor) >= 250) {
            ShapeDrawable sd2 = new ShapeDrawable(new OvalShape());
            sd2.getPaint().setColor(Color.parseColor("#CCCCCC"));
            sd2.getPaint().setStyle(Paint.Style.STROKE);
            drawableList[1] = sd2;
        }

		return new LayerDrawable(drawableList);
	}

	public LayerDrawable ImageViewColorSquare(final Context context,
			String hexColor, boolean addSquareSelector) {
		// The fill and the gray outline are always present, and the optional third slot holds the
		// selector.
		Drawable[] drawableList = new Drawable[2];
		if (addSquareSelector) {
			drawableList = new Drawable[3];
		}

		// The eight values are x and y radii for the four corners, 5 pixels each, and the null
		// inset gives a solid rounded rectangle.
		float r[] = { 5, 5, 5, 5, 5, 5, 5, 5 };

		ShapeDrawable sd = new ShapeDrawable(new RoundRectShape(r, null, null));
		sd.getPaint().setColor(Color.parseColor(hexColor));
		sd.getPaint().setStyle(Paint.Style.FILL);

		ShapeDrawable sd2 = new ShapeDrawable(new RoundRectShape(r, null, null));
		sd2.getPaint().setColor(Color.parseColor("#CCCCCC"));
		sd2.getPaint().setStyle(Paint.Style.STROKE);

		drawableList[0] = sd;
		drawableList[1] = sd2;

		if (addSquareSelector) {
			// Very light colors get a gray selector, all others a white one.
			if (getBrightness(hexColor) <= 250) {
				Drawable d = context.getResources().getDrawable(
						R.drawable.color_select_white);
				drawableList[2] = d;
			} else {
				Drawable d = context.getResources().getDrawable(
						R.drawable.color_select_gray);
				drawableList[2] = d;
			}
		}

		return new LayerDrawable(drawableList);
	}

	public int getBrightness(String hex) {
        // Parsing fails on shorter or non-hex input.
        int r = Integer.valueOf(hex.substring(1, 3), 16);
        int g = Integer.valueOf(hex.substring(3, 5), 16);
        int b = Integer.valueOf(hex.substring(5, 7), 16);
        // The weights sum to 1, so results run from 0 to 255. For example, #FFFF00 gives
        // sqrt(65025 × 0.932) ≈ 246, below 250, so it gets no border.
        return (int) Math.sqrt(r * r * .241 + g * g * .691 + b * b * .068);
    }
}

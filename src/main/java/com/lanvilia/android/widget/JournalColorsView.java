/*
 * Draws its colours as equal-width vertical stripes across the clip area, left to right in list
 * order. seColors stores the list and redraws, and a null list draws nothing.
 */
package com.lanvilia.android.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.lanvilia.android.model.IQIColor;

import java.util.List;

public class JournalColorsView extends View {
	private List<IQIColor> colours;
	private Paint paint;
	
	public JournalColorsView(Context context) {
		this(context, null);
	}
	
	public JournalColorsView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public JournalColorsView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setStyle(Paint.Style.FILL);
	}
	
	@SuppressLint("DrawAllocation")
	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		if (colours != null) {
			for (int i = 0; i < colours.size(); i++) {
				IQIColor colour = colours.get(i);
				
				paint.setColor(colour.getColor());
				
				// The clip bounds are read on every pass, so each stripe spans the full clip
				// height.
				Rect rect = new Rect();
				canvas.getClipBounds(rect);
				
				RectF rectf = new RectF(rect);
				// Integer division: width 100 with 3 colours gives stripes 33 wide starting at 0,
				// 33 and 66, leaving 1 pixel at the right unpainted.
				rectf.left = ((rect.width() / colours.size()) * i);
				rectf.right = rectf.left + (rect.width() / colours.size());
				
				canvas.drawRect(rectf, paint);
			}
		}
	}
	
	/**
	 * The list is kept by reference; invalidate schedules a redraw with it.
	 */
	public void seColors(List<IQIColor> colours) {
		this.colours = colours;
		
		invalidate();
	}
}

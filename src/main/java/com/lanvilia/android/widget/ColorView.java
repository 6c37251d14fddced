/*
 * A plain view that, while selected, draws the ic_selected drawable centred over its own content.
 * The drawable is loaded once in the constructor, and its bounds are recomputed on every size
 * change so the centring follows the view's size.
 */
package com.lanvilia.android.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.lanvilia.android.R;

public class ColorView extends View {
	private Drawable selectedDrawable = null;
	
	public ColorView(Context context) {
		this(context, null, 0);
	}
	
	public ColorView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public ColorView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Loaded here because onSizeChanged and onDraw both use it without a null check.
		this.selectedDrawable = getResources().getDrawable(R.drawable.ic_selected);
	}
	
	@Override
	public void setSelected(boolean selected) {
		super.setSelected(selected);
	}
	
	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		// Without bounds from onSizeChanged the drawable would be drawn with its default bounds.
		if (this.isSelected()) {
			this.selectedDrawable.draw(canvas);
		}
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		
		int dW = this.selectedDrawable.getIntrinsicWidth();
		int dH = this.selectedDrawable.getIntrinsicHeight();
		
		// A 100x100 view with a 40x40 drawable gives bounds 30, 30, 70, 70; a drawable larger than
		// the view gets negative offsets and spills past the edges.
		int top = (h - dH) / 2;
		int left = (w - dW) / 2;
		
		this.selectedDrawable.setBounds(left, top, left + dW, top + dH);
	}

}

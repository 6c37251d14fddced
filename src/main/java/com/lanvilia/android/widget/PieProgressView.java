/*
 * A circular progress indicator that draws a full ring with strokePaint, an arc over it with
 * progressPaint covering progress percent, and the percentage as centred text. The constructor
 * reads stroke, progress and text styling plus a starting progress from
 * R.styleable.PieProgressView. The setters change a paint or the progress and call invalidate. The
 * paints exist only outside edit mode, and draw skips its work there as well.
 */
package com.lanvilia.android.widget;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.lanvilia.android.R;
import com.belvadex.library.utils.DisplayUnitsConverter;

import uk.co.chrisjenx.calligraphy.TypefaceUtils;

public class PieProgressView extends View {
	private Paint strokePaint, progressPaint, textPaint;
	/**
	 * setProgress clamps this value to 0..100.
	 */
	private int progress;
	
	public PieProgressView(Context context) {
		this(context, null);
	}
	
	public PieProgressView(Context context, AttributeSet attrs) {
		// R.attr.PieProgressViewStyle supplies the default style when the view is inflated without
		// an explicit style.
		this(context, attrs, R.attr.PieProgressViewStyle);
	} 
	
	public PieProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		
		if (!isInEditMode()) {
			progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			progressPaint.setStyle(Paint.Style.STROKE);
			
			strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			strokePaint.setStyle(Paint.Style.STROKE);
			
			textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			textPaint.setStyle(Paint.Style.FILL);
			textPaint.setTextAlign(Paint.Align.CENTER);
			
			// Indexes: 0 text size (13dp), 1 text colour (white), 2 font path, 3 ring width (3dp),
			// 4 ring colour (white), 5 arc width (6dp), 6 arc colour (red), 7 starting progress
			// (0).
			TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PieProgressView, defStyleAttr, 0);
			
			float strokeWidth = a.getDimension(3, DisplayUnitsConverter.dpToPx(getContext(), 3f));
			strokePaint.setStrokeWidth(strokeWidth);
			
			int strokeColor = a.getColor(4, Color.WHITE);
			strokePaint.setColor(strokeColor);
			
			float progressWidth = a.getDimension(5, DisplayUnitsConverter.dpToPx(getContext(), 6f));
			progressPaint.setStrokeWidth(progressWidth);
			
			int progressColor = a.getColor(6, Color.RED);
			progressPaint.setColor(progressColor);
			
			String fontFamily = a.getString(2);
			AssetManager assets = getContext().getAssets();
			// The typeface is loaded from the app's assets by Calligraphy's TypefaceUtils, using
			// the path from index 2.
			textPaint.setTypeface(TypefaceUtils.load(assets, fontFamily));
			
			float textSize = a.getDimension(0, DisplayUnitsConverter.dpToPx(getContext(), 13));
			textPaint.setTextSize(textSize);
			
			int textColor = a.getColor(1, Color.WHITE);
			textPaint.setColor(textColor);
			
			progress = a.getInteger(7, 0);
			
			a.recycle();
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The view prefers a 100dp square when the parent leaves the size open.
		final int DESIRED_WIDTH = (int)DisplayUnitsConverter.dpToPx(getContext(), 100);
		final int DESIRED_HEIGHT = (int)DisplayUnitsConverter.dpToPx(getContext(), 100);
		
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		
		int width, height;
		
		if (widthMode == MeasureSpec.EXACTLY) {
			width = widthSize;
		} 
		else if (widthMode == MeasureSpec.AT_MOST) {
			width = Math.min(DESIRED_WIDTH, widthSize);
		} 
		else {
			width = DESIRED_WIDTH;
		}
		
		if (heightMode == MeasureSpec.EXACTLY) {
			height = heightSize;
		} 
		else if (heightMode == MeasureSpec.AT_MOST) {
			height = Math.min(DESIRED_HEIGHT, heightSize);
		} 
		else {
			height = DESIRED_HEIGHT;
		}
		
		setMeasuredDimension(width, height);
	}

	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);

		if (!isInEditMode()) {
			int availableWidth = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
    		int availableHeight = getMeasuredHeight() - getPaddingTop() - getPaddingBottom();

   		    // The circle's side is the smaller available dimension, so the ring stays round in any
   		    // aspect ratio.
   		    float maxSize = Math.min(availableWidth, availableHeight);
            float maxStrokeWidth = Math.max(strokePaint.getStrokeWidth(), progressPaint.getStrokeWidth());

            // Strokes are centred on the path, so shrinking by the wider stroke keeps half of it
            // inside each edge; 200x150 available with widths 3 and 6 gives a side of 144, offset
            // 28 across and 3 down.
            maxSize -= maxStrokeWidth;

            float diameterX = getPaddingLeft() + (availableWidth - maxSize) / 2f;
            float diameterY = getPaddingTop() + (availableHeight - maxSize) / 2f;

            RectF rect = new RectF(diameterX, diameterY, diameterX + maxSize, diameterY + maxSize);

            canvas.drawArc(rect, 0, 360, false, strokePaint);
            // -90 starts at twelve o'clock, and the negative sweep runs counter-clockwise;
            // progress 25 gives 25*360/100 = 90, a quarter arc toward nine o'clock.
            canvas.drawArc(rect, -90, -(progress * 360 / 100), false, progressPaint);

            // Progress 25 becomes the text "25%".
            String progressStr = String.format("%d%%", progress);
            // ascent is negative, so subtracting half of it moves the baseline down by half the
            // ascent and roughly centres the digits vertically.
            canvas.drawText(progressStr, diameterX + maxSize / 2f, diameterY + maxSize / 2f - textPaint.ascent() / 2f, textPaint);
        }
	}

	public void setProgress(int progress) {
		// Out-of-range input is clamped, so 150 becomes 100 and -5 becomes 0.
		this.progress = Math.max(0, Math.min(progress, 100));
		invalidate();
	}

	/**
	 * The paint setters change a paint shared by every later draw and then request a redraw.
	 */
	public void setProgressColor(int color) {
		progressPaint.setColor(color);
		invalidate();
	}

	public void setProgressWidth(float width) {
		progressPaint.setStrokeWidth(width);
		invalidate();
	}

	public void setStrokeColor(int color) {
		strokePaint.setColor(color);
		invalidate();
	}

	public void setStrokeWidth(float width) {
		strokePaint.setStrokeWidth(width);
		invalidate();
	}

}

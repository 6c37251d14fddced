/*
 * Draws a line chart of a running score over latest_colours, where each entry whose mood matches
 * unpleasant subtracts one, each pleasant one adds one and any other leaves the score unchanged.
 * draw makes three passes over the list: the first finds the lowest and highest score, the second
 * joins consecutive points with segments, and the third draws a dot at each point. Each dot has an
 * outer circle in the entry's own hex colour and an inner circle in dotColor. The line and dot
 * styling is read once in the constructor, and setLatestColours swaps the data and asks for a
 * redraw.
 */
package com.lanvilia.android.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.View;

import com.lanvilia.android.R;
import com.lanvilia.android.model.IQIMood;
import com.lanvilia.android.model.IQIStatitics.Mood;
import com.belvadex.library.utils.DisplayUnitsConverter;

import java.util.ArrayList;
import java.util.List;

public class ChartView extends View {
    /**
     * linePaint strokes the segments; dotPaint is shared by both circles of every dot, so its
     * colour is switched before each circle is drawn.
     */
    private Paint linePaint, dotPaint;
    private int dotColor;
    private float dotRadius;

    /**
     * Entries are plotted in list order, one point per entry, from left to right.
     */
    public List<Mood> latest_colours = new ArrayList<Mood>();

    public ChartView(Context context) {
        this(context, null);
    }

    public ChartView(Context context, AttributeSet attrs) {
        // R.attr.ChartStyle supplies the default style when the view is inflated from XML without
        // an explicit style.
        this(context, attrs, R.attr.ChartStyle);
    }

    public ChartView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        if (!isInEditMode()) {
            linePaint = new Paint();
            linePaint.setAntiAlias(true);
            linePaint.setShadowLayer(2f, 0f, 0.5f, Color.GRAY);

            dotPaint = new Paint();
            dotPaint.setAntiAlias(true);
            dotPaint.setStyle(Paint.Style.FILL);
            dotPaint.setShadowLayer(2f, 0f, 0.5f, Color.GRAY);

            // Index 0 is the line width (default 3dp), 1 the line colour (default white) and 2 the
            // inner dot colour (default black).
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.Chart, defStyleAttr, 0);

            float strokeWidth = a.getDimension(0, DisplayUnitsConverter.dpToPx(getContext(), 3));
            linePaint.setStrokeWidth(strokeWidth);

            int strokeColor = a.getColor(1, Color.WHITE);
            linePaint.setColor(strokeColor);

            dotColor = a.getColor(2, Color.BLACK);
            // The dot radius is fixed at 12dp rather than styled, and the inner circle uses half
            // of it.
            dotRadius = DisplayUnitsConverter.dpToPx(getContext(), 12f);

            a.recycle();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The view prefers a 130dp square when the parent leaves the size open.
        final int DESIRED_WIDTH = (int) DisplayUnitsConverter.dpToPx(getContext(), 130f);
        final int DESIRED_HEIGHT = (int) DisplayUnitsConverter.dpToPx(getContext(), 130f);

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int width, height;

        // EXACTLY takes the parent's size, AT_MOST caps the preferred size at it, and UNSPECIFIED
        // uses the preferred size.
        if (widthMode == MeasureSpec.EXACTLY) {
            width = widthSize;
        } else if (widthMode == MeasureSpec.AT_MOST) {
            width = Math.min(DESIRED_WIDTH, widthSize);
        } else {
            width = DESIRED_WIDTH;
        }

        if (heightMode == MeasureSpec.EXACTLY) {
            height = heightSize;
        } else if (heightMode == MeasureSpec.AT_MOST) {
            height = Math.min(DESIRED_HEIGHT, heightSize);
        } else {
            height = DESIRED_HEIGHT;
        }

        setMeasuredDimension(width, height);
    }

    @Override
    public void draw (Canvas canvas) {
  		super.draw(canvas);

        // Both bounds start at 0, so score 0 is always inside the range; pleasant, pleasant,
        // unpleasant gives scores 1, 2, 1 with min 0 and max 2.
        int maxValue = 0;
        int minValue = 0;
        int cur = 0;
        for (Mood dream : latest_colours) {
            if (IQIMood.unpleasant.toString().equalsIgnoreCase(dream.mood))
                cur -= 1;
            if (IQIMood.pleasant.toString().equalsIgnoreCase(dream.mood))
                cur += 1;

            minValue = Math.min(minValue, cur);
            maxValue = Math.max(maxValue, cur);
        }

        cur = 0;
		// With zero or one entry numPieces becomes 2, so dx equals w and the division below never
		// divides by zero.
		int numPieces = latest_colours.size() <= 1 ? 2 : latest_colours.size();
		// The range is at least 1, so a list whose scores are all equal, such as all-neutral
		// moods, still plots.
		int valueRange = Math.max(1, maxValue - minValue);
		int w = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
		int h = getMeasuredHeight() - getPaddingTop() - getPaddingBottom();
		// Integer division: h = 300 with range 2 gives dy = 150, so score 2 sits at the top
		// padding and score 0 at the bottom.
		int dy = h / valueRange;
		int dx = w / (numPieces - 1);
		int x = getPaddingLeft();
		Point lastPoint = null;
		for (Mood dream : latest_colours) {
			if (IQIMood.unpleasant.toString().equalsIgnoreCase(dream.mood))
				cur -= 1;
			if (IQIMood.pleasant.toString().equalsIgnoreCase(dream.mood))
				cur += 1;
				
			// With cur = 1, min 0, dy 150, top padding 0 and h 300, the point lands at y = 150.
			Point point = new Point(x, getPaddingTop() + h - (cur - minValue) * dy);
			// The first point has no predecessor, so n entries give n - 1 segments.
			if (lastPoint != null) {
				canvas.drawLine(point.x, point.y, lastPoint.x, lastPoint.y, linePaint);

			}
			lastPoint = point;

			x += dx;
		}


		// x and cur are reset so the dots land on the same points as the line, and because they
		// are drawn afterwards they cover the segment ends.
		x = getPaddingLeft();
		cur = 0;
		for (Mood dream: latest_colours) {
            // colour holds hex digits without the leading '#'; Color.parseColor throws
            // IllegalArgumentException on text it cannot parse.
            int resultColor = Color.parseColor("#" + dream.colour);

			if (IQIMood.unpleasant.toString().equalsIgnoreCase(dream.mood))
				cur -= 1;
			if (IQIMood.pleasant.toString().equalsIgnoreCase(dream.mood))
				cur += 1;
				
			Point point = new Point(x, getPaddingTop() + h - (cur - minValue) * dy);

            dotPaint.setColor(resultColor);
            canvas.drawCircle(point.x, point.y, dotRadius, dotPaint);

            dotPaint.setColor(dotColor);
            canvas.drawCircle(point.x, point.y, dotRadius / 2, dotPaint);

			x += dx;
		}
    }

    /**
     * The list is kept by reference, and invalidate schedules a redraw with it.
     */
    public void setLatestColours(List<Mood> list) {
        this.latest_colours = list;
        invalidate();
    }
}

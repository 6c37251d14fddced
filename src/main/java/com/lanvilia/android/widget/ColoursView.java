/*
 * Fills its clip area with rectangles whose areas are proportional to each Colour's value, each
 * filled with that entry's hex colour. drawColours splits the list at its midpoint and cuts the
 * rectangle along its longer side in proportion to the first half's share of the total. It then
 * recurses into both halves until each part holds a single entry, which fills its own piece.
 * setColours swaps the list and asks for a redraw.
 */
package com.lanvilia.android.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.lanvilia.android.model.IQIStatitics.Colour;
import com.belvadex.library.utils.DisplayUnitsConverter;

import java.util.ArrayList;
import java.util.List;

public class ColoursView extends View {
    /**
     * Created only outside edit mode.
     */
    private Paint paint;

    public List<Colour> colours = new ArrayList<Colour>();

    public ColoursView(Context context) {
        this(context, null);
    }

    public ColoursView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ColoursView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        if (!isInEditMode()) {
            paint = new Paint();
            paint.setAntiAlias(true);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The view prefers a 130dp square, sized by the same rule as the other chart views.
        final int DESIRED_WIDTH = (int) DisplayUnitsConverter.dpToPx(getContext(), 130f);
        final int DESIRED_HEIGHT = (int) DisplayUnitsConverter.dpToPx(getContext(), 130f);

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int width, height;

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

        // The area is the canvas clip bounds, so padding is not subtracted.
        RectF rect = new RectF(canvas.getClipBounds());
        drawColours(colours, canvas, rect);
    }
    
    private void drawColours(List<Colour> colours, Canvas canvas, RectF rect) {
    	// A null or empty list draws nothing, which also ends any recursion that reaches an empty
    	// half.
    	if (colours == null || colours.size() == 0) {
    		return;
    	}
    	
    	if (colours.size() == 1) {
    		// A single entry fills its whole rectangle; its colour holds hex digits without the
    		// '#'.
    		int color = Color.parseColor("#" + colours.get(0).colour);
    		
    		paint.setStyle(Paint.Style.FILL);
    		paint.setColor(color);
    		
    		canvas.drawRect(rect, paint);
    	}
    	else {
    		// For 3 entries the first half holds 1 and the second 2; subList returns views over
    		// the same list, not copies.
    		int index = colours.size() / 2;
    		List<Colour> topLevelColors = colours.subList(0, index);
    		List<Colour> bottomLevelColors = colours.subList(index, colours.size());
    		
    		float topLevelSum = 0;
    		for (Colour colour : topLevelColors) {
    			topLevelSum += colour.value.floatValue();
    		}
    		
    		float totalSum = 0;
    		for (Colour colour : colours) {
    			totalSum += colour.value.floatValue();
    		}
    		
    		RectF topLevelRect = new RectF(rect);
    		RectF bottomLevelRect = new RectF(rect);
    		
    		// The cut runs across the longer side, and a square goes to the else branch, which
    		// stacks the halves top and bottom.
    		if (rect.width() > rect.height()) {
    			// Width 300 with values 1, 1, 2 gives a first-half sum of 1 and a total of 4, so
    			// the first half is 75 wide and the second 225.
    			float width = rect.width() * (topLevelSum / totalSum);
    			topLevelRect.set(topLevelRect.left, topLevelRect.top, topLevelRect.left + width, topLevelRect.bottom);
    			
    			float left = rect.left + topLevelRect.width();
    			// The second half takes whatever width is left, so the two pieces exactly tile the
    			// parent rectangle.
    			width = rect.width() - topLevelRect.width();
    			bottomLevelRect.set(left, bottomLevelRect.top, left + width, bottomLevelRect.bottom);
    		}
    		else {
    			float height = rect.height() * (topLevelSum / totalSum);
    			topLevelRect.set(topLevelRect.left, topLevelRect.top, topLevelRect.right, topLevelRect.top + height);
    			
    			float top = rect.top + topLevelRect.height();
    			height = rect.height() - topLevelRect.height();
    			bottomLevelRect.set(rect.left, top, bottomLevelRect.right, top + height);
    		}
    		
    		// Each call halves the list, so the recursion depth grows with the logarithm of the
    		// entry count.
    		drawColours(topLevelColors, canvas, topLevelRect);
    		drawColours(bottomLevelColors, canvas, bottomLevelRect);
    	}
    }

    public void setColours(List<Colour> colours) {
        this.colours = colours;
        invalidate();
    }
}

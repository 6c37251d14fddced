/*
 * Overrides only FlowLayout's measuring hook. After the base pass measures each child at its
 * natural size, the widest one sets a cell width. Every child is then measured again at exactly
 * that width, so FlowLayout's wrapping and placement see equal widths.
 */
package com.lanvilia.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * A FlowLayout whose children all get the same width, so they line up in columns: as many columns
 * as the widest child allows, sharing the row's width evenly.
 */
public class FixedFlowLayout extends FlowLayout {

    public FixedFlowLayout(Context context) {
        this(context, null);
    }

    public FixedFlowLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FixedFlowLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void measureFlowChildren(int widthMeasureSpec, int maxRowWidth) {
        super.measureFlowChildren(widthMeasureSpec, maxRowWidth);

        int cellWidth = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
                cellWidth = Math.max(cellWidth, child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin);
            }
        }
        // Nothing is visible, so the natural sizes stand.
        if (cellWidth == 0) {
            return;
        }
        if (maxRowWidth != Integer.MAX_VALUE && maxRowWidth > cellWidth) {
            // Spreads the spare width over the columns: a 500px row and a 120px widest child give
            // 4 columns of 125px, which fit exactly. With no width limit, or when the widest child
            // is as wide as the row, the widest child's width is kept.
            cellWidth = maxRowWidth / (maxRowWidth / cellWidth);
        }

        int heightMeasureSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
                // The cell includes the margins, so they are taken off the child's own width; the
                // floor of zero covers margins wider than the cell.
                int width = Math.max(0, cellWidth - lp.leftMargin - lp.rightMargin);
                child.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                        getChildMeasureSpec(heightMeasureSpec, 0, lp.height));
            }
        }
    }
}

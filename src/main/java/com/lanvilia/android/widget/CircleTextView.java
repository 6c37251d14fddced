/*
 * Draws a circle behind a TextView's text. onDraw paints the optional fill and then the ring, both
 * in the current text colour, and calls the inherited drawing last so the label sits on top.
 */
package com.lanvilia.android.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

import com.belvadex.library.utils.DisplayUnitsConverter;

/**
 * A label centred in a circle drawn in its text colour: a ring when not selected, a ring filled
 * with a light shade of the text colour when selected.
 */
public class CircleTextView extends TextView {
    /**
     * 0x66 is 102 of 255, so the fill is about 40% as opaque as the text.
     */
    private static final int SELECTED_FILL_ALPHA = 0x66;

    private Paint mRingPaint;
    private Paint mFillPaint;

    public CircleTextView(Context context) {
        this(context, null);
    }

    public CircleTextView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public CircleTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setGravity(Gravity.CENTER);

        mRingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mRingPaint.setStyle(Paint.Style.STROKE);
        mRingPaint.setStrokeWidth(DisplayUnitsConverter.dpToPx(context, 2));

        mFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mFillPaint.setStyle(Paint.Style.FILL);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Read on every draw, so a text colour that changes with the view's state is followed.
        int color = getCurrentTextColor();
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // Half the stroke is taken off so the ring stays inside the view: a 100x60 view with a 6px
        // stroke gives centre (50, 30) and radius 27.
        float radius = Math.min(cx, cy) - mRingPaint.getStrokeWidth() / 2;

        if (isSelected()) {
            mFillPaint.setColor(Color.argb(SELECTED_FILL_ALPHA, Color.red(color), Color.green(color), Color.blue(color)));
            canvas.drawCircle(cx, cy, radius, mFillPaint);
        }
        mRingPaint.setColor(color);
        canvas.drawCircle(cx, cy, radius, mRingPaint);

        super.onDraw(canvas);
    }
}

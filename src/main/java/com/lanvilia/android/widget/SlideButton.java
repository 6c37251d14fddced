package com.lanvilia.android.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * A slider that must be dragged from its start to its end. Reaching the end and letting go calls
 * the listener; the thumb then goes back to the start, as it does when let go before the end. A
 * touch that does not begin on the thumb is ignored, so a tap can't trigger it.
 */
public class SlideButton extends SeekBar {

    public interface SlideButtonListener {
        void handleSlide(SlideButton button);
    }

    private SlideButtonListener mListener;
    private boolean mSliding;

    public SlideButton(Context context) {
        super(context);
    }

    public SlideButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SlideButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setSlideButtonListener(SlideButtonListener listener) {
        mListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mSliding = isOnThumb(event);
                if (!mSliding) {
                    return false;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (!mSliding) {
                    return false;
                }
                super.onTouchEvent(event);
                mSliding = false;
                boolean slidToEnd = event.getActionMasked() == MotionEvent.ACTION_UP && getProgress() >= getMax();
                setProgress(0);
                if (slidToEnd && mListener != null) {
                    mListener.handleSlide(this);
                }
                return true;
            default:
                if (!mSliding) {
                    return false;
                }
                break;
        }
        return super.onTouchEvent(event);
    }

    /**
     * The thumb's bounds are relative to the track, which starts at the left padding less the
     * thumb offset. The touch area is widened by one thumb width on each side.
     */
    private boolean isOnThumb(MotionEvent event) {
        Rect bounds = getThumb().getBounds();
        float x = event.getX() - getPaddingLeft() + getThumbOffset();
        return x >= bounds.left - bounds.width() && x <= bounds.right + bounds.width();
    }
}

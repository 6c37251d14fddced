package com.lanvilia.design;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;

import com.lanvilia.android.R;

/**
 * Represents a switch-style toggle button with draggable thumb replacing the iconic checked and unchecked states.
 * <p>
 * To listen for changes to the state of the Toggle, use {@link Toggle.OnToggleListener} with
 * {@link Toggle#setOnToggleListener(Toggle.OnToggleListener)}
 * </p>
 */
public class Toggle extends View {
    private static final int DEFAULT_TRACK_ON_ID = R.drawable.toggle_track_on;
    private static final int DEFAULT_TRACK_OFF_ID = R.drawable.toggle_track_off;
    private static final int DEFAULT_THUMB_ID = R.drawable.toggle_thumb;

    /**
     * Left edge of the thumb in pixels, kept between 0 and getThumbScrollRange(). The on/off state
     * is derived from this value, not stored.
     */
    private float thumb_position = 0; // initialise to off-state

    private OnToggleListener onToggleListener;

    private final Drawable thumb;
    private final Drawable track_on;
    private final Drawable track_off;

    /**
     * State at touch-down. A drag notifies the listener only if it ends in a different state, and
     * a cancelled drag snaps back to it.
     */
    private boolean oldState;

    private final int touchSlop;
    private final int minFlingVelocity;
    private int touchMode;
    private float touchX;
    private float touchY;
    private final VelocityTracker velocityTracker;

    private static final int TOUCH_MODE_IDLE = 0;
    private static final int TOUCH_MODE_DOWN = 1;
    private static final int TOUCH_MODE_DRAGGING = 2;

    public Toggle(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.velocityTracker = VelocityTracker.obtain();


        Drawable thumb = null;
        Drawable track_on = null;
        Drawable track_off = null;

        if (attrs != null) {
            final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.Toggle);
            // Attribute indices: thumb, track on, track off
            thumb = a.getDrawable(0);
            track_on = a.getDrawable(1);
            track_off = a.getDrawable(2);
        }
        final Resources resources = context.getResources();

        if (thumb == null)
            thumb = resources.getDrawable(DEFAULT_THUMB_ID);
        if (track_on == null)
            track_on = resources.getDrawable(DEFAULT_TRACK_ON_ID);
        if (track_off == null)
            track_off = resources.getDrawable(DEFAULT_TRACK_OFF_ID);

        this.thumb = thumb;
        this.track_on = track_on;
        this.track_off = track_off;
        // Both tracks use track_on's intrinsic size, drawn from the origin. onMeasure reports the
        // same size and ignores the parent's constraints.
        final Rect bounds = new Rect(0, 0, getTrackWidth(), getTrackHeight());
        this.track_on.setBounds(bounds);
        this.track_off.setBounds(bounds);

        final ViewConfiguration config = ViewConfiguration.get(context);
        this.touchSlop = config.getScaledTouchSlop();
        this.minFlingVelocity = config.getScaledMinimumFlingVelocity();

        // Taps reach this through super.onTouchEvent. After a drag, stopDrag cancels that
        // handling, so the drag does not also count as a click.
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                invertState();
            }
        });

    }

    public Toggle(Context context) {
        this(context, null);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getTrackWidth(), getTrackHeight());
    }

    private int getTrackWidth() {
        return track_on.getIntrinsicWidth();
    }

    private int getTrackHeight() {
        return track_on.getIntrinsicHeight();
    }

    private int getThumbWidth() {
        return thumb.getIntrinsicWidth();
    }

    private int getThumbHeight() {
        return thumb.getIntrinsicHeight();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        final int thumb_position_round = Math.round(thumb_position);
        // The point at which the on and off tracks are clipped
        // The thumb occupies the left half (onTrack) and right half (offTrack)
        final int clip_position = thumb_position_round + Math.round(getThumbWidth() / 2f);

        // Example: a 100 px track, a 40 px thumb and a thumb at 60 give a clip at 80. track_on
        // fills 0 to 80 and track_off fills 80 to the measured width.
        canvas.save();
        canvas.clipRect(0, 0, clip_position, getTrackHeight());
        track_on.draw(canvas);

        canvas.restore();
        canvas.save();
        canvas.clipRect(clip_position, 0, getMeasuredWidth(), getTrackHeight());
        track_off.draw(canvas);

        canvas.restore();
        thumb.setBounds(thumb_position_round, 0, thumb_position_round + getThumbWidth(), getThumbHeight());
        thumb.draw(canvas);
    }

    /**
     * Indicates the current state of the Toggle
     *
     * @return true if ON (onTrack is showing), or false if OFF (offTrack is showing)
     */
    public boolean getState() {
        // Exactly halfway counts as ON. With a scroll range of 60, positions 30 through 60 are ON.
        return (thumb_position >= getThumbScrollRange() / 2f);
    }

    /**
     * Sets the state of the Toggle, moves the thumb to its new position and notifies the listener
     *
     * @param state Whether to turn the Toggle ON (true) or OFF (false)
     */
    public void setState(boolean state) {
        setState(state, true);
    }

    /**
     * @param notifyListener If true the listener is notified when the state changes
     */
    private void setState(boolean state, boolean notifyListener) {
        // Snaps to one end. If the thumb is already there, nothing is redrawn and no listener is
        // called.
        final float new_position = state ? getThumbScrollRange() : 0;
        if (new_position != this.thumb_position) {
            this.thumb_position = new_position;
            invalidate();
            if (notifyListener) {
                notifyToggleChanged();
            }
        }
    }

    /**
     * Notifies any registered listeners that the state has changed
     */
    private void notifyToggleChanged() {
        if (onToggleListener != null) {
            onToggleListener.onToggle(getState());
        }
    }

    /**
     * Invert the state of the Toggle
     */
    public void invertState() {
        setState(!getState());
    }

    /**
     * Register a callback to be invoked when the Toggle switches states
     */
    public void setOnToggleListener(OnToggleListener listener) {
        this.onToggleListener = listener;
    }

    /**
     * Retrieve the currently set callback for the OnToggleListener
     */
    public OnToggleListener getOnToggleListener() {
        return onToggleListener;
    }

    /**
     * Describes a listener called when the Toggle changes state
     */
    public interface OnToggleListener {
        /**
         * Invoked when the Toggle changes state
         *
         * @param newState The new state of the Toggle
         */
        void onToggle(boolean newState);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        this.velocityTracker.addMovement(ev);
        final int action = ev.getActionMasked();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // Recorded on every down, even one that misses the thumb.
                this.oldState = getState();
                final float x = ev.getX();
                final float y = ev.getY();
                // Only a down on the thumb can start a drag. Otherwise the event falls through to
                // super, where a tap fires the click listener.
                if (isEnabled() && hitThumb(x, y)) {
                    this.touchMode = TOUCH_MODE_DOWN;
                    this.touchX = x;
                    this.touchY = y;
                }
                break;

            case MotionEvent.ACTION_MOVE:
                switch (this.touchMode) {
                    case TOUCH_MODE_IDLE:
                        // Do nothing
                        break;

                    case TOUCH_MODE_DOWN:
                        final float x2 = ev.getX();
                        final float y2 = ev.getY();
                        // Movement past the touch slop on either axis turns the press into a drag.
                        // The parent is then asked not to intercept, so a scrolling container does
                        // not take the gesture.
                        if (Math.abs(x2 - this.touchX) > this.touchSlop || Math.abs(y2 - this.touchY) > this.touchSlop) {
                            this.touchMode = TOUCH_MODE_DRAGGING;
                            getParent().requestDisallowInterceptTouchEvent(true);
                            this.touchX = x2;
                            this.touchY = y2;
                            return true;
                        }
                        break;

                    case TOUCH_MODE_DRAGGING:
                        final float x3 = ev.getX();
                        // touchX moves only when the thumb moves. Once the thumb is clamped at an
                        // end, the finger must come back past the clamping point before the thumb
                        // follows.
                        final float dx = x3 - this.touchX;
                        float new_position = this.thumb_position + dx;
                        // keep the thumb within the track
                        new_position = Math.max(0, Math.min(new_position, getThumbScrollRange()));
                        if (new_position != this.thumb_position) {
                            this.thumb_position = new_position;
                            this.touchX = x3;
                            invalidate();
                        }
                        return true;
                }
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (this.touchMode == TOUCH_MODE_DRAGGING) {
                    stopDrag(ev);
                    return true;
                }
                // Without a drag, the event goes on to super so a tap still clicks.
                this.touchMode = TOUCH_MODE_IDLE;
                this.velocityTracker.clear();
                break;
        }
        return super.onTouchEvent(ev);
    }

    private boolean hitThumb(float x, float y) {
        // We don't need the Y test because the thumb makes out the full height of the track, only
        // its position along the X axis changes
        return (x >= thumb_position) && (x <= thumb_position + getThumbWidth());
    }

    /**
     * Get the distance the thumb can actually be moved. This is typically this value:
     *
     * <pre>
     * thumbTrackWidth - thumbWidth
     * </pre>
     *
     * @return The difference between (track width) and (thumb width)
     */
    private int getThumbScrollRange() {
        return getTrackWidth() - getThumbWidth();
    }


    /**
     * Cancels any pending touch handling of the superclass
     * <p>
     * To do this we call super.onTouchEvent with a cancel event.
     * </p>
     */
    private void cancelSuperTouch(MotionEvent ev) {
        MotionEvent cancel = MotionEvent.obtain(ev);
        cancel.setAction(MotionEvent.ACTION_CANCEL);
        super.onTouchEvent(cancel);
        cancel.recycle();
    }

    private void stopDrag(MotionEvent ev) {
        this.touchMode = TOUCH_MODE_IDLE;

        // Up and not canceled also checks the switch
        final boolean commitChange = (ev.getAction() == MotionEvent.ACTION_UP) && isEnabled();
        // Sends ACTION_CANCEL to the superclass so the pending press does not become a click that
        // would invert the state again.
        cancelSuperTouch(ev);

        if (commitChange) {
            boolean newState;
            // Velocity is in pixels per second. A fling faster than the system minimum picks the
            // state by direction, with rightward meaning ON; otherwise the thumb settles at the
            // nearer end.
            this.velocityTracker.computeCurrentVelocity(1000);
            final float xvel = this.velocityTracker.getXVelocity();
            if (Math.abs(xvel) > this.minFlingVelocity) {
                newState = (xvel > 0);
            } else {
                newState = getState();
            }
           // The listener is suppressed here and notified below only against oldState. The thumb
           // already moved during the drag, so setState's own comparison says nothing about a real
           // change.
           setState(newState, false);
            if (newState != oldState) {
                notifyToggleChanged();
            }
        } else {
            // A cancel, or a view disabled mid-drag, restores the touch-down state without
            // notifying.
            setState(this.oldState, false);
        }
    }

}

/*
 * Shrinks a view from its current height to a target height over 300 ms while fading it out, then
 * hides it. The constructor fixes the start height, and each frame rewrites the layout height and
 * requests a layout.
 */
package com.lanvilia.animations;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;

/**
 * Slides up in common decelerate interpolation used internal when the <code>View</code> is hidden.
 */
public class SlideUpAnimation extends Animation {

	private int mFromHeight;
	private int mToHeight;
	private View target;
	private ViewGroup.LayoutParams targetResize;

	public SlideUpAnimation(View v, int toHeight) {
		setDuration(300);
		setInterpolator(new DecelerateInterpolator());
		target = v;
		targetResize = v.getLayoutParams();
		mFromHeight = targetResize.height;
		// MATCH_PARENT and WRAP_CONTENT are negative, so the laid-out height is used instead.
		if (mFromHeight <= 0) {
			mFromHeight = v.getHeight();
		}
		mToHeight = toHeight;
		Log.i("SlideUpAnimation", "mFromHeight: " + mFromHeight + " | mToHeight: " + mToHeight);
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		t.setAlpha(1f - interpolatedTime);
		// From 400 to 100, interpolated time 0.5 gives 300 × 0.5 + 100 = 250, and 1 gives 100.
		targetResize.height = (int) ((mFromHeight - mToHeight) * (1f - interpolatedTime)) + mToHeight;
		if (targetResize.height <= mToHeight) {
			// On reaching the target, the layout height goes back to its start value and the view
			// is set GONE.
			targetResize.height = mFromHeight;
			target.setVisibility(View.GONE);
		}
		target.requestLayout();
	}

}

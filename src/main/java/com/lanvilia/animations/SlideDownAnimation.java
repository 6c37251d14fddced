package com.lanvilia.animations;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;

/**
 * Slides down in common decelerate interpolation used internal when the <code>View</code> is shown.
 */
public class SlideDownAnimation extends Animation {

	private int mFromHeight;
	private int mToHeight;
	private View target;
	private ViewGroup.LayoutParams targetResize;

	public SlideDownAnimation(View v, int fromHeight) {
		target = v;
		target.setVisibility(View.VISIBLE);
		setDuration(300);
		setInterpolator(new DecelerateInterpolator());

		targetResize = v.getLayoutParams();
		Log.i("SlideDownAnimation", "------------ Down ------------");
		Log.i("SlideDownAnimation", "targetResize.height: " + targetResize.height + " | targetToSlideDown.getHeight: "
				+ v.getHeight());
		Log.i("SlideDownAnimation", "mFromHeight: " + mFromHeight + " | mToHeight: " + mToHeight);
		Log.i("SlideDownAnimation", "------------------------------");
		mFromHeight = fromHeight;
		// This is the amount to grow by, not the final height. Layout height 400 and fromHeight
		// 100 give 300, so the view grows from 100 to 400. A MATCH_PARENT/WRAP_CONTENT layout
		// height is negative, so the view's measured height is used instead.
		if (targetResize.height <= 0) {
			v.measure(View.MeasureSpec.makeMeasureSpec(((View) v.getParent()).getWidth(), View.MeasureSpec.AT_MOST),
					View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
			targetResize.height = v.getMeasuredHeight();
		}
		mToHeight = targetResize.height - fromHeight;

		// Collapses the view so it doesn't appear at full height before the first frame.
		targetResize.height = 1;
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		// The view fades in while it grows.
		t.setAlpha(interpolatedTime);
		targetResize.height = (int) (mToHeight * interpolatedTime) + mFromHeight;
		target.requestLayout();
	}

}

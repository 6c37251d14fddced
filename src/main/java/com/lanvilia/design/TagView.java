package com.lanvilia.design;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

/**
 * A tag chip. The first tap selects it and runs its click listener; a tap on a selected chip goes
 * to the OnTagTouchListener instead (the tag picker removes the chip then).
 */
public class TagView extends TextView {
	private OnTagTouchListener mOnTagTouchListener;

	public TagView(Context context) {
		super(context);
	}

	public void setOnTagTouchListener(OnTagTouchListener listener) {
		mOnTagTouchListener = listener;
	}

	@Override
	public boolean performClick() {
		if (isSelected() && mOnTagTouchListener != null) {
			mOnTagTouchListener.onTagTouch(this);
			return true;
		}
		setSelected(true);
		return super.performClick();
	}

	/**
	 * The tag picker keys each chip's tag by this string, so it stays the same for the chip's
	 * life (View.toString also lists the changing state and bounds).
	 */
	@Override
	public String toString() {
		return getClass().getName() + "@" + Integer.toHexString(System.identityHashCode(this));
	}

	public interface OnTagTouchListener {
		void onTagTouch(View view);
	}
}

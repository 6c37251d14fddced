package com.lanvilia.design;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

/**
 * Text field of the tag picker: reports each press of the delete key to its listener, before the
 * key edits the text, so that the picker can drop the last chip when the field is empty.
 */
public class TagEditText extends EditText {
	private OnTagEditTextListener mOnTagEditTextListener;

	public TagEditText(Context context) {
		super(context);
	}

	public TagEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnTagEditTextListener(OnTagEditTextListener listener) {
		mOnTagEditTextListener = listener;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_DEL && mOnTagEditTextListener != null) {
			mOnTagEditTextListener.onTagTextDeletePress(this);
		}
		return super.onKeyDown(keyCode, event);
	}

	public interface OnTagEditTextListener {
		void onTagTextDeletePress(View view);
	}
}

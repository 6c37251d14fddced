/*
 * Builds its two text lines in code rather than from a layout. The constructor stacks a large
 * title view and a medium message view vertically, and the setters change their text.
 */
package com.lanvilia.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A centred title with a message below it, shown in place of an empty list. A null message hides
 * the message line.
 */
public class EmptyView extends LinearLayout {
    private TextView mTitleView;
    private TextView mMessageView;

    public EmptyView(Context context) {
        this(context, null);
    }

    public EmptyView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);

        mTitleView = new TextView(context);
        mTitleView.setTextAppearance(context, android.R.style.TextAppearance_Large);
        mTitleView.setGravity(Gravity.CENTER);
        // The wrap-content lines are centred by the parent's gravity; each view's own text gravity
        // centres its lines when the text wraps.
        addView(mTitleView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        mMessageView = new TextView(context);
        mMessageView.setTextAppearance(context, android.R.style.TextAppearance_Medium);
        mMessageView.setGravity(Gravity.CENTER);
        addView(mMessageView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    public void setTitle(String title) {
        mTitleView.setText(title);
    }

    public void setMessage(String message) {
        mMessageView.setText(message);
        // GONE rather than INVISIBLE, so the message takes no space and the title alone stays
        // centred.
        mMessageView.setVisibility(message == null ? View.GONE : View.VISIBLE);
    }
}

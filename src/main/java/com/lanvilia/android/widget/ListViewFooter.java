/*
 * Holds one small indeterminate spinner, centred with equal margins above and below it; callers
 * switch it between showing and gone as the next page starts and stops loading.
 */
package com.lanvilia.android.widget;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.belvadex.library.utils.DisplayUnitsConverter;

/**
 * The last row of a paged list: a small spinner while the next page loads, nothing otherwise.
 */
public class ListViewFooter extends FrameLayout {
    private ProgressBar mProgressBar;

    public ListViewFooter(Context context) {
        super(context);
        mProgressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
        mProgressBar.setIndeterminate(true);
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        // Both the top and bottom margins use this value, and the cast drops any fraction of the
        // converted pixels.
        int margin = (int) DisplayUnitsConverter.dpToPx(context, 12);
        params.setMargins(0, margin, 0, margin);
        addView(mProgressBar, params);
    }

    public void showLoadingView() {
        mProgressBar.setVisibility(View.VISIBLE);
    }

    public void hideLoadingView() {
        // GONE rather than INVISIBLE, so the spinner no longer takes up layout space.
        mProgressBar.setVisibility(View.GONE);
    }
}

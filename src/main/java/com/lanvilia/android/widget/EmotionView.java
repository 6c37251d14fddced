/*
 * A RelativeLayout that inflates view_emotion into itself, takes its background from the theme's
 * emotionSelector attribute and shows an emotion's upper-cased name with its icon. Custom emotions
 * show the name alone. In init the layout is inflated before Injector.inject runs, so the views
 * with ids emotion_icon and emotion_title are present when imageView and titleView are bound.
 */
package com.lanvilia.android.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanvilia.android.R;
import com.lanvilia.android.model.IQIEmotion;
import com.belvadex.library.inject.Injector;
import com.belvadex.library.inject.annotations.InjectView;
import com.belvadex.library.utils.BuildUtils;

public class EmotionView extends RelativeLayout {
	@InjectView(R.id.emotion_icon)
	private ImageView imageView;
	@InjectView(R.id.emotion_title)
	private TextView titleView;
	
	public EmotionView(Context context) {
		this(context, null);
	}
	
	public EmotionView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public EmotionView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs, defStyle);
	}
	
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private void init(Context context, AttributeSet attrs, int defStyle) {
		if (!isInEditMode()) {
			LayoutInflater.from(context).inflate(R.layout.view_emotion, this, true);

			// The selector is read from the current theme, not from the tag's own attributes, so
			// an attribute set on the view in XML does not change it.
			final TypedArray a = context.getTheme().obtainStyledAttributes(new int[] { R.attr.emotionSelector });
			final Drawable drawable = a.getDrawable(0);

			// Setup the view for selector drawables on older OS
			if (BuildUtils.isAtLeast(BuildUtils.ApiLevel.API_LEVEL_16)) {
				// setBackground exists only from API 16, and setBackgroundDrawable covers older
				// versions.
				setBackground(drawable);
			} else {
				setBackgroundDrawable(drawable);
			}

			a.recycle();
			
			Injector.inject(this);
		}
	}
	
	public void setEmotion(String title) {
		// Looks the emotion up by name; a null result is ignored by the overload below.
		IQIEmotion emotion = IQIEmotion.getEmotionWithName(title);
		setEmotion(emotion);
	}
	
	public void setEmotion(IQIEmotion emotion) {
		// A null emotion leaves the current title and icon as they were.
		if (emotion != null) {
			if (emotion.isCustom) {
				titleView.setText(emotion.name.toUpperCase());
				// The bitmap is cleared as well as hidden, so a reused view does not keep the
				// previous emotion's icon.
				imageView.setImageBitmap(null);
				imageView.setVisibility(View.GONE);
			}
			else {
				titleView.setText(emotion.name.toUpperCase());
				// Built-in emotions supply their icon through resId and make the image visible
				// again after a custom one hid it.
				imageView.setImageResource(emotion.resId);
				imageView.setVisibility(View.VISIBLE);
			}
		}
	}

}

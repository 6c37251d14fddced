/*
 * Renders one dream as a scrolling page of date, mood, title and description, emotions, colour
 * circles, tags, role and weirdness. updateView fills a view from the current dream and tags the
 * view's root with it, which isViewFromThis later compares for the pager. setTargetDream lets an
 * equal, newer dream refresh an existing view. TagsListAdapter builds one row per tag and resolves
 * Facebook friend tags through the activity's friend map.
 */
package com.lanvilia.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.lanvilia.design.DrawableManager;
import com.lanvilia.design.ImageViewColorShape;
import com.lanvilia.design.TextViewPlus;
import com.lanvilia.gson.Colors;
import com.lanvilia.gson.Dreams;
import com.lanvilia.gson.FacebookFriends;
import com.lanvilia.gson.Tags;
import com.lanvilia.libs.DreamTime;
import com.lanvilia.libs.Util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The pager's constructor takes the activity and dream directly, so the lint check for fragment
 * constructors is suppressed. The system recreates the fragment through the empty constructor;
 * the activity then comes with onAttach and the dream from the saved state.
 */
@SuppressLint("ValidFragment")
public final class DreamFragment extends SherlockFragment {
	/**
	 * Colour circles per row; the twelfth colour starts a new row.
	 */
	private static final int COLORS_EACH_ROW = 11;
	/**
	 * Bundle key for the dream written in onSaveInstanceState and read back in onCreate.
	 */
	public static final String TARGET_DREAM_KEY = "targetDream";
	private DreamActivity activity;
	private Dreams targetDream;

	public DreamFragment() {
		this(null, null);
	}

	public DreamFragment(final DreamActivity activity, final Dreams targetDream) {
		this.activity = activity;
		this.targetDream = targetDream;
	}

	@Override
	public void onAttach(final Activity activity) {
		super.onAttach(activity);
		// Keeps the activity given to the constructor; only a fragment built through the empty
		// constructor takes the attached one, which must be a DreamActivity or the cast throws
		// ClassCastException.
		if(this.activity == null) {
			this.activity = (DreamActivity)activity;
		}
	}

	/**
	 * Accepts only a dream equal to the current one, which may carry newer fields, or any dream
	 * when there is none yet (a recreated fragment). Refreshes the view only if it already exists.
	 */
	public void setTargetDream(final Dreams dream) {
		if((dream != null) && ((targetDream == null) || dream.equals(targetDream))) {
			targetDream = dream;
			final View view = getView();
			if(view != null) {
				updateView(view);
			}
		}
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Restores through setTargetDream, so the saved dream is taken only when it equals the one
		// passed to the constructor, or when the fragment was recreated without one.
		if(savedInstanceState != null) {
			final Serializable serializedTarget = savedInstanceState.getSerializable(TARGET_DREAM_KEY);
			if((serializedTarget != null) && (serializedTarget instanceof Dreams)) {
				setTargetDream((Dreams)serializedTarget);
			}
		}
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.fragment_dream, container, false);
		updateView(view);
		return view;
	}
	
	/**
	 * Fills every section from targetDream and tags the root with it, even when null, so
	 * isViewFromThis can match the page; with no dream the view keeps its layout defaults. Each
	 * section is shown only when the dream has that data. Because setTargetDream may call this
	 * again on an existing view, the colour list is cleared before refilling.
	 */
	private void updateView(final View contentView) {
		contentView.setTag(targetDream);
		if(targetDream != null) {
			final ImageViewColorShape shapeManager = new ImageViewColorShape();
			
			final ScrollView dream_container = (ScrollView)contentView.findViewById(R.id.dream_container);
			final ListView tag_list = (ListView)contentView.findViewById(R.id.tag_list);
			final ImageView color_circle_top = (ImageView)contentView.findViewById(R.id.color_circle_top);
	
			final LinearLayout dream_container_title     = (LinearLayout)contentView.findViewById(R.id.dream_container_title);
			final LinearLayout dream_container_emotions  = (LinearLayout)contentView.findViewById(R.id.dream_container_emotions);
			final LinearLayout dream_container_colors    = (LinearLayout)contentView.findViewById(R.id.dream_container_colors);
			final LinearLayout dream_container_tags      = (LinearLayout)contentView.findViewById(R.id.dream_container_tags);
			final LinearLayout dream_container_role      = (LinearLayout)contentView.findViewById(R.id.dream_container_role);
			final LinearLayout dream_container_weirdness = (LinearLayout)contentView.findViewById(R.id.dream_container_weirdness);
			final LinearLayout colors_list               = (LinearLayout)contentView.findViewById(R.id.colors_list);
	
			final TextViewPlus month   = (TextViewPlus)contentView.findViewById(R.id.month);
			final TextViewPlus day     = (TextViewPlus)contentView.findViewById(R.id.day);
			final TextViewPlus mood    = (TextViewPlus)contentView.findViewById(R.id.mood);
			final TextViewPlus title   = (TextViewPlus)contentView.findViewById(R.id.title);
			final TextViewPlus description  = (TextViewPlus)contentView.findViewById(R.id.description);
			final TextViewPlus emotions_list = (TextViewPlus)contentView.findViewById(R.id.emotions_list);
			final TextViewPlus role    = (TextViewPlus)contentView.findViewById(R.id.role);
			final TextViewPlus weird   = (TextViewPlus)contentView.findViewById(R.id.weird);
	
			month.setTextRotation(-90);
	
			final String monthShortFromISOTime = DreamTime.getMonthShortFromISOTime(targetDream.getDreamDate()).toUpperCase();
	
			month.setText(monthShortFromISOTime);
	
			final String dreamDay = String.valueOf(Util.pad(DreamTime.getDayFromISOTime(targetDream.getDreamDate())));
	
			day.setText(dreamDay);
	
			final String dreamMood = targetDream.getMood();
	
			// Mood codes good, neutral and bad get their own captions; any other value falls back
			// to A DREAM.
			if (dreamMood.equals("good"))
			{
				mood.setText("A PLEASANT DREAM");
			} else if(dreamMood.equals("neutral")) 
			{
				mood.setText("A NEUTRAL DREAM");
			} else if(dreamMood.equals("bad")) 
			{
				mood.setText("AN UNPLEASANT DREAM");
			} else 
			{
				mood.setText("A DREAM");
			}
	
	
			if(targetDream.hasColors()) {
				final Colors[] colorsList = targetDream.getColors();
				// The top circle takes the last colour in the list.
				Drawable colorCircle = shapeManager.ImageViewColorCircle(activity, colorsList[colorsList.length - 1].getCode());
				color_circle_top.setBackgroundDrawable(colorCircle);
			}
	
			// Title and description appear only together: both must be present, else the whole
			// block is hidden.
			if(targetDream.hasDescription() & targetDream.hasTitle()) {
	
				title.setText(targetDream.getTitle());
	
				description.setText(targetDream.getDescription());
	
				dream_container_title.setVisibility(LinearLayout.VISIBLE);
			} else {
				dream_container_title.setVisibility(LinearLayout.GONE);
			}
	
			if(targetDream.hasEmotions()) {
				// Comma separators become three spaces, so a,b is shown as a   b.
				emotions_list.setText(targetDream.getEmotionsToString().replace(",", "   "));
				dream_container_emotions.setVisibility(LinearLayout.VISIBLE);
			} else {
				dream_container_emotions.setVisibility(LinearLayout.GONE);
			}
	
			colors_list.removeAllViews();
			if(targetDream.hasColors()) {
				final Colors[] colorsList = targetDream.getColors();
				final int circleSize = Util.dp2px_round(20,activity);
				final LinearLayout.LayoutParams lpCircle;
				lpCircle = new LinearLayout.LayoutParams(circleSize,circleSize);
				lpCircle.setMargins(0,0,Util.dp2px_round(5,activity),0);
				LinearLayout.LayoutParams lpRow = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
				lpRow.setMargins(0,Util.dp2px_round(4,activity),0,0);
				ImageView colorCircle;
				int indexInRow = 0;
				// The first row gets no margin params; only rows added later get the 4 dp top
				// margin from lpRow. With 25 colours the rows hold 11, 11 and 3 circles.
				LinearLayout colorRow = new LinearLayout(activity);
				colorRow.setOrientation(LinearLayout.HORIZONTAL);
				colors_list.addView(colorRow);
				for(final Colors color : colorsList) {
					if(indexInRow >= COLORS_EACH_ROW) {
						colorRow = new LinearLayout(activity);
						colorRow.setOrientation(LinearLayout.HORIZONTAL);
						colorRow.setLayoutParams(lpRow);
						colors_list.addView(colorRow);
						indexInRow = 0;
					}
					colorCircle = new ImageView(activity);
					colorCircle.setLayoutParams(lpCircle);
					colorCircle.setBackgroundDrawable(shapeManager.ImageViewColorCircle(activity,color.getCode()));
					colorRow.addView(colorCircle);
					++indexInRow;
				}
				dream_container_colors.setVisibility(LinearLayout.VISIBLE);
			} else {
				dream_container_colors.setVisibility(LinearLayout.GONE);
			}
			
			if(targetDream.hasTags()) {
				tag_list.setAdapter(new TagsListAdapter(activity, targetDream.getAllTagsList()));
					ViewGroup.LayoutParams paramsNestedList = tag_list.getLayoutParams();
				// Height is fixed to the tag count times 28 dp, so five tags give 140 dp converted
				// to pixels by dp2px_round, sizing the list to its rows.
				paramsNestedList.height = targetDream.getTagsCount() * Util.dp2px_round(28,activity);
				tag_list.setLayoutParams(paramsNestedList);
				dream_container_tags.setVisibility(LinearLayout.VISIBLE);
			} else {
				dream_container_tags.setVisibility(LinearLayout.GONE);
			}
	
	
			// Role text appears only for main, compared ignoring case; every other role hides the
			// block.
			if(targetDream.getRole().equalsIgnoreCase("main")) 
			{ 	
				role.setText("I was the main character in the dream");
				dream_container_role.setVisibility(LinearLayout.VISIBLE);
			} else {
				dream_container_role.setVisibility(LinearLayout.GONE);
			}
	
	
			final String weirdness = targetDream.getWeirdness();
			// Made visible first, then hidden again by the last branch for any code other than
			// vlow, low, med, high or vhigh.
			dream_container_weirdness.setVisibility(LinearLayout.VISIBLE);
	
			if(weirdness.equals("vlow"))
			{
				weird.setText("very low");
			} else if(weirdness.equals("low"))
			{
				weird.setText("low");
			} else if(weirdness.equals("med"))
			{
				weird.setText("medium");
			} else if(weirdness.equals("high"))
			{
				weird.setText("high");
			} else if(weirdness.equals("vhigh"))
			{
				weird.setText("very high");
			} else {
				dream_container_weirdness.setVisibility(LinearLayout.GONE);
			}
			
			// Scrolls back to the top so a refreshed view does not keep the previous scroll
			// position.
			dream_container.fullScroll(ScrollView.FOCUS_UP);
			dream_container.smoothScrollTo(0, 0);
		}
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		// A null dream is saved as null, and onCreate then skips it.
		outState.putSerializable(TARGET_DREAM_KEY, targetDream);
	}

	/**
	 * True only when the view is a ViewGroup whose first child carries a tag equal to this
	 * fragment's dream. updateView puts the dream on the inflated root, so this matches a
	 * container holding that root first. A fragment without a dream matches nothing.
	 */
	public boolean isViewFromThis(final View view) {
		boolean isFromThis = false;
		if((targetDream != null) && (view instanceof ViewGroup)) {
			ViewGroup parent = (ViewGroup)view;
			if(parent.getChildCount() > 0) {
				View child = ((ViewGroup)view).getChildAt(0);
				if(child != null) {
					isFromThis = targetDream.equals(child.getTag());
				}
			}
		}
		return isFromThis;
	}

	/**
	 * Builds one tag row per position, with both fonts loaded from assets once per adapter. The
	 * friend map is the activity's own when the context is a DreamActivity, shared by reference so
	 * friends added there are seen here; otherwise an empty map leaves friend tags unnamed.
	 */
	public static final class TagsListAdapter extends ArrayAdapter<Tags> {
		private final ArrayList<Tags> listTags;
		private final LayoutInflater inflater;
		private final Typeface LanviliaFont, HelveticaNeueLTStdLtCn;
		private final Map<String,FacebookFriends> facebookFriendsMapByID;
		private final DrawableManager drawableManager;
		
		public TagsListAdapter(final Activity context, final ArrayList<Tags> listTags) {
			super(context, R.layout.list_dream_tags, listTags);
			final AssetManager assets = context.getAssets();
			this.listTags = listTags;
			inflater = LayoutInflater.from(context);
			LanviliaFont = Typeface.createFromAsset(assets, "lanvilia_icons.ttf");
			HelveticaNeueLTStdLtCn = Typeface.createFromAsset(assets, "HelveticaNeueLTStdLtCn.ttf");
			if(context instanceof DreamActivity) {
				facebookFriendsMapByID = ((DreamActivity)context).getFacebookFriendsMapByID();
			} else {
				facebookFriendsMapByID = new HashMap<String, FacebookFriends>();
			}
			
			drawableManager = new DrawableManager(context);
		}

		@Override
		public View getView(final int position, final View convertView, final ViewGroup parent) {
			// Each call inflates a fresh row without reusing convertView, so every row gets the
			// fonts, size 20 and grey 119,119,119 text set below.
			final View rowView= inflater.inflate(R.layout.list_dream_tags, null);

			final TextView tagName = (TextView) rowView.findViewById(R.id.tag_name);
			final ImageView tagIco = (ImageView) rowView.findViewById(R.id.tag_ico);
			final TextView tagIcoFont = (TextView) rowView.findViewById(R.id.tag_icofont);

			tagIcoFont.setTypeface(LanviliaFont);
			tagName.setTypeface(HelveticaNeueLTStdLtCn);
			tagName.setTextSize(20);
			tagName.setTextColor(Color.rgb(119, 119, 119));

			if(listTags.get(position).getType().equals("facebook-friend")){
				try {
					// Parsing only tests that the data is numeric; the lookup still uses the
					// original string. A numeric ID with no friend in the map leaves the name and
					// icon as the layout's defaults.
					Long.parseLong(listTags.get(position).getData());
					final FacebookFriends facebookFriends = facebookFriendsMapByID.get(listTags.get(position).getData());
					if(facebookFriends != null) {
						String name = facebookFriends.getName();
						tagName.setText(name);
						drawableManager.setDrawable(facebookFriends.getPicture(), tagIco);
					}
				} catch(final NumberFormatException nfe) {
					// in case 'data' is not a number (not a facebook friend id) it is shown as a word
					tagName.setText(listTags.get(position).getData());
				}
			}else{
				tagName.setText(listTags.get(position).getData());
			}

			// Type checks here ignore case, unlike the exact facebook-friend match above.
			if(listTags.get(position).getType().equalsIgnoreCase("person")) {
				tagIco.setImageResource(R.drawable.ico_tag_person);
			}

			if(listTags.get(position).getType().equalsIgnoreCase("symbol")) {
				final String glyphCode = listTags.get(position).getGlyphCode();
				// The glyph code is read as a decimal number and cast to a char, which keeps its
				// low 16 bits; that character, drawn in the icon font, is the symbol's icon. A
				// non-numeric code makes Integer.valueOf throw NumberFormatException.
				final int glyphValue = Integer.valueOf(glyphCode);
				final String letter = Character.toString((char)glyphValue);
				tagIcoFont.setText(letter);
			}
			return rowView;
		}
	}
}

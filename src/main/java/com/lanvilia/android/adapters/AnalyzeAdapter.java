/*
 * Renders a fixed set of statistics rows from one IQIStatitics object passed to setStatistics.
 * getView turns each position into a StatisticsRow constant by ordinal. It then passes the
 * matching list from the statistics object to a static createAndBindView method on a nested holder
 * class. Each holder method inflates its layout only when no view is recycled, caches itself in
 * the view's tag, and rebinds its widgets on every call. Each position is its own view type, so a
 * recycled view always comes from the same row and the tag cast matches. The count stays zero
 * until statistics are set, so the list requests no rows before then.
 */
package com.lanvilia.android.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.format.DateFormat;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lanvilia.android.R;
import com.lanvilia.android.model.IQIDreamType;
import com.lanvilia.android.model.IQIMood;
import com.lanvilia.android.model.IQIStatitics;
import com.lanvilia.android.widget.ChartView;
import com.lanvilia.android.widget.ColoursView;
import com.lanvilia.android.widget.EmotionView;
import com.lanvilia.android.widget.FlowLayout;
import com.lanvilia.android.widget.PieProgressView;
import com.belvadex.library.inject.Injector;
import com.belvadex.library.inject.annotations.InjectView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class AnalyzeAdapter extends BaseAdapter {
	
	private Context mContext;
	private IQIStatitics mStatistics = null;
	
	/**
	 * The constant order is the on-screen row order: the ordinal is the list position and also the
	 * view type, so reordering constants reorders the screen.
	 */
	enum StatisticsRow {
		StatisticsRowStats,
		StatisticsRowChart,
		StatisticsRowMood,
		StatisticsRowType,
		StatisticsRowColor,
		StatisticsRowEmotion,
		StatisticsRowThings,
		StatisticsRowPlaces,
		StatisticsRowPeople,
		StatisticsRowRole
	}
	
	/**
	 * Used by both the mood row and the dream-type row; both share the row_pies layout with a
	 * header and three titled pies.
	 */
	private static class PiesViewHolder {
		@InjectView(R.id.row_header_title)
		TextView headerText;
		
		@InjectView(R.id.pie1)
		PieProgressView pie1;
		
		@InjectView(R.id.pie1_title)
		TextView pie1Title;
		
		@InjectView(R.id.pie2)
		PieProgressView pie2;
		
		@InjectView(R.id.pie2_title)
		TextView pie2Title;
		
		@InjectView(R.id.pie3)
		PieProgressView pie3;
		
		@InjectView(R.id.pie3_title)
		TextView pie3Title;
		
		public enum PiesType {
			PiesTypeMoods,
			PiessTypeTypes,
		}
		
		/**
		 * Titles are written first and the loop then matches each Name against them ignoring case.
		 * A matching pie gets the value with any fraction dropped by intValue, so 42.7 gives 42,
		 * plus a colour from resolveColor. Names matching no title are ignored, and a pie with no
		 * matching entry keeps whatever progress and colour it had before.
		 */
		public static View createAndBindView(Context context, View convertView, ViewGroup parent, PiesType type, List<IQIStatitics.Name> names) {
			PiesViewHolder holder = null;
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(R.layout.row_pies, parent, false);
				holder = new PiesViewHolder();
				Injector.inject(holder, convertView);
				convertView.setTag(holder);
			} else {
				holder = (PiesViewHolder) convertView.getTag();
			}
			
			// This must run before the loop, because the loop finds the target pie by comparing
			// against the title text set here.
			switch (type) {
			case PiesTypeMoods:
				holder.headerText.setText(R.string.row_your_mood);
				holder.pie1Title.setText(IQIMood.pleasant.toString());
				holder.pie2Title.setText(IQIMood.neutral.toString());
				holder.pie3Title.setText(IQIMood.unpleasant.toString());
				break;
			case PiessTypeTypes:
				holder.headerText.setText(R.string.row_types_of_dreams);
				holder.pie1Title.setText(IQIDreamType.recurrent.toString());
				holder.pie2Title.setText(IQIDreamType.nightmare.toString());
				holder.pie3Title.setText(IQIDreamType.lucidDream.toString());
				break;
			}
			
			for (IQIStatitics.Name name : names) {
				if (holder.pie1Title.getText().toString().equalsIgnoreCase(name.name.toUpperCase())) {
					holder.pie1.setProgress(name.value.intValue());
					holder.pie1.setProgressColor(resolveColor(context, name.name));
				} else if (holder.pie2Title.getText().toString().equalsIgnoreCase(name.name.toUpperCase())) {
					holder.pie2.setProgress(name.value.intValue());
					holder.pie2.setProgressColor(resolveColor(context, name.name));
				} else if (holder.pie3Title.getText().toString().equalsIgnoreCase(name.name.toUpperCase())) {
					holder.pie3.setProgress(name.value.intValue());
					holder.pie3.setProgressColor(resolveColor(context, name.name));
				}
			}
			
			return convertView;
		}
		
		/**
		 * The three mood names each resolve their own theme colour attribute, and any other title,
		 * including every dream type, falls back to dreamTypeColor. With resolveRefs true,
		 * references are followed, so r.data ends up holding the colour value itself.
		 */
		private static int resolveColor(Context context, String title) {
			TypedValue r = new TypedValue();     
			Resources.Theme theme = context.getTheme();  
			if (IQIMood.pleasant.toString().equalsIgnoreCase(title)) {
				theme.resolveAttribute(R.attr.dreamPleasantColor, r, true);
			} else if (IQIMood.neutral.toString().equalsIgnoreCase(title)) {
				theme.resolveAttribute(R.attr.dreamNeutralColor, r, true);
			} else if (IQIMood.unpleasant.toString().equalsIgnoreCase(title)) {
				theme.resolveAttribute(R.attr.dreamUnpleasantColor, r, true);
			} else {
				theme.resolveAttribute(R.attr.dreamTypeColor, r, true);
			}
			return r.data;
		}
	}
	
	/**
	 * Shows a header and a wrapping set of word chips for things, places or people; all three rows
	 * share the row_words layout.
	 */
	private static class WordsViewHolder {
		@InjectView(R.id.row_header_title)
		TextView headerText;
		
		@InjectView(R.id.row_words_container)
		FlowLayout flowLayout;
		
		public enum WordsType {
			WordsTypeThings,
			WordsTypePlaces,
			WordsTypePeople,
		}
		
		public static View createAndBindView(Context context, View convertView, ViewGroup parent, WordsType type, List<IQIStatitics.Name> names) {
			WordsViewHolder holder = null;
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(R.layout.row_words, parent, false);
				holder = new WordsViewHolder();
				Injector.inject(holder, convertView);
				convertView.setTag(holder);
			} else {
				holder = (WordsViewHolder) convertView.getTag();
			}
			
			switch (type) {
			case WordsTypeThings:
				holder.headerText.setText(R.string.row_things);
				break;
			case WordsTypePlaces:
				holder.headerText.setText(R.string.row_places);
				break;
			case WordsTypePeople:
				holder.headerText.setText(R.string.row_people);
				break;
			}
			
			// A recycled view still holds the previous bind's chips, so without this call words
			// would pile up on every rebind.
			holder.flowLayout.removeAllViews();
			if (names != null && names.size() > 0) {
				for (IQIStatitics.Name name: names) {
					// The chip is inflated against the flow layout only so its layout attributes
					// resolve; it is attached explicitly on the next line with wrap-content size.
					TextView view = (TextView) LayoutInflater.from(context).inflate(R.layout.view_word, holder.flowLayout, false);
					view.setText(name.name.toUpperCase());
					holder.flowLayout.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
					// The last word has no separator drawable
					if (names.indexOf(name) == (names.size()-1)) {
						view.setCompoundDrawables(null, null, null, null);
					}
				}
			}
			
			return convertView;
		}
	}
	
	/**
	 * Shows one pie with the share of dreams in which the user is the main character, and two
	 * captions with that share and its complement.
	 */
	private static class RoleViewHolder {
		@InjectView(R.id.row_header_title)
		TextView headerText;
		
		@InjectView(R.id.pie)
		PieProgressView pie;
		
		@InjectView(R.id.protagonist_text)
		TextView protagonistText;
		
		@InjectView(R.id.notprotagonist_text)
		TextView notProtagonistText;
		
		public static View createAndBindView(Context context, View convertView,	ViewGroup parent, List<IQIStatitics.Name> roles) {
			RoleViewHolder holder = null;
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(R.layout.row_role, parent, false);
				holder = new RoleViewHolder();
				Injector.inject(holder, convertView);
				convertView.setTag(holder);
			} else {
				holder = (RoleViewHolder) convertView.getTag();
			}
			
			holder.headerText.setText(R.string.row_your_role_in_dreams);
			
			// With a null or empty list only the header is rebound, so a recycled view keeps its
			// earlier pie and captions.
			if (roles != null && roles.size() > 0) {
				// Stays 0 when no "is_main_character" entry exists, and the last such entry wins
				// if there are several. For example, a value of 65 sets the pie to 65 and formats
				// the captions with 65 and 35.
				int perc = 0;
				for (IQIStatitics.Name role : roles) {
					if (role.name.equalsIgnoreCase("is_main_character")) {
						perc = role.value.intValue();
					}
				}
				
				holder.pie.setProgress(perc);
				
				TypedValue resolvedColor = new TypedValue();
				context.getTheme().resolveAttribute(R.attr.protagonistColor, resolvedColor, true);
				
				Spannable spanText = new SpannableString(context.getString(R.string.protagonist_perc, perc));
				// The span always covers the first three characters, whatever the number's width,
				// and setSpan throws IndexOutOfBoundsException if the formatted text is shorter
				// than three characters.
				spanText.setSpan(new ForegroundColorSpan(resolvedColor.data), 0, 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE );
				holder.protagonistText.setText(spanText);
				
				// The same TypedValue is overwritten here; the first span already copied its
				// colour int, so it is unaffected.
				context.getTheme().resolveAttribute(R.attr.notProtagonistColor, resolvedColor, true);
				
				spanText = new SpannableString(context.getString(R.string.notprotagonist_perc, 100-perc));
				spanText.setSpan(new ForegroundColorSpan(resolvedColor.data), 0, 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE );
				holder.notProtagonistText.setText(spanText);
			}
			
			return convertView;
		}
	}
	
	/**
	 * Binds four global figures, each picked out of the list by its name; entries with other names
	 * are skipped.
	 */
	private static class StatsViewHolder {
		@InjectView(R.id.tracked_dreams)
		TextView trackedDreams;
		
		@InjectView(R.id.dreams_each_week)
		TextView dreamsEachWeek;
		
		@InjectView(R.id.dreamiest_day)
		TextView dreamiestDay;
		
		@InjectView(R.id.dreamiest_month)
		TextView dreamiestMonth;
		
		@SuppressLint("SimpleDateFormat")
		public static View createAndBindView(Context context, View convertView, ViewGroup parent, List<IQIStatitics.Obj> globals) {
			StatsViewHolder holder = null;
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(R.layout.row_stats, parent, false);
				holder = new StatsViewHolder();
				Injector.inject(holder, convertView);
				convertView.setTag(holder);
			} else {
				holder = (StatsViewHolder) convertView.getTag();
			}
			
			if (globals != null && globals.size() > 0) {
				for (IQIStatitics.Obj obj : globals) {
					if (obj.name.equalsIgnoreCase("tracked_dreams")) {
						// For %.0f the value must be a Double, Float or BigDecimal, or
						// String.format throws; 12.0 shows as "12".
						holder.trackedDreams.setText(String.format("%.0f", obj.value));
					} else if (obj.name.equalsIgnoreCase("dreams_week")) {
						// Any Number works here, because it goes through floatValue and is then
						// rounded to one decimal, so 3.14 shows as "3.1".
						holder.dreamsEachWeek.setText(String.format("%.1f", ((Number) obj.value).floatValue()));
					} else if (obj.name.equalsIgnoreCase("dreamiest_day")) {
						// The value is a day offset from a reference date; only the weekday name is shown
						Calendar c = Calendar.getInstance();
						// Month 0 is January; add rolls over into later months and years. Offset 7
						// lands on the same weekday as offset 0, so only the offset modulo 7
						// changes the text.
						c.set(2011, 0, 1, 0, 0, 0);
						c.add(Calendar.DAY_OF_MONTH, ((Number) obj.value).intValue());
						// %ta gives the default locale's abbreviated weekday name, which is then
						// upper-cased.
						holder.dreamiestDay.setText(String.format("%ta", c).toUpperCase());
					} else if (obj.name.equalsIgnoreCase("dreamiest_month")) {
						// The value must be a String for the cast below. If it does not parse as
						// "yyyy-MM", the ParseException is caught and the raw string is shown
						// unchanged.
						final String OLD_FORMAT = "yyyy-MM";
						String newDateString = (String) obj.value;

						SimpleDateFormat sdf = new SimpleDateFormat(OLD_FORMAT);
						
						try {
							Date d = sdf.parse(newDateString);
							// The doubled quote writes a literal apostrophe, so the result is the
							// short month name, an apostrophe and a two-digit year, all
							// upper-cased.
							newDateString = DateFormat.format("MMM ''yy", d).toString().toUpperCase();
						} catch (ParseException e) {
							e.printStackTrace();
						}
						holder.dreamiestMonth.setText(newDateString);
					}
					
				}
			}
			
			return convertView;
		}
	}
	
	/**
	 * Shows a header and passes the colour list as is to ColoursView.
	 */
	private static class ColourViewHolder {
		
		@InjectView(R.id.row_header_title)
		TextView headerText;
		
		@InjectView(R.id.colours)
		ColoursView colours;
		
		public static View createAndBindView(Context context, View convertView, ViewGroup parent, List<IQIStatitics.Colour> latest_colours) {
			ColourViewHolder holder = null;
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(R.layout.row_colors, parent, false);
				holder = new ColourViewHolder();
				Injector.inject(holder, convertView);
				convertView.setTag(holder);
			} else {
				holder = (ColourViewHolder) convertView.getTag();
			}
			
			holder.headerText.setText(R.string.row_colours);
			
			holder.colours.setColours(latest_colours);
			
			return convertView;
		}
	}

	
	/**
	 * Shows a header and the latest-dreams chart.
	 */
	private static class ChartViewHolder {
		
		@InjectView(R.id.row_header_title)
		TextView headerText;
		
		@InjectView(R.id.chart)
		ChartView chart;
		
		public static View createAndBindView(Context context, View convertView, ViewGroup parent, List<IQIStatitics.Mood> latest_colours) {
			ChartViewHolder holder = null;
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(R.layout.row_chart, parent, false);
				holder = new ChartViewHolder();
				Injector.inject(holder, convertView);
				convertView.setTag(holder);
			} else {
				holder = (ChartViewHolder) convertView.getTag();
			}
			
			holder.headerText.setText(R.string.row_your_latest_dreams);
			
			// The list is copied before reversing, so the statistics object's own list keeps its
			// order; the copy constructor needs a non-null list. The chart then receives the
			// entries in reverse order.
			List<IQIStatitics.Mood> latest_chart = new ArrayList<IQIStatitics.Mood>(latest_colours);
			Collections.reverse(latest_chart);
			holder.chart.setLatestColours(latest_chart);
			
			return convertView;
		}
	}
	
	public AnalyzeAdapter(Context ctx) {
		mContext = ctx;
	}
	
	/**
	 * Together with isEnabled, every row is reported disabled, so the list treats none of them as
	 * clickable or selectable.
	 */
	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}
	
	@Override
	public boolean isEnabled(int position) {
		return false;
	}

	@Override
	public int getCount() {
		// Zero until setStatistics receives a non-null object; passing null empties the list
		// again.
		return (mStatistics == null) ? 0 : StatisticsRow.values().length;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	/**
	 * Returning the position is valid only because getViewTypeCount equals the row count, which
	 * keeps every type within 0 to count minus 1.
	 */
	@Override
	public int getItemViewType(int position) {
		return position;
	}
	
	@Override
	public int getViewTypeCount() {
		return StatisticsRow.values().length;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A position at or beyond the number of constants throws ArrayIndexOutOfBoundsException;
		// the default branch is never reached with the current constants.
		StatisticsRow row = StatisticsRow.values()[position];
		switch (row) {
		case StatisticsRowChart:
			convertView = ChartViewHolder.createAndBindView(mContext, convertView, parent, mStatistics.latest_colours);
			break;
		case StatisticsRowMood:
			convertView = PiesViewHolder.createAndBindView(mContext, convertView, parent, PiesViewHolder.PiesType.PiesTypeMoods, mStatistics.moods);
			break;
		case StatisticsRowType:
			convertView = PiesViewHolder.createAndBindView(mContext, convertView, parent, PiesViewHolder.PiesType.PiessTypeTypes, mStatistics.types);
			break;
		case StatisticsRowColor:
			convertView = ColourViewHolder.createAndBindView(mContext, convertView, parent, mStatistics.colours);
			break;
		case StatisticsRowEmotion:
			convertView = EmotionsViewHolder.createAndBindView(mContext, convertView, parent, mStatistics.emotions);
			break;
		case StatisticsRowThings:
			convertView = WordsViewHolder.createAndBindView(mContext, convertView, parent, WordsViewHolder.WordsType.WordsTypeThings, mStatistics.things);
			break;
		case StatisticsRowPlaces:
			convertView = WordsViewHolder.createAndBindView(mContext, convertView, parent, WordsViewHolder.WordsType.WordsTypePlaces, mStatistics.places);
			break;
		case StatisticsRowPeople:
			convertView = WordsViewHolder.createAndBindView(mContext, convertView, parent, WordsViewHolder.WordsType.WordsTypePeople, mStatistics.people);
			break;
		case StatisticsRowRole:
			convertView = RoleViewHolder.createAndBindView(mContext, convertView, parent, mStatistics.roles);
			break;
		case StatisticsRowStats:
			convertView = StatsViewHolder.createAndBindView(mContext, convertView, parent, mStatistics.global);
			break;
		default:
			break;
		}
		return convertView;
	}
	
	public void setStatistics(IQIStatitics stats) {
		// notifyDataSetChanged makes the list re-query the count and rebind every row from the new
		// object.
		mStatistics = stats;
		notifyDataSetChanged();
	}
	
	/**
	 * Shows up to four emotion views. All four are hidden first, so a recycled row with fewer
	 * emotions shows no leftovers; with two emotions, emo1 and emo2 become visible and the others
	 * stay gone. Entries past the fourth are ignored, and the list must not be null.
	 */
	private static class EmotionsViewHolder {
		
		@InjectView(R.id.row_header_title)
		TextView headerText;
		
		@InjectView(R.id.emo1)
		EmotionView emo1;
		
		@InjectView(R.id.emo2)
		EmotionView emo2;
		
		@InjectView(R.id.emo3)
		EmotionView emo3;
		
		@InjectView(R.id.emo4)
		EmotionView emo4;
		
		public static View createAndBindView(Context context, View convertView, ViewGroup parent, List<IQIStatitics.Name> emotions) {
			EmotionsViewHolder holder = null;
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(R.layout.row_emotions, parent, false);
				holder = new EmotionsViewHolder();
				Injector.inject(holder, convertView);
				convertView.setTag(holder);
			} else {
				holder = (EmotionsViewHolder) convertView.getTag();
			}
			
			holder.headerText.setText(R.string.row_emotion);
			holder.emo1.setVisibility(View.GONE);
			holder.emo2.setVisibility(View.GONE);
			holder.emo3.setVisibility(View.GONE);
			holder.emo4.setVisibility(View.GONE);
			if (emotions.size() > 0) {
				holder.emo1.setEmotion(emotions.get(0).name.toUpperCase());
				holder.emo1.setVisibility(View.VISIBLE);
			}
			if (emotions.size() > 1) {
				holder.emo2.setEmotion(emotions.get(1).name.toUpperCase());
				holder.emo2.setVisibility(View.VISIBLE);
			}
			if (emotions.size() > 2) {
				holder.emo3.setEmotion(emotions.get(2).name.toUpperCase());
				holder.emo3.setVisibility(View.VISIBLE);
			}
			if (emotions.size() > 3) {
				holder.emo4.setEmotion(emotions.get(3).name.toUpperCase());
				holder.emo4.setVisibility(View.VISIBLE);
			}
			
			return convertView;
		}
	}
}

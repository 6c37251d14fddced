/*
 * Backs a paged journal list of IQIDream entries that loads more as the user scrolls. When getView
 * is asked for one of the last rows, no load is pending and more data is expected, it sets
 * mIsLoading and calls OnLoadMore with the current size as the skip offset. The caller answers
 * through addDreams, which clears mIsLoading and records whether another page exists. setDreams
 * and clear restart the list, and DreamViewHolder binds each row with a detail arrow that reports
 * its dream to OnDreamSelected.
 */
package com.lanvilia.android.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvilia.android.R;
import com.lanvilia.android.model.IQIDream;
import com.lanvilia.android.model.IQIDreamType;
import com.lanvilia.android.model.IQIEmotion;
import com.lanvilia.android.util.DateUtils;
import com.lanvilia.android.widget.JournalColorsView;
import com.belvadex.library.inject.Injector;
import com.belvadex.library.inject.annotations.InjectView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class JournalAdapter extends BaseAdapter {
	
	private Context mContext = null;
	private List<IQIDream> mDreams = new ArrayList<IQIDream>();
	private OnDreamSelected mOnDreamSelected;
	private OnLoadMore mOnLoadMore;
	
	/**
	 * mIsLoading blocks duplicate page requests while one is outstanding.
	 */
	private boolean mIsLoading;
	/**
	 * Starts true so the first scroll near the end can request a page.
	 */
	private boolean mMoreDreamsToLoad;
	
	public interface OnDreamSelected {
		public void onDreamSelected(IQIDream dream);
	}
	
	public interface OnLoadMore {
		public void onLoadMore(int skip);
	}
	
	public JournalAdapter(Context ctx, OnDreamSelected listener, OnLoadMore onLoadMore) {
		super();
		mContext = ctx;
		mOnDreamSelected = listener;
		mOnLoadMore = onLoadMore;
		mMoreDreamsToLoad = true;
	}
	
	public OnDreamSelected getOnDreamSelected() {
		return mOnDreamSelected;
	}

	public void setOnDreamSelected(OnDreamSelected onDreamSelected) {
		mOnDreamSelected = onDreamSelected;
	}

	public OnLoadMore getOnLoadMore() {
		return mOnLoadMore;
	}

	public void setOnLoadMore(OnLoadMore onLoadMore) {
		mOnLoadMore = onLoadMore;
	}

	@Override
	public int getCount() {
		return mDreams.size();
	}

	/**
	 * Out-of-range positions yield null instead of throwing; the row holder then skips binding.
	 */
	@Override
	public IQIDream getItem(int position) {
		IQIDream d = null;
		try {
			d = mDreams.get(position);
		} catch (Exception e) {
			
		}
		return d;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The check runs before binding, so the next page is requested while the last rows are
		// being drawn.
		if (shouldLoadMore(position))
			loadMoreData();
		
		return DreamViewHolder.createAndBindView(mContext, convertView, parent, getItem(position), mOnDreamSelected);
	}

	/**
	 * setDreams replaces the whole list, and moreToLoad resets the paging state the same way
	 * addDreams does.
	 */
	public void setDreams(Collection<IQIDream> dreams, boolean moreToLoad) {
		mDreams.clear();
		addDreams(dreams, moreToLoad);
	}
	
	public void addDreams(Collection<IQIDream> dreams, boolean moreToLoad) {
		// Any delivery, even null or empty, ends the pending load; passing false for moreToLoad
		// stops further requests until clear is called.
		mIsLoading = false;
		mMoreDreamsToLoad = moreToLoad;

		if (dreams != null) {
			for (IQIDream dream : dreams) {
				mDreams.add(dream);
			}
		}
		notifyDataSetChanged();
	}
	
	/**
	 * Matches by IQIDream.equals and replaces the first equal entry at its index; nothing happens
	 * when no entry matches.
	 */
	public void updateDream(IQIDream dream) {
		for (IQIDream d : mDreams) {
			if (d.equals(dream)) {
				int idx = mDreams.indexOf(d);
				mDreams.set(idx, dream);
				notifyDataSetChanged();
				return;
			}
		}
	}
	
	public void removeDream(IQIDream dream) {
		mDreams.remove(dream);
		notifyDataSetChanged();
	}
	
	/**
	 * Returns the live list, not a copy, so changes made through it skip notifyDataSetChanged.
	 */
	public List<IQIDream> getDreams() {
		return mDreams;
	}
	
	public void clear() {
		mIsLoading = false;
		mMoreDreamsToLoad = true;
		mDreams.clear();
		notifyDataSetChanged();
	}
	
	private boolean shouldLoadMore(int position) {
		// Load more when one of the last rows is shown and no load is already pending
		boolean loadMore = position > mDreams.size() - 3;
		loadMore = loadMore && !mIsLoading && mMoreDreamsToLoad;
		return loadMore;
	}
	
	private void loadMoreData() {
		mIsLoading = true;
		if ( mOnLoadMore != null ) {
			// The skip offset equals the number already loaded, so after 20 dreams the next
			// request asks to skip 20.
			mOnLoadMore.onLoadMore(mDreams.size());
		}
	}
	
	private static class DreamViewHolder {
		@InjectView(R.id.row_header_title)
		TextView headerTitle;
		
		@InjectView(R.id.row_header_hour)
		TextView headerHour;
		
		@InjectView(R.id.arrow_detail)
		View arrowDetail;
		
		@InjectView(R.id.journal_colors)
		JournalColorsView journal_colors;
		
		@InjectView(R.id.mood_list)
		LinearLayout mood_list;
		
		@InjectView(R.id.type_list)
		LinearLayout type_list;
		
		@InjectView(R.id.emotions_list)
		LinearLayout emotions_list;
		
		/**
		 * Uses the parent's context for inflation. Each bind replaces the arrow's click listener,
		 * so a recycled row reports its current dream and not an earlier one.
		 */
		public static View createAndBindView(Context context, View convertView, ViewGroup parent, IQIDream dream, final OnDreamSelected listener) {
			DreamViewHolder holder = null;
			
			final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
			
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.row_journal_dream, parent, false);
				holder = new DreamViewHolder();
				Injector.inject(holder, convertView);
				convertView.setTag(holder);
			}
			else {
				holder = (DreamViewHolder) convertView.getTag();
			}
			
			if (dream != null) {
				final IQIDream f_dream = dream;
				final OnDreamSelected f_listener = listener;
				holder.arrowDetail.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						if (f_listener != null) {
							f_listener.onDreamSelected(f_dream);
						}
					}
				});
				
				holder.headerTitle.setText(dream.title);
				holder.headerHour.setText(String.format("%s, %s", DateUtils.day(dream.date_dream), DateUtils.hour(dream.date_dream)));
				
				// Every word list is emptied before refilling, for the same reuse reason; the mood
				// must be non-null.
				holder.mood_list.removeAllViews();
				appendViewWithWord(holder.mood_list, inflater, dream.mood.toString().toUpperCase());
				
				holder.type_list.removeAllViews();
				// A dream with no types shows the single word for IQIDreamType.normal.
				if (dream.types.size() == 0) {
					appendViewWithWord(holder.type_list, inflater, IQIDreamType.normal.toString().toUpperCase());
				} else {
					for (IQIDreamType type: dream.types) {
						appendViewWithWord(holder.type_list, inflater, type.toString().toUpperCase());
					}
				}
				
				holder.emotions_list.removeAllViews();
				for (IQIEmotion emotion: dream.emotions) {
					appendViewWithWord(holder.emotions_list, inflater, emotion.toString().toUpperCase());
				}
				
				holder.journal_colors.seColors(dream.colours);
			}
			
			return convertView;
		}
		
		/**
		 * Inflates one word chip, sets its inner TextView, and appends it at full width below the
		 * chips already present.
		 */
		static private void appendViewWithWord(ViewGroup parent, LayoutInflater inflater, String word) {
			View view = inflater.inflate(R.layout.view_list_word, parent, false);
			TextView wordText = (TextView) view.findViewById(R.id.list_word_test);
			wordText.setText(word);
			parent.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		}
	}
}

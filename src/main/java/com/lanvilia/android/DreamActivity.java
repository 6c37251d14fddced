/*
 * Shows a swipeable pager of the dreams held by DreamService. It also overlays a similar-dreams
 * banner on the window's decor view. onCreate builds the overlay, starts and binds the service and
 * registers the receiver; on connection the adapter is built from the service's dream list and the
 * pager jumps to the dream passed as "target". When scrolling comes to rest, a 250 ms timer posts
 * a download of the current dream's similar dreams to the main thread. The service's broadcast
 * fills an LRU cache keyed by dream ID and updates the banner, which opens JournalActivity when
 * tapped.
 */
package com.lanvilia.android;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.util.LruCache;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.lanvilia.gson.Dreams;
import com.lanvilia.gson.FacebookFriends;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public final class DreamActivity extends GeneralActivity implements ViewPager.OnPageChangeListener {
	
	private static final long SIMILAR_DREAMS_DELAY_MILLIS = 250;
	/**
	 * Entries are weighed by array length, so the limit of 100 counts similar dreams, not dream
	 * IDs: lists of 40, 40 and 30 exceed it and the least recently used list is evicted. An empty
	 * result weighs zero and never counts toward the limit.
	 */
	private static final class DreamsCache extends LruCache<String, Dreams[]> {

		public DreamsCache(int maxSize) {
			super(maxSize);
		}

		@Override
		protected int sizeOf(final String key, final Dreams[] value){
			return value.length;
		}
	}

	/**
	 * Pages over the service's dream array; dream2position maps each dream to its index and is
	 * rebuilt whenever the array changes, and getCount reads the map's size.
	 */
	private static final class DreamFragmentPagerAdapter extends FragmentStatePagerAdapter {

		private final HashMap<Dreams, Integer> dream2position = new HashMap<Dreams, Integer>();
		private final DreamActivity activity;
		private Dreams[] dreamList;

		public DreamFragmentPagerAdapter(final DreamActivity activity, final DreamService dreamService) {
			super(activity.getSupportFragmentManager());
			this.activity = activity;
			updateDreamList(dreamService.getDreamlist());
		}

		private void updateDreamList(final Dreams[] _dreamList) {
			// Arrays compare by reference here, so any new array instance from the service
			// rebuilds the map and notifies the pager, even when its contents are the same.
			if (dreamList == null || !dreamList.equals(_dreamList)) {
				dreamList = _dreamList;
				dream2position.clear();
				for (int i = 0, n = dreamList.length; i < n; ++i) {
					dream2position.put(dreamList[i], i);
				}
				notifyDataSetChanged();
			}
		}

		@Override
		public Fragment getItem(final int position) {
			// Hands the activity and dream to the fragment directly; a recreated fragment gets
			// them back through onAttach and its saved state.
			return new DreamFragment(activity, dreamList[position]);
		}

		@Override
		public int getCount() {
			return dream2position.size();
		}

		@Override
		public boolean isViewFromObject(final View view, final Object object) {
			// Delegates to the fragment, which matches a view by the dream tag its content
			// carries.
			return (object instanceof DreamFragment) && ((DreamFragment)object).isViewFromThis(view);
		}

		@Override
		public int getItemPosition(final Object object) {
			return (object instanceof Dreams)? dream2position.get(object) : POSITION_UNCHANGED;
		}

		public Dreams getDream(final int position) {
			return dreamList[position];
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return dreamList[position].getTitle();
		}
	}

	private DreamFragmentPagerAdapter adapter;
	private DreamService dreamService;
	private ViewPager viewPager;
	private ViewGroup similarDreams;
	private View similarDreams_spinner;
	private ImageView similarDreams_banner;
	private Timer similarDreamsTimer;
	/**
	 * Filled from the service's friends on connection and shared by reference with each
	 * TagsListAdapter, which resolves friend IDs in tags through it.
	 */
	private Map<String,FacebookFriends> facebookFriendsMapByID = new HashMap<String, FacebookFriends>();
	private final DreamsCache similarDreamsCache = new DreamsCache(100);

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_dream);

		viewPager = (ViewPager)findViewById(R.id.pager);
		viewPager.setOnPageChangeListener(this);


		final View _decorView = getWindow().getDecorView();
		// The banner is built only when the decor view is a FrameLayout; otherwise similarDreams
		// and its two children stay null.
		if((_decorView != null) && (_decorView instanceof FrameLayout)) {
			final FrameLayout decorView = (FrameLayout)_decorView;
			final View child = decorView.getChildAt(0);
			final ViewGroup similarDreams = (ViewGroup)getLayoutInflater().inflate(R.layout.similar_dreams, decorView, false);
			similarDreams.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(final View view) {
					final Object tag = view.getTag();
					// The tag holds a Dreams array only after setSimilarDreams; resetSimilarDreams
					// clears it, so taps while loading do nothing.
					if((tag != null) && (tag instanceof Dreams[])) {
						final Dreams dream = getCurrentDream();
						final Intent journal = new Intent(DreamActivity.this, JournalActivity.class);
						journal.putExtra("SimilarDream", dream);
						journal.putExtra("SimilarDreamID", dream.getID());
						journal.putExtra("SimilarDreams", (Dreams[])tag);
						startActivity(journal);
						overridePendingTransition(R.anim.activity_slide_exit_lefttoright, R.anim.activity_slide_exit_righttoleft);
						finish();						
					}
				}
			});
			final FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)similarDreams.getLayoutParams();
			// Adding is deferred with post so the top padding of the decor's first child is read
			// later, and the banner's top margin is set to that padding.
			_decorView.post(new Runnable() {
				
				@Override
				public void run() {
					lp.topMargin = child.getPaddingTop();
					decorView.addView(similarDreams, lp);
				}
			});
			this.similarDreams = similarDreams;
			this.similarDreams_spinner = similarDreams.findViewById(R.id.spinner);
			this.similarDreams_banner = (ImageView)similarDreams.findViewById(R.id.banner);
		}

		// start the service if it's not started
		final Intent intent = new Intent(this, DreamService.class);
		startService(intent);
		bindService(intent, dreamServiceConnection, Context.BIND_AUTO_CREATE);
		// Only broadcasts with action LanviLia from senders holding the app's SERVICE_BROADCAST
		// permission reach the receiver.
		registerReceiver(broadcastReceiver, new IntentFilter("LanviLia"), Manifest.permission.SERVICE_BROADCAST, null);
		overridePendingTransition(R.anim.activity_slide_enter_righttoleft, R.anim.activity_slide_enter_lefttoright);
	}

	private void resetSimilarDreams() {
		similarDreams.setTag(null);
		similarDreams.setClickable(false);
		similarDreams.setSelected(false);
		similarDreams_spinner.setVisibility(View.VISIBLE);
		similarDreams_banner.setImageResource(R.drawable.similar_dreams_inactive_no_text);
	}

	/**
	 * A null or empty list makes the banner unclickable and selected; a non-empty one makes it
	 * clickable and unselected. The spinner is hidden either way.
	 */
	private void setSimilarDreams(final Dreams[] dreams) {
		similarDreams.setTag(dreams);
		similarDreams.setClickable((dreams != null) && (dreams.length > 0));
		similarDreams.setSelected(!similarDreams.isClickable());
		similarDreams_spinner.setVisibility(View.GONE);
		similarDreams_banner.setImageResource(R.drawable.similar_dreams);
	}

	@Override
	protected int getActionBarLayoutId() {
		return R.layout.actionbar_dream;
	}

	@Override
	protected void onDestroy() {
		// The timer is cancelled first so it posts no further download once the service is
		// unbound.
		cancelTimer();
		unregisterReceiver(broadcastReceiver);
		unbindService(dreamServiceConnection);
		super.onDestroy();
	}

	private Dreams getCurrentDream() {
		// Null until the service connects and the adapter exists.
		return (viewPager != null) && (adapter != null)? adapter.getDream(viewPager.getCurrentItem()) : null;
	}

	@Override
	public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) { }

	private void startTimer() {
		cancelTimer();
		similarDreamsTimer = new Timer();
		similarDreamsTimer.schedule(new TimerTask() {
			
			@Override
			public void run() {
				// TimerTask runs on the timer's own thread; posting to the handler, created with
				// the activity on the main thread, moves the download call there.
				handler.post(downloadSimilarDreams);
			}
		}, SIMILAR_DREAMS_DELAY_MILLIS);
	}

	private void cancelTimer() {
		if(similarDreamsTimer != null) {
			similarDreamsTimer.cancel();
			similarDreamsTimer = null;
		}
	}

	@Override
	public void onPageScrollStateChanged(final int state) {
		// Starts a delayed download only when scrolling rests and no timer exists. The field is
		// not cleared when the task fires, so later idle states start nothing until onPageSelected
		// cancels the timer, giving one download per selected page.
		if((state == ViewPager.SCROLL_STATE_IDLE) && (similarDreamsTimer == null)) {
			startTimer();
		}
	}

	@Override
	public void onPageSelected(final int position) {
		cancelTimer();
		// A cache hit shows the stored list at once; a miss shows the spinner until the broadcast
		// for this dream arrives.
		final Dreams[] similarDreamsList = similarDreamsCache.get(adapter.getDream(position).getID());
		if(similarDreamsList != null) {
			setSimilarDreams(similarDreamsList);
		} else {
			resetSimilarDreams();			
		}
	}

	@Override
	public void onActionBarButtonClick(final View view) {
		onBackPressed();
	}
	
	private final Handler handler = new Handler();
	private final Runnable downloadSimilarDreams = new Runnable() {
		
		@Override
		public void run() {
			// Reads the current dream when it runs, not when scheduled, so the download is for the
			// page showing 250 ms after scrolling stopped.
			dreamService.downloadSimilarDreamlist(getCurrentDream().getID());
		}
	};

	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			// Results are stored under the ID carried by the broadcast. The banner changes only if
			// that dream is still on screen. A failed download is not stored: the service's list is
			// still an earlier dream's.
			if(intent.getBooleanExtra("similar_dreamlist_downloaded", false)) {
				final String dreamId = intent.getStringExtra("similar_dreamlist_downloaded_id_dream");
				Dreams[] similarDreamsList = dreamService.getSimilarDreamlist();
				// A null list is stored as an empty array, so the banner turns unclickable and
				// selected and later visits to this dream reuse that result.
				if(similarDreamsList == null) {
					similarDreamsList = new Dreams[0];
				}
				similarDreamsCache.put(dreamId, similarDreamsList);
				if(getCurrentDream().getID().equals(dreamId)) {
					setSimilarDreams(similarDreamsList);
				}
			}
		}
	};
	
	private ServiceConnection dreamServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(final ComponentName className, final IBinder service) {
			dreamService = ((DreamService.DreamServiceBinder) service).getService();

			adapter = new DreamFragmentPagerAdapter(DreamActivity.this, dreamService);
		    // Keeps three pages on each side of the current one alive.
		    viewPager.setOffscreenPageLimit(3);
			viewPager.setAdapter(adapter);

			for(final FacebookFriends facebookFriend : dreamService.getFacebookFriends()) {
				facebookFriendsMapByID.put(facebookFriend.getID(), facebookFriend);
			}

			final Bundle extras = getIntent().getExtras();
			if(extras != null) {
				final Serializable serializedTarget = extras.getSerializable("target");
				if((serializedTarget != null) && (serializedTarget instanceof Dreams)) {
					final Dreams targetDream = (Dreams)serializedTarget;
					int i = 0;
					// Finds the target by equals and counts positions, so the pager goes to the
					// first equal dream; with no match it stays on page 0.
					for(final Dreams dream : dreamService.getDreamlist()) {
						if(dream.equals(targetDream)) {
							viewPager.setCurrentItem(i);
							break;
						}
						++i;
					}
				}
			}
			// Starts the first timer by hand, since no scroll has happened yet; it comes after the
			// jump so the timer starts for the target page.
			onPageScrollStateChanged(ViewPager.SCROLL_STATE_IDLE);
		}

		@Override
		public void onServiceDisconnected(final ComponentName className) { }
	};
	
	protected Map<String, FacebookFriends> getFacebookFriendsMapByID() {
		return facebookFriendsMapByID;
	}
}

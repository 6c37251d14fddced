/*
 * Shows a pull-to-refresh list of dream entries in one of two modes: the full journal, or the
 * dreams similar to one dream when the launching intent carries a SimilarDreamID or a
 * SimilarDreams array. onCreate starts and binds DreamService and registers a receiver for its
 * broadcasts. Once the service connects, the first list is chosen, and later broadcasts for
 * deletes, similar-list downloads and full data updates redraw it through printDreamsList. Each
 * redraw builds a fresh JournalListAdapter, whose rows open a dream on tap and offer to delete it
 * on long press.
 */
package com.lanvilia.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Vibrator;
import android.support.v4.app.NavUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.lanvilia.design.ImageViewColorShape;
import com.lanvilia.design.TextViewPlus;
import com.lanvilia.gson.Colors;
import com.lanvilia.gson.Dreams;
import com.lanvilia.libs.DreamTime;
import com.lanvilia.libs.Util;
import com.google.analytics.tracking.android.EasyTracker;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.Arrays;

public class JournalActivity extends GeneralActivity {

	/**
	 * Id passed to showDialog; onCreateDialog maps it to loadingDialog, which is built only in
	 * journal mode.
	 */
	private static final int LOADING_DIALOG = 1;
	private static final String TAG = "Dream." + AddTagActivity.class.getSimpleName();
	
	/**
	 * Static so the static nested deleteConfirmListener can call deleteDream on it; it stays null
	 * until onServiceConnected assigns it.
	 */
	private static DreamService dreamService;
	private PullToRefreshListView journal_list;
	private String prevDream;
	private JournalListAdapter adapterDreamsList;
	private ArrayList<Dreams> dreamsList;
	/**
	 * Static and replaced on every long press, so it holds the listener of the latest delete
	 * dialog.
	 */
	public static DialogInterface.OnClickListener dialogClickListener;
	private Context context;
	/**
	 * True for the full journal, false for similar dreams; set once in onCreate and read by the
	 * receiver, the refresh listener, the lifecycle methods, the action bar and back handling.
	 */
	private boolean journal = true;
	private Dialog loadingDialog;
	/**
	 * Set in onPause and cleared in onResume, so the receiver does not redraw a similar-dreams
	 * list while the screen is paused.
	 */
	private boolean paused = false;
	
	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// After a delete, the journal is redrawn from the service's list and the similar dreams
			// are fetched again through a refresh (only journal mode has a loading dialog), then a
			// false result is reported as a timeout.
			if(intent.hasExtra("dream_deleted")){
				if (loadingDialog != null && loadingDialog.isShowing())
					loadingDialog.cancel();
				
				Bundle b = getIntent().getExtras();
				if(b!=null&(getIntent().hasExtra("SimilarDreamID"))){
					journal_list.setRefreshing();
					dreamService.downloadSimilarDreamlist(getIntent().getStringExtra("SimilarDreamID"));
				}else{
					printDreamsList(dreamService.getDreamlist());
				}
				if(!(Boolean)intent.getExtras().get("dream_deleted")){
					if (loadingDialog != null && loadingDialog.isShowing())
						loadingDialog.cancel();
					Toast.makeText(getApplicationContext(), "Server timeout", Toast.LENGTH_SHORT).show();
				}
					
				
			}
			if (!journal && !paused && journal_list.isRefreshing() && intent.hasExtra("similar_dreamlist_downloaded")) {
				String id = getIntent().getStringExtra("SimilarDreamID");
				String id_received = intent.getStringExtra("similar_dreamlist_downloaded_id_dream");
				// A reply for another dream id is ignored, so a late answer to an earlier request
				// cannot replace the list, and the refresh stays open until the matching reply
				// arrives.
				if (id != null && id.equals(id_received)) {
					journal_list.onRefreshComplete();
					// After a failed download the service's list is still an earlier dream's.
					if (intent.getBooleanExtra("similar_dreamlist_downloaded", false))
						printDreamsList(dreamService.getSimilarDreamlist());
				}
			}
			// Answers the journal-mode pull refresh; whatever the mode, it ends the refresh and
			// redraws from the service's full list.
			if (intent.hasExtra("all_data_updated")) {
				journal_list.onRefreshComplete();
				printDreamsList(dreamService.getDreamlist());
			}
		};
	};

	/**
	 * Copies the array into an ArrayList, because Arrays.asList alone gives a fixed-size list, and
	 * swaps in a new adapter on every call.
	 */
	private void printDreamsList(Dreams[] dreams) {
		// Get ArrayList from Array
		dreamsList = new ArrayList<Dreams>(Arrays.asList(dreams));
		adapterDreamsList = new JournalListAdapter(this, dreamsList);
		journal_list.setAdapter(adapterDreamsList);
	}

	private ServiceConnection dreamServiceConnection = new ServiceConnection() {
		
		public void onServiceDisconnected(ComponentName className) {
			// Received when the service unexpectedly disconnects.

		}
		
		public void onServiceConnected(ComponentName className, IBinder service) {
			// This is called when the connection with the service has been
			// established, giving us the service object we can use to interact
			// with the service. Because we have bound to a explicit service
			// that we know is running in our own process, we can cast its IBinder
			// to a concrete class and directly access it.
			dreamService = ((DreamService.DreamServiceBinder) service).getService();
			
			// Stays null unless SimilarDreams holds at least one entry; an empty or missing array
			// or a failed cast falls back to the service's full list below.
			Dreams[] dreamsArray = null;
			Bundle b = getIntent().getExtras();
			// A SimilarDreamID takes precedence over a SimilarDreams array; without a network the
			// full journal is shown instead.
			if (b != null && (getIntent().hasExtra("SimilarDreamID"))) {
				if (Util.isNetworkAvailable(context)) {
					showDialog(LOADING_DIALOG);
					// Refreshing, so the receiver takes the reply, as after a delete.
					journal_list.setRefreshing();
					dreamService.downloadSimilarDreamlist(b.getString("SimilarDreamID"));
				} else {
					Toast.makeText(getApplicationContext(), "Internet connection is required", Toast.LENGTH_LONG).show();
					printDreamsList(dreamService.getDreamlist());
				}
			} else {
				if (b != null)
					try {
						Object[] objects = (Object[]) b.getSerializable("SimilarDreams");
						if (objects != null && objects.length != 0) {
							dreamsArray = new Dreams[objects.length];
							for (int i = 0; i < objects.length; i++) {
								dreamsArray[i] = (Dreams) objects[i];
							}
						}
					} catch (Exception e) {
						
					}
				printDreamsList(dreamsArray != null ? dreamsArray : dreamService.getDreamlist());
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_journal);
		
		context = getApplicationContext();
		// Started as well as bound, so the service keeps running after unbindService in onDestroy
		// until it is stopped.
		Intent intent = new Intent(context, DreamService.class);
		startService(intent);
		bindService(intent, dreamServiceConnection, Context.BIND_AUTO_CREATE);
		// Only broadcasts with the action LanviLia from senders holding the app's
		// SERVICE_BROADCAST permission reach the receiver.
		registerReceiver(broadcastReceiver, new IntentFilter("LanviLia"), Manifest.permission.SERVICE_BROADCAST, null);

		
		   String similarDreamId = null;
		   Dreams[] similarDreams = null;
		      Bundle b = getIntent().getExtras();
		        if(b!=null){
		        	similarDreamId = b.getString("SimilarDreamID");
		        	// A missing SimilarDreams extra makes objects null, so objects.length throws
		        	// and the catch sets similarDreams to null; an element of the wrong type ends
		        	// the same way.
		        	try {
			        	Object[] objects = (Object[]) b.getSerializable("SimilarDreams");
			        	similarDreams = new Dreams[objects.length];
			        	int i = 0;
			        	for (Object object : objects) {
			        		similarDreams[i++] = (Dreams) object;
						}
			        } catch (Exception e) {
			        	similarDreams = null;
					}
		        }
		                // Copied to a final local so the anonymous refresh listener can capture
		                // it.
		                final String refreshDreamId = similarDreamId;
		                prevDream = similarDreamId;
		                // Journal mode applies only when both extras are absent or empty:
		                // SimilarDreamID "" with no SimilarDreams gives true, while any non-empty
		                // id gives false.
		                journal = (similarDreamId==null||similarDreamId.length()==0)&&(similarDreams==null||similarDreams.length==0);

		journal_list = (PullToRefreshListView) findViewById(R.id.journal_list);
		journal_list.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// Journal mode asks the service to reload all data, which the receiver sees as
				// all_data_updated; similar mode refetches the list for the captured id, which it
				// sees as similar_dreamlist_downloaded.
				if (journal) {
					dreamService.updateAllData(false, true, false, false);
				} else {
					dreamService.downloadSimilarDreamlist(refreshDreamId);
				}
			}
		});
		
		// The loading dialog is built only in journal mode; onCreateDialog hands back this
		// instance. Similar dreams passed in are shown at once; without them they are fetched
		// once the service connects.
		if (journal) {
			loadingDialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
			loadingDialog.setContentView(R.layout.activity_message_loading);
		} else if (similarDreams != null) {
			printDreamsList(similarDreams);
		}
	}
	
	@Override
	protected void onStart() {
		// Similar mode reports its own screen name to analytics and calls GeneralActivity's bypass
		// variant instead of the normal start.
		if (journal)
			super.onStart();
		else {
			EasyTracker.getTracker().sendView("com.lanvilia.android.SimilarDreamsActivity"); 
			super.onStartBypassingGA();
		}
	}
	
	@Override
	protected void onStop() {
		// Mirrors onStart, so each mode's start and stop go through the matching pair of
		// GeneralActivity methods.
		if (journal)
			super.onStop();
		else
			super.onStopBypassingGA();
	}
	
	@Override
	protected void onPause() {
		paused = true;
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		paused = false;
		super.onResume();
	}

	/**
	 * Case-insensitive substring match on titles; an empty filter keeps every dream.
	 */
	private ArrayList<Dreams> filterDreams(String filter, Dreams... dreams) {
		ArrayList<Dreams> arrayList = new ArrayList<Dreams>();
		for (Dreams dream : dreams)
			if (dream.getTitle().toLowerCase().contains(filter.toLowerCase()))
				arrayList.add(dream);
		return arrayList;
	}

	@Override
	protected int getActionBarLayoutId() {
		return journal ? R.layout.actionbar_journal : R.layout.actionbar_similardreams;
	}

	@Override
	public void onActionBarButtonClick(View v) {
		switch (v.getId()) {
			case R.id.btn_close:
				onBackPressed();
				break;
			case R.id.btn_add:
				launchAddDreamActivity();
				break;
			case R.id.journal_top:
				// Opens the calendar without a transition animation.
				Intent i = new Intent(v.getContext(), CalendarActivity.class);
				i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(i);
				break;
			default:
				// Ids not handled here go to GeneralActivity.
				super.onActionBarButtonClick(v);
				break;
		}
	}

	@Override
	protected void onDestroy() {
		// Registered and bound in onCreate, so released whether or not the service has connected.
		unregisterReceiver(broadcastReceiver);
		unbindService(dreamServiceConnection);
		super.onDestroy();
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		// showDialog calls this only the first time for an id and reuses the result, so the single
		// loadingDialog is the one shown each time; other ids get null.
		switch (id) {
			case LOADING_DIALOG:
				return loadingDialog;
		}
		return null;
	}

	@Override
	public void onBackPressed() {
		if (journal) {
			// Goes up to the declared parent; if none is declared the call throws and the default
			// back behavior runs instead, and the exit animation and finish follow either way.
			try {
				NavUtils.navigateUpFromSameTask(this);
			} catch (Exception e) {
				super.onBackPressed();
				Log.w(TAG, "No parent selected");
			}
			overridePendingTransition(R.anim.activity_slide_exit_lefttoright, R.anim.activity_slide_exit_righttoleft);
			finish();
		} else {
			// Similar mode goes back by opening the dream taken from the SimilarDream extra, then
			// closes this screen.
			Intent intent = new Intent(this, DreamActivity.class);
			Dreams dream = (Dreams) getIntent().getSerializableExtra("SimilarDream");
			intent.putExtra("target", dream);
			startActivity(intent);
			finish();
		}
	}

	/**
	 * Rows use the context given here to start DreamActivity and to build the delete dialog, so it
	 * must be the screen that shows the list.
	 */
	public static final class JournalListAdapter extends ArrayAdapter<Dreams> {
		final Context context;
		ArrayList<Dreams> listDreams;
		private LayoutInflater inflater;
		private ImageViewColorShape shapeManager;

		public JournalListAdapter(Context context, ArrayList<Dreams> listDreams) {
			super(context, R.layout.list_add_tags, listDreams);
			this.context = context;
			// The same list object backs the ArrayAdapter, so getView and the adapter's count read
			// the same data.
			this.listDreams = listDreams;
			inflater = LayoutInflater.from(context);
			shapeManager = new ImageViewColorShape();
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View rowView = inflater.inflate(R.layout.list_journal, null);
			TextViewPlus month = (TextViewPlus) rowView.findViewById(R.id.month);
			month.setTextRotation(-90);
			month.setText(DreamTime.getMonthShortFromISOTime(listDreams.get(position).getDreamDate()).toUpperCase());

			ImageView color_circle = (ImageView) rowView.findViewById(R.id.color_circle);
			Colors[] colors = listDreams.get(position).getColors();
			// The circle takes the last color's code; with no colors it keeps the layout's
			// background.
			if (colors.length > 0)
				color_circle.setBackgroundDrawable(shapeManager.ImageViewColorCircle(context, colors[colors.length - 1].getCode()));

			TextViewPlus day = (TextViewPlus) rowView.findViewById(R.id.day);
			String dreamDay = String.valueOf(Util.pad(DreamTime.getDayFromISOTime(listDreams.get(position).getDreamDate())));
			day.setText(dreamDay);

			TextViewPlus title = (TextViewPlus) rowView.findViewById(R.id.title);
			String dreamTitle = listDreams.get(position).getTitle().trim();
			// Titles of up to 16 characters show whole, and longer ones keep 15 plus an ellipsis,
			// so a 20-character title becomes 18 characters; an empty or blank title shows a
			// placeholder.
			if (!dreamTitle.equals(""))
				if (dreamTitle.length() <= 16)
					title.setText(dreamTitle);
				else
					title.setText(new StringBuilder(dreamTitle.substring(0, 15)).append("...").toString());
			else
				title.setText("I had ...");
			TextViewPlus mood = (TextViewPlus) rowView.findViewById(R.id.mood);
			String dreamMood = listDreams.get(position).getMood();
			// Any mood other than the three known values gets the generic label.
			if (dreamMood.equals("good"))
				mood.setText("A PLEASANT DREAM");
			else if (dreamMood.equals("neutral"))
				mood.setText("A NEUTRAL DREAM");
			else if (dreamMood.equals("bad"))
				mood.setText("AN UNPLEASANT DREAM");
			else
				mood.setText("A DREAM");

			rowView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(context, DreamActivity.class);
					// position is final, so the click opens the dream at the row's index in
					// listDreams at click time.
					Dreams dream = listDreams.get(position);
					intent.putExtra("target", dream);
					context.startActivity(intent);
				}
			});

			rowView.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
					vibrator.vibrate(100);
					// The listener is static and shared; the dialog belongs to the screen that
					// shows this list (JournalActivity or CalendarActivity).
					dialogClickListener = new deleteConfirmListener(context, listDreams.get(position).getID());
					new AlertDialog.Builder(context).setMessage("Delete this dream?").setPositiveButton("YES", dialogClickListener).setNegativeButton("NO", dialogClickListener).create().show();
					// Returning true consumes the long press, so the tap handler does not also
					// fire.
					return true;
				}
			});
			return rowView;
		}
	}

	/**
	 * Deletes only on the positive button and only with a network, through the service of the
	 * screen that shows the list; only a JournalActivity shows the loading dialog.
	 */
	static class deleteConfirmListener implements DialogInterface.OnClickListener {
		private String ID;
		private Context context;

		public deleteConfirmListener(Context context, String IDDream) {
			this.ID = IDDream;
			this.context = context;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			Log.i(TAG, "delete");
			// Only the positive button acts; NO matches no case and the dialog just closes.
			switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					Log.i(TAG, "delete OK");
					if (Util.isNetworkAvailable(context)) {
						(context instanceof CalendarActivity ? CalendarActivity.dreamService : dreamService).deleteDream(ID);
						if (context instanceof JournalActivity)
							((JournalActivity) context).showDialog(LOADING_DIALOG);
					} else
						Toast.makeText(context, "The internet connection is required to delete a dream", Toast.LENGTH_SHORT).show();
					break;
			}
		}
	}

}

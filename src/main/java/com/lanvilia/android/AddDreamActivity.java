/*
 * Lets the user build one dream record (mood, emotions, colors, role, tags, title and description)
 * in an accordion of sections, then submit it. When the network is available, onCreate starts and
 * binds DreamService and registers a receiver. Once the service connects it is asked for the tag
 * list, and the broadcast reporting that download starts a friends download. Every section view is
 * rebuilt by loadMenuList from the shared dream object, so edits write into dream first, and
 * results from the emotion and tag pickers come back through onActivityResult followed by a
 * rebuild. Submitting either hands dream to the service, whose broadcast closes the screen or
 * shows an error, or queues it for upload when offline.
 */
package com.lanvilia.android;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NavUtils;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.lanvilia.design.DrawableManager;
import com.lanvilia.design.ImageViewColorShape;
import com.lanvilia.design.TextViewPlus;
import com.lanvilia.design.Toggle;
import com.lanvilia.gson.Colors;
import com.lanvilia.gson.Dreams;
import com.lanvilia.gson.Emotions;
import com.lanvilia.gson.FacebookFriends;
import com.lanvilia.gson.Tags;
import com.lanvilia.libs.DreamTime;
import com.lanvilia.libs.Util;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Relies on GeneralActivity for getSupportActionBar, the custom action bar layout chosen by
 * getActionBarLayoutId, and the default click handling reached through
 * super.onActionBarButtonClick.
 */
public class AddDreamActivity extends GeneralActivity {


	/**
	 * Ids passed to showDialog; onCreateDialog maps each one to a dialog already built in
	 * onCreate.
	 */
	private static final int LOADING_DIALOG = 1;
	private static final int ERROR_DIALOG = 2;

	/**
	 * Log tag, used only when onBackPressed falls back to default back handling.
	 */
	private static String TAG = "Dream." + MainActivity.class.getSimpleName();

	/**
	 * Layout id of the section whose contents are expanded, or -1 before loadMenuList first sets
	 * it to the mood section. getView compares each row's layout id with it, so setting it before
	 * a rebuild keeps that section open.
	 */
	private int viewVisible = -1;
	/**
	 * Row index of the last expanded section, read by the posted scroll runnables to find which
	 * child of menu to scroll to.
	 */
	private int selectedView = 0;

	/**
	 * Request codes for AddEmotionActivity and AddTagActivity; onActivityResult dispatches on
	 * them.
	 */
	public static int
	REQUEST_CODE_ADD_EMOTION = 10,
	REQUEST_CODE_ADD_TAG = 15;

	/**
	 * Holds one row per section, filled by loadMenuList; the accordion click handler walks its
	 * children to collapse the other sections.
	 */
	private ViewGroup menu;
	/**
	 * Scroll view around menu; it is scrolled to the top on each rebuild and to a section's row
	 * when that section opens.
	 */
	private ScrollView root;
	private Context context;
	private Dialog 	loadingDialog,
	errorDialog;

	/**
	 * Message view of the shared error dialog; the receiver sets its text before calling
	 * showDialog(ERROR_DIALOG).
	 */
	private TextView errorDialog_message_text;

	private Button errorDialog_btnOk;

	/**
	 * Used by TagsListAdapter to load friend pictures into tag icons.
	 */
	private DrawableManager drawableManager;

	private Typeface
	HelveticaNeueRoman,
	LanviliaFont;

	/**
	 * Null until onServiceConnected. serviceBound only records that binding was requested in
	 * onCreate.
	 */
	private DreamService dreamService;
	private boolean serviceBound;

	/**
	 * The single record edited by all sections and sent on submit. Views are re-created from it on
	 * every rebuild, so it is the only place section state lives.
	 */
	private Dreams dream;

	/**
	 * Filled from the service's friends list on each broadcast. TagsListAdapter looks up
	 * facebook-friend tags here using the tag's data field as the key.
	 */
	private Map<String, FacebookFriends> facebookFriendsMapByID = new HashMap<String, FacebookFriends>();

	// Receiver for receive message from Service
	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {    
		@Override
		public void onReceive(Context context, Intent intent) {
			// UploadService's uploads of queued dreams are no reply to this screen.
			if(intent.getBooleanExtra("new_dream_added_from_queue", false))
				return;
			// A reply to addNewDream. The loading dialog is cancelled, then a true value navigates
			// to the parent screen and a false value shows the error dialog.
			if(intent.hasExtra("new_dream_added") )
			{
				if(loadingDialog.isShowing())
					loadingDialog.cancel();
				if(((Boolean) intent.getExtras().get("new_dream_added")))
				{
					NavUtils.navigateUpFromSameTask(AddDreamActivity.this);

				}
				else
				{
					//show dialog
					boolean hasErrorMessageExtra = intent.hasExtra("new_dream_added_error_message");
					// The server's message is used only when the extra exists and is non-null;
					// otherwise a generic text fills the dialog.
					boolean errorMessageNotNull = (((String) intent.getExtras().get("new_dream_added_error_message")) != null);
					if ( errorMessageNotNull & hasErrorMessageExtra) {
						errorDialog_message_text.setText(((String) intent.getExtras().get("new_dream_added_error_message")));
					} else 
						errorDialog_message_text.setText("UNKNOWN RESPONSE FROM SERVER");
					showDialog(ERROR_DIALOG);


				}
			}

			// A reply to the downloadTaglist call made in onServiceConnected. A failed download
			// only shows an error, and in both cases the friends download is started next.
			if(intent.hasExtra("taglist_downloaded"))
			{
				if(loadingDialog.isShowing())
					loadingDialog.cancel();
				if(!(Boolean) intent.getExtras().get("taglist_downloaded"))
				{
					//show dialog
					errorDialog_message_text.setText("Error during tag download");
					showDialog(ERROR_DIALOG);


				}
				dreamService.downloadFacebookFriends();

			}

			// Runs for every broadcast that is not a queued upload, including ones with neither
			// extra, so the map is refreshed each time; put overwrites any entry with the same ID.
			for(FacebookFriends friend : dreamService.getFacebookFriends())
			{
				facebookFriendsMapByID.put(friend.getID(), friend);

			}
		}
	};

	// Connection to DreamService
	private ServiceConnection dreamServiceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className,
				IBinder service) {
			// Keeps the service instance for the later addNewDream and friends calls. The tag list
			// download starts as soon as the connection exists, and its result comes back as a
			// broadcast.
			dreamService =  ((DreamService.DreamServiceBinder) service).getService();
			dreamService.downloadTaglist();

		}
		public void onServiceDisconnected(ComponentName className) {

		}
	};
	/**
	 * Returns the dialogs built in onCreate instead of creating new ones, so each showDialog call
	 * reuses the same instance. Any other id yields null.
	 */
	protected Dialog onCreateDialog(int id) {
		switch(id)
		{
		case LOADING_DIALOG:
			return loadingDialog;
		case ERROR_DIALOG:
			return errorDialog;
		}

		return null;
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_dream);

		// The application context is kept for the views, drawables and color shapes created later
		// by the adapters.
		context = getApplicationContext();
		menu = (ViewGroup) findViewById(R.id.menu_list);
		root = (ScrollView) findViewById(R.id.root_layout);
		drawableManager = new DrawableManager(context);

		// Loaded once from assets. The first typeface is used for the emotion buttons; the second
		// is the icon font in which TagsListAdapter draws symbol glyphs.
		HelveticaNeueRoman = Typeface.createFromAsset(getAssets(), "HelveticaNeueLTStdLtCn.ttf");
		LanviliaFont = Typeface.createFromAsset(getAssets(), "lanvilia_icons.ttf");
		// A fresh, empty dream each time the activity is created; nothing here restores it from
		// savedInstanceState.
		dream = new Dreams();
		loadingDialog = new Dialog(this,
				android.R.style.Theme_Translucent_NoTitleBar);
		loadingDialog.setContentView(R.layout.activity_message_loading);

		errorDialog = new Dialog(this,
				android.R.style.Theme_Translucent_NoTitleBar);
		errorDialog.setContentView(R.layout.activity_message_error);

		// Error dialog views are looked up once. The OK button only dismisses the dialog, so the
		// user stays on the screen after an error.
		errorDialog_message_text = (TextView) errorDialog.findViewById(R.id.message_text);
		errorDialog_btnOk = (Button) errorDialog.findViewById(R.id.btnOk);
		errorDialog_btnOk.setText("OK");
		errorDialog_btnOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				errorDialog.dismiss();

			}
		});


		//ask if network is enabled
		if(!Util.isNetworkAvailable(context))
		{
			// stop loading dialog
			if(loadingDialog.isShowing())
				loadingDialog.cancel();

		}
		else
		{

			// start loading dialog and service
			showDialog(LOADING_DIALOG);
			// The service is only started, bound and listened to when the network is available.
			// Offline, none of this happens, serviceBound stays false, and onDestroy skips its
			// cleanup on that basis.
			Intent dreamServiceIntent = new Intent(getApplicationContext(), DreamService.class);
			// Because the service is started before it is bound, unbinding in onDestroy does not
			// by itself stop it.
			startService(dreamServiceIntent);
			bindService(dreamServiceIntent, dreamServiceConnection, Context.BIND_AUTO_CREATE );
			serviceBound = true;
			// Only broadcasts with the action "LanviLia" from this app (signature permission) reach broadcastReceiver.
			registerReceiver(broadcastReceiver, new IntentFilter("LanviLia"), Manifest.permission.SERVICE_BROADCAST, null);

		}

		//Load menu content
		loadMenuList();

	}
	/**
	 * Picks the action bar calendar icon for a day of the month. The day comes from the
	 * "dreamTime" extra, parsed by CalendarActivity.Day and read with getDate(), or else from
	 * today's date. For example, a day of 7 yields ico_calendar_day_07.
	 */
	private Drawable getCalendarDayDrawable()
	{
		int day;
		Intent load = getIntent();
		Bundle extras = load.getExtras();
		if(extras != null && load.hasExtra("dreamTime"))
			day = CalendarActivity.Day.parseIsoTime(extras.getString("dreamTime")).getDate();
		else
			day = new GregorianCalendar().get(Calendar.DATE);
		// Kept when the day falls outside 1 to 31, since no case of the switch matches such a
		// value.
		int id =  R.drawable.ico_calendar_day_empty;
		switch (day) {
		case 1:
			id = R.drawable.ico_calendar_day_01;
			break;
		case 2:
			id = R.drawable.ico_calendar_day_02;
			break;
		case 3:
			id = R.drawable.ico_calendar_day_03;
			break;
		case 4:
			id = R.drawable.ico_calendar_day_04;
			break;
		case 5:
			id = R.drawable.ico_calendar_day_05;
			break;
		case 6:
			id = R.drawable.ico_calendar_day_06;
			break;
		case 7:
			id = R.drawable.ico_calendar_day_07;
			break;
		case 8:
			id = R.drawable.ico_calendar_day_08;
			break;
		case 9:
			id = R.drawable.ico_calendar_day_09;
			break;
		case 10:
			id = R.drawable.ico_calendar_day_10;
			break;
		case 11:
			id = R.drawable.ico_calendar_day_11;
			break;
		case 12:
			id = R.drawable.ico_calendar_day_12;
			break;
		case 13:
			id = R.drawable.ico_calendar_day_13;
			break;
		case 14:
			id = R.drawable.ico_calendar_day_14;
			break;
		case 15:
			id = R.drawable.ico_calendar_day_15;
			break;
		case 16:
			id = R.drawable.ico_calendar_day_16;
			break;
		case 17:
			id = R.drawable.ico_calendar_day_17;
			break;
		case 18:
			id = R.drawable.ico_calendar_day_18;
			break;
		case 19:
			id = R.drawable.ico_calendar_day_19;
			break;
		case 20:
			id = R.drawable.ico_calendar_day_20;
			break;
		case 21:
			id = R.drawable.ico_calendar_day_21;
			break;
		case 22:
			id = R.drawable.ico_calendar_day_22;
			break;
		case 23:
			id = R.drawable.ico_calendar_day_23;
			break;
		case 24:
			id = R.drawable.ico_calendar_day_24;
			break;
		case 25:
			id = R.drawable.ico_calendar_day_25;
			break;
		case 26:
			id = R.drawable.ico_calendar_day_26;
			break;
		case 27:
			id = R.drawable.ico_calendar_day_27;
			break;
		case 28:
			id = R.drawable.ico_calendar_day_28;
			break;
		case 29:
			id = R.drawable.ico_calendar_day_29;
			break;
		case 30:
			id = R.drawable.ico_calendar_day_30;
			break;
		case 31:
			id = R.drawable.ico_calendar_day_31;
			break;
		}
		return getResources().getDrawable(id);


	}
	/**
	 * After the base class handles the menu, sets the ico_calendar image in the custom action bar
	 * view to the day drawable; the base result is returned unchanged.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean res = super.onCreateOptionsMenu(menu);
		((ImageView) getSupportActionBar().getCustomView().findViewById(R.id.ico_calendar)).setImageDrawable(getCalendarDayDrawable());
		return res;
	}
	/**
	 * Layout used for the custom action bar. It must contain the ico_calendar image view that
	 * onCreateOptionsMenu looks up.
	 */
	@Override
	protected int getActionBarLayoutId() {
		return R.layout.actionbar_add_dream;
	}

	/**
	 * btn_add stamps the dream and creation dates from the "dreamTime" extra, or from the current
	 * time, before sending. Online, the loading dialog stays up until the "new_dream_added"
	 * broadcast cancels it. Offline, or while the service is not connected (the screen was opened
	 * offline or the binding is still pending), the dream is queued and a success dialog sends the
	 * user back once confirmed.
	 */
	public void onActionBarButtonClick(View v)
	{
		if(v.getId() == R.id.btn_add)
		{
			// The dialog is shown before either path runs; the offline path cancels it again
			// straight away.
			showDialog(LOADING_DIALOG);
			Bundle extras = getIntent().getExtras();
			if(extras != null && getIntent().hasExtra("dreamTime"))
			{
				// Both dates get the same value: the time chosen in the calendar when the screen
				// was opened with one.
				dream.setDreamDate(extras.getString("dreamTime"));
                dream.setCreationDate(extras.getString("dreamTime"));

			}
			else
			{
				dream.setDreamDate(DreamTime.getCurrentISOTime());
                dream.setCreationDate(DreamTime.getCurrentISOTime());
			}
			if(Util.isNetworkAvailable(this) && dreamService != null)
				dreamService.addNewDream(dream);
			else
			{
				// The same dream object is queued. The success dialog's runnable navigates up only
				// when its button is pressed.
				UploadService.uploadDreamWhenConnected(this, dream);
				if(loadingDialog.isShowing())
					loadingDialog.cancel();
				getSuccessDialog(this, getString(R.string.label_upload_dream_when_online), "OK", new Runnable() {
					@Override
					public void run() {
						NavUtils.navigateUpFromSameTask(AddDreamActivity.this);
					}
				}).show();

			}



		}
		// This is a separate if rather than an else-if, so after btn_add has been handled, the
		// else branch below also passes the click to the base class.
		if(v.getId() == R.id.btn_close)
		{
			// Closing goes through onBackPressed, which also applies the exit animation and
			// finishes.
			onBackPressed();
		}
		else
			super.onActionBarButtonClick(v);
	}
	/**
	 * Builds but does not show a translucent success dialog; the caller calls show(). The button
	 * runs the optional runnable first and then dismisses, so a null runnable just closes the
	 * dialog.
	 */
	public static Dialog getSuccessDialog(Context context, String successText, String buttonText, final Runnable runnable)
	{
		final Dialog successDialog = new Dialog(context,
				android.R.style.Theme_Translucent_NoTitleBar);
		successDialog.setContentView(R.layout.activity_message_success);
		TextView successDialog_message_text = (TextView) successDialog.findViewById(R.id.message_text);
		successDialog_message_text.setText(successText);
		Button successDialog_btnOk = (Button) successDialog.findViewById(R.id.btnOk);
		successDialog_btnOk.setText(buttonText);
		successDialog_btnOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				if(runnable != null) runnable.run();
				successDialog.dismiss();

			}
		});
		return successDialog;
	}

	/**
	 * Rebuilds every section row from scratch. MenuAddDreamListAdapter's getView is called
	 * directly for each index instead of the adapter being attached to a list view. Rows show only
	 * what dream and viewVisible hold, so callers change those first and then call this.
	 */
	public  void loadMenuList() {
		// The order of this list is the on-screen order. The footer must stay last, because the
		// accordion click loop skips the last child of menu.
		ArrayList<Integer> listMenuItem = new ArrayList<Integer>();
		listMenuItem.add(R.layout.listitem_add_dream_mood);
		listMenuItem.add(R.layout.listitem_add_dream_emotions);
		listMenuItem.add(R.layout.listitem_add_dream_color);
		listMenuItem.add(R.layout.listitem_add_dream_role);
		listMenuItem.add(R.layout.listitem_add_dream_tags);
		listMenuItem.add(R.layout.listitem_add_dream_description);
		listMenuItem.add(R.layout.listitem_add_dream_footer);


		// The first build opens the mood section; later builds keep whichever section was set.
		if(viewVisible<0)
			viewVisible= R.layout.listitem_add_dream_mood;
		// Defaults the mood so that one mood button is lit. getMood() must not return null here,
		// because isEmpty is called on it.
		if(dream.getMood().isEmpty()){
			dream.setMood("neutral");
		}
		final Integer[] list = new Integer[listMenuItem.size()];
		listMenuItem.toArray(list);

		// Bind to our new adapter.
		MenuAddDreamListAdapter adapter = new MenuAddDreamListAdapter(this, list);
		// Old rows are removed before new ones are added, so repeated calls never stack duplicate
		// sections.
		if (menu != null)
			menu.removeAllViews();
		for (int i = 0; i < listMenuItem.size(); i++)
			menu.addView(adapter.getView(i, null, menu));

		// Every rebuild scrolls back to the top. Callers that need another position post their
		// scroll so it runs afterwards.
		root.scrollTo(0, 0);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A new emotion comes back as the "name" extra. Blank or whitespace-only names are
		// ignored, and a name already in the list is not added twice.
		if (requestCode == REQUEST_CODE_ADD_EMOTION && data != null && data.getExtras() != null) {
			String newEmotionName = data.getExtras().getString("name");
			if (newEmotionName != null && !newEmotionName.trim().isEmpty()) {
				// The false flag marks the emotion as non-primary, which makes getView list it as
				// a removable button.
				Emotions newEmotion = new Emotions (newEmotionName, false);
				if (!dream.isInEmotionList(newEmotion))
					dream.addEmotion(newEmotion);

				viewVisible = R.layout.listitem_add_dream_emotions;
				this.loadMenuList();
			}
		}
		// Every extra in the returned bundle is cast to Tags, whatever its key, so the result must
		// carry nothing else; each one is passed to addTag.
		if (requestCode == REQUEST_CODE_ADD_TAG && data != null) {
			Bundle bundleWithTags;
			bundleWithTags = data.getExtras();
			if(bundleWithTags != null)
			{

				Set<String> ks = bundleWithTags.keySet();
				Iterator<String> iterator = ks.iterator();
				while (iterator.hasNext()) {
					Tags selectedTag = (Tags) bundleWithTags.get(iterator.next());
					dream.addTag(selectedTag);

				}

				// Reopens the tag section so the rebuilt list shows the new tags.
				viewVisible = R.layout.listitem_add_dream_tags;
				this.loadMenuList();
			}
		}
	}
	/**
	 * Turns a section layout id into a row. Each call inflates a fresh list_add_dream wrapper and
	 * the section layout, wires the section to dream, and puts it inside the wrapper's
	 * row_container; the view argument is never reused.
	 */
	public  class MenuAddDreamListAdapter extends ArrayAdapter<Integer> {
		private Integer[] listItemView;
		/**
		 * Both names refer to the same inflater instance.
		 */
		private LayoutInflater listInflater, itemInflater;
		private RelativeLayout rowContainer;
		private View rowListView;
		private View itemView ;

		public MenuAddDreamListAdapter(final Activity context, final Integer[] list){
			super(context, R.layout.list_add_dream, list);
			listItemView = list;
			listInflater = LayoutInflater.from(context);
			itemInflater = listInflater;
		}


		/**
		 * Toggles a primary emotion. If dream already lists it, the emotion is removed and the
		 * button painted off; otherwise it is added and painted on. Callers refresh the preview
		 * text afterwards.
		 */
		private void onEmotionClick(final View v, final Emotions emotion) {

			if (dream.isInEmotionList(emotion))
			{
				dream.removeEmotion(emotion);
				v.setBackgroundResource(R.drawable.track_button_off);
			}
			else
			{
				dream.addEmotion(emotion);
				v.setBackgroundResource(R.drawable.track_button_on);
			}
		}
		/**
		 * Toggles a color in dream and rebuilds the square's background with the selected flag
		 * matching the new state: false after a removal, true after an addition.
		 */
		private void onColorsClick(final View v, final Colors color, final ImageViewColorShape colorShapeManager) {

			if (dream.isInColorsList(color)) {
				dream.removeColor(color);
				v.setBackgroundDrawable(colorShapeManager.ImageViewColorSquare(context, color.getCode(), false));
				v.setBackgroundDrawable(colorShapeManager.ImageViewColorSquare(context, color.getCode(), false));
			} else {
				dream.addColor(color);
				v.setBackgroundDrawable(colorShapeManager.ImageViewColorSquare(context, color.getCode(), true));
			}
		}
		/**
		 * Redraws the header preview. It clears the container, then adds one 17dp circle for each
		 * color in colorsList, in list order, all sharing one LayoutParams; an empty array leaves
		 * the preview empty.
		 */
		private void refreshColorPreview(final LinearLayout previewContainer, final Colors[] colorsList, final ImageViewColorShape colorShapeManager) {
			previewContainer.removeAllViews();
			final int circleSize = Util.dp2px_round(17, context);
			final android.widget.LinearLayout.LayoutParams lpCircle = new android.widget.LinearLayout.LayoutParams(circleSize, circleSize);
			lpCircle.setMargins(0, 2, 3, 0);

			for(int i = 0; i < colorsList.length; i++) {
				ImageView colorCircle = new ImageView(context);
				colorCircle.setLayoutParams(lpCircle);
				colorCircle.setBackgroundDrawable(colorShapeManager.ImageViewColorCircle(context, colorsList[i].getCode()));
				previewContainer.addView(colorCircle);
			}
		}


		@Override
		public View getView(final int position, View view, ViewGroup parent) {

			rowListView = listInflater.inflate(R.layout.list_add_dream, null);
			itemView = itemInflater.inflate(listItemView[position], null);


			// The footer has no preview and contents pair, so it gets no expand handler.
			if (!listItemView[position].equals(R.layout.listitem_add_dream_footer)) {
				final View previewView = itemView.findViewById(R.id.preview);
				final View contentsView = itemView.findViewById(R.id.contents);
				previewView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Acts only when this section is collapsed; tapping the header of an open
						// section does nothing.
						if (!contentsView.isShown()) {
							// Collapses every other visible section. The loop stops before the
							// last child, the footer, which has no contents view.
							for (int i = 0; i < menu.getChildCount()-1; i++) {
								View v1 = menu.getChildAt(i).findViewById(R.id.contents);
								boolean isShown = v1.isShown();
								if(!v1.equals(contentsView) & isShown) {
									v1.setVisibility(View.GONE);
								}
							}
							contentsView.setVisibility(View.VISIBLE);
							// Recorded so that a later rebuild reopens this section and the posted
							// scroll finds its row.
							viewVisible = listItemView[position];
							selectedView = position;
							MenuAddDreamListAdapter.this.notifyDataSetChanged();
							// Posted so that it runs after the current click has been handled; it
							// scrolls until the selected row's top reaches the top of the scroll
							// view.
							root.post(new Runnable() {
								@Override
								public void run() {
									root.scrollTo(0, menu.getChildAt(selectedView).getTop());
								}
							});

							InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
							// The description section shows the keyboard and focuses the title
							// unless the text field already has focus, then repeats the scroll 150
							// ms later. Every other section hides the keyboard.
							if (listItemView[position] == R.layout.listitem_add_dream_description) {
								imm.toggleSoftInputFromWindow(contentsView.getApplicationWindowToken(), InputMethodManager.SHOW_IMPLICIT,0);
								if (!contentsView.findViewById(R.id.description_text).hasFocus()) {
									contentsView.findViewById(R.id.description_title).requestFocus();
								}
								root.postDelayed(new Runnable() {
									@Override
									public void run() {
										root.scrollTo(0, menu.getChildAt(selectedView).getTop());
									}
								},150);
							} else
								imm.hideSoftInputFromWindow(contentsView.getApplicationWindowToken(), 0); 


						}

					}
				});
				// On each rebuild, only the section matching viewVisible starts expanded.
				if(viewVisible == listItemView[position])
					contentsView.setVisibility(View.VISIBLE);

			}
			switch (listItemView[position]) {
			// The three buttons act as a radio group. Each click lights its own button, turns the
			// other two off, stores the mood string and mirrors it in the preview.
			case R.layout.listitem_add_dream_mood:
				final TextViewPlus previewMoodData = (TextViewPlus) itemView.findViewById(R.id.preview_mood_data);
				final Button 
				mood_pleasant_onoff = (Button) itemView.findViewById(R.id.mood_pleasant_onoff),
				mood_neutral_onoff = (Button) itemView.findViewById(R.id.mood_neutral_onoff),
				mood_unpleasant_onoff = (Button) itemView.findViewById(R.id.mood_unpleasant_onoff);

				if (dream.getMood() == "pleasant") mood_pleasant_onoff.setBackgroundResource(R.drawable.track_button_on);
				if (dream.getMood() == "neutral") mood_neutral_onoff.setBackgroundResource(R.drawable.track_button_on);
				if (dream.getMood() == "unpleasant") mood_unpleasant_onoff.setBackgroundResource(R.drawable.track_button_on);

				mood_pleasant_onoff.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mood_pleasant_onoff.setBackgroundResource(R.drawable.track_button_on);
						mood_neutral_onoff.setBackgroundResource(R.drawable.track_button_off);
						mood_unpleasant_onoff.setBackgroundResource(R.drawable.track_button_off);
						dream.setMood("pleasant");
						previewMoodData.setText(dream.getMood());

					}
				});
				mood_neutral_onoff.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mood_pleasant_onoff.setBackgroundResource(R.drawable.track_button_off);
						mood_neutral_onoff.setBackgroundResource(R.drawable.track_button_on);
						mood_unpleasant_onoff.setBackgroundResource(R.drawable.track_button_off);
						dream.setMood("neutral");
						previewMoodData.setText(dream.getMood());

					}
				});
				mood_unpleasant_onoff.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mood_pleasant_onoff.setBackgroundResource(R.drawable.track_button_off);
						mood_neutral_onoff.setBackgroundResource(R.drawable.track_button_off);
						mood_unpleasant_onoff.setBackgroundResource(R.drawable.track_button_on);
						dream.setMood("unpleasant");
						previewMoodData.setText(dream.getMood());

					}
				});
				previewMoodData.setText(dream.getMood());
				break;


			// Role is either "main" or null. The toggle state, the status text color and the
			// preview message follow it, both when the row is built and on each toggle.
			case R.layout.listitem_add_dream_role:
				final Toggle toggle_role = (Toggle) itemView.findViewById(R.id.toggle_role);
				final TextView role_status = (TextView) itemView.findViewById(R.id.preview_role_status);
				final TextView previewRole = (TextView) itemView.findViewById(R.id.preview_role_data);

				if (dream.getRole() == "main")
				{
					toggle_role.setState(true);
					role_status.setTextColor(Color.rgb(33,33,33));
					previewRole.setText(getResources().getString(R.string.label_role_msg));
				} else {
					toggle_role.setState(false);
					role_status.setTextColor(Color.rgb(187,187,187));
					previewRole.setText("");
				}
				toggle_role.setOnToggleListener(new Toggle.OnToggleListener() {
					@Override
					public void onToggle(boolean newState) {
						if(newState) {
							role_status.setTextColor(Color.rgb(33,33,33));
							previewRole.setText(getResources().getString(R.string.label_role_msg));
							dream.setRole("main");
						} else{
							role_status.setTextColor(Color.rgb(187,187,187));
							previewRole.setText("");
							dream.setRole(null);
						}

					}
				});
				break;


			case R.layout.listitem_add_dream_emotions:
				final TextView previewEmotions = (TextView) itemView.findViewById(R.id.preview_emotions_data);

				final LinearLayout new_emotions_list = (LinearLayout) itemView.findViewById(R.id.new_emotions_list);

				// Opens AddEmotionActivity; its result is handled by onActivityResult, which adds
				// the emotion and rebuilds with this section open.
				Button emotions_addnew = (Button) itemView.findViewById(R.id.emotions_addnew);
				emotions_addnew.setTypeface(HelveticaNeueRoman);

				emotions_addnew.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(v.getContext(), AddEmotionActivity.class);
						startActivityForResult(intent, REQUEST_CODE_ADD_EMOTION);

					}
				});

				// Shared by every added emotion button: full width, 44dp high, weight 17, with a 5
				// pixel top margin.
				final LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						Util.dp2px_round(44, context),
						17
						);
				lp.setMargins(0, 5, 0, 0);

				// Non-primary emotions get a removable button each
				for (Emotions emotion : dream.getEmotions()) {
					if (!emotion.isPrimary()) {
						final Button newEmotion = new Button(context);
						final Emotions tmpEmotion = emotion;
						newEmotion.setText(tmpEmotion.getName());
						newEmotion.setTextColor(Color.rgb(33,33,33));
						newEmotion.setBackgroundResource(R.drawable.track_button_long);
						newEmotion.setLayoutParams(lp);
						newEmotion.setTypeface(HelveticaNeueRoman);
						new_emotions_list.addView(newEmotion);

						newEmotion.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// Removes the emotion, hides its button and refreshes the preview.
								// The guard skips an emotion that is already gone.
								if (dream.isInEmotionList(tmpEmotion)) {

									dream.removeEmotion(tmpEmotion);
									v.setVisibility(View.GONE);
									previewEmotions.setText(dream.getEmotionsToStringFormat());
								}

							}
						});
					}
				}
				// Each primary emotion is a new object built here and matched against dream with
				// isInEmotionList. Its button is painted on only if dream already holds it.
				final Emotions anger = new Emotions("anger", true); 
				final ImageButton emotions_anger_onoff = (ImageButton) itemView.findViewById(R.id.emotions_anger_onoff);
				if (dream.isInEmotionList(anger)) emotions_anger_onoff.setBackgroundResource(R.drawable.track_button_on);
				emotions_anger_onoff.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						onEmotionClick(v,anger);
						previewEmotions.setText(dream.getEmotionsToStringFormat());
					}
				});

				final Emotions surprise = new Emotions("surprise", true); 
				final ImageButton emotions_surprise_onoff = (ImageButton) itemView.findViewById(R.id.emotions_surprise_onoff);
				if (dream.isInEmotionList(surprise)) emotions_surprise_onoff.setBackgroundResource(R.drawable.track_button_on);
				emotions_surprise_onoff.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						onEmotionClick(v,surprise);
						previewEmotions.setText(dream.getEmotionsToStringFormat());
					}
				});

				final Emotions joy = new Emotions("joy", true); 
				final ImageButton emotions_joy_onoff = (ImageButton) itemView.findViewById(R.id.emotions_joy_onoff);
				if (dream.isInEmotionList(joy)) emotions_joy_onoff.setBackgroundResource(R.drawable.track_button_on);
				emotions_joy_onoff.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onEmotionClick(v,joy);
						previewEmotions.setText(dream.getEmotionsToStringFormat());

					}

				});

				final Emotions fear = new Emotions("fear", true); 
				final ImageButton emotions_fear_onoff = (ImageButton) itemView.findViewById(R.id.emotions_fear_onoff);
				if (dream.isInEmotionList(fear)) emotions_fear_onoff.setBackgroundResource(R.drawable.track_button_on);
				emotions_fear_onoff.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onEmotionClick(v,fear);
						previewEmotions.setText(dream.getEmotionsToStringFormat());
					}
				});

				final Emotions disgust = new Emotions("disgust", true); 
				final ImageButton emotions_disgust_onoff = (ImageButton) itemView.findViewById(R.id.emotions_disgust_onoff);
				if (dream.isInEmotionList(disgust)) emotions_disgust_onoff.setBackgroundResource(R.drawable.track_button_on);
				emotions_disgust_onoff.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onEmotionClick(v, disgust);
						previewEmotions.setText(dream.getEmotionsToStringFormat());

					}
				});

				final Emotions sadness = new Emotions("sadness", true); 
				final ImageButton emotions_sadness_onoff = (ImageButton) itemView.findViewById(R.id.emotions_sadness_onoff);
				if (dream.isInEmotionList(sadness)) emotions_sadness_onoff.setBackgroundResource(R.drawable.track_button_on);
				emotions_sadness_onoff.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						onEmotionClick(v, sadness);
						previewEmotions.setText(dream.getEmotionsToStringFormat());

					}

				});

				// The preview is filled from dream once per build; after that, each click handler
				// updates it.
				previewEmotions.setText(dream.getEmotionsToStringFormat());
				break;


			case R.layout.listitem_add_dream_tags:
				final Button add_tag_big = (Button) itemView.findViewById(R.id.add_tag_big);
				final Button add_tag_small = (Button) itemView.findViewById(R.id.add_tag_small);
				final ListView tag_list = (ListView) itemView.findViewById(R.id.tag_list);

				// With at least one tag, the small add button and the list replace the big button.
				// The list height is fixed at 48dp per tag, so 3 tags give 144dp.
				if (dream.getTagsCount() > 0) {
					add_tag_big.setVisibility(View.GONE);
					add_tag_small.setVisibility(View.VISIBLE);
					tag_list.setVisibility(View.VISIBLE);

					ViewGroup.LayoutParams paramsNestadList = tag_list.getLayoutParams();
					paramsNestadList.height = dream.getTagsCount() * Util.dp2px_round(48, context);
					tag_list.setLayoutParams(paramsNestadList);

					tag_list.setAdapter(new TagsListAdapter(AddDreamActivity.this, dream.getAllTagsList()));

				} else {
					add_tag_big.setVisibility(View.VISIBLE);
					add_tag_small.setVisibility(View.GONE);
					tag_list.setVisibility(View.GONE);
				}

				// Both add buttons open the same picker with REQUEST_CODE_ADD_TAG.
				add_tag_big.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(v.getContext(), AddTagActivity.class);
						startActivityForResult(intent, REQUEST_CODE_ADD_TAG);
					}
				});
				add_tag_small.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(v.getContext(), AddTagActivity.class);
						startActivityForResult(intent, REQUEST_CODE_ADD_TAG);
					}
				});
				break;


			case R.layout.listitem_add_dream_color:

				DisplayMetrics metrics = getResources().getDisplayMetrics();
				int widPx = metrics.widthPixels;
				// Each square is a quarter of the screen width in pixels, so 1080px gives 270px,
				// with 3px margins on every side; all squares share one LayoutParams.
				int colorSquareSize = (int) (widPx * 0.25);
				ImageViewColorShape colorShapeManager = new ImageViewColorShape();
				final LinearLayout titleColor = (LinearLayout) itemView.findViewById(R.id.preview_colors_data);

				LinearLayout colors_row_first = (LinearLayout) itemView.findViewById(R.id.colors_row_first);
				LinearLayout colors_row_second = (LinearLayout) itemView.findViewById(R.id.colors_row_second);
				LinearLayout colors_row_third = (LinearLayout) itemView.findViewById(R.id.colors_row_third);

				android.widget.LinearLayout.LayoutParams vp;
				vp = new android.widget.LinearLayout.LayoutParams(colorSquareSize, colorSquareSize);
				vp.setMargins(3, 3, 3, 3);


				// Each row's color codes come from a string array resource. A Colors built from
				// each code is captured by that square's listener and used to test and toggle
				// membership.
				TypedArray taFirst = context.getResources().obtainTypedArray(R.array.colors_first_row);
				for (int i = 0; i < taFirst.length(); ++i) {

					String colorCode = taFirst.getString(i);

					ImageView colorSquare = new ImageView(context);

					final Colors color = new Colors(colorCode);
					colorSquare.setLayoutParams(vp);
					colorSquare.setBackgroundDrawable(colorShapeManager.ImageViewColorSquare(context, colorCode, dream.isInColorsList(color)));
					colorSquare.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							onColorsClick(v, color, colorShapeManager);
							refreshColorPreview(titleColor, dream.getColors(), colorShapeManager);
						}
					});

					colors_row_first.addView(colorSquare);
				}
				// Each TypedArray is recycled once its loop has read all codes.
				taFirst.recycle();

				TypedArray taSecond = context.getResources().obtainTypedArray(R.array.colors_second_row);
				for (int i = 0; i < taSecond.length(); ++i) {
					String colorCode = taSecond.getString(i);

					ImageView colorSquare = new ImageView(context);

					final Colors color = new Colors(colorCode);
					colorSquare.setLayoutParams(vp);
					colorSquare.setBackgroundDrawable(colorShapeManager.ImageViewColorSquare(context, colorCode, dream.isInColorsList(color)));
					colorSquare.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							onColorsClick(v, color, colorShapeManager);
							refreshColorPreview(titleColor, dream.getColors(), colorShapeManager);
						}
					});

					colors_row_second.addView(colorSquare);
				}
				taSecond.recycle();

				TypedArray taThird = context.getResources().obtainTypedArray(R.array.colors_third_row);
				for (int i = 0; i < taThird.length(); ++i) {
					String colorCode = taThird.getString(i);

					ImageView colorSquare = new ImageView(context);
					final Colors color = new Colors(colorCode);
					colorSquare.setLayoutParams(vp);
					colorSquare.setBackgroundDrawable(colorShapeManager.ImageViewColorSquare(context, colorCode, dream.isInColorsList(color)));
					colorSquare.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							onColorsClick(v, color, colorShapeManager);
							refreshColorPreview(titleColor, dream.getColors(), colorShapeManager);
						}
					});

					colors_row_third.addView(colorSquare);
				}
				taThird.recycle();

				// Fills the header preview from the colors already in dream when the row is built.
				refreshColorPreview(titleColor, dream.getColors(), colorShapeManager);


				break;

			case R.layout.listitem_add_dream_description:
				final EditText description_title = (EditText) itemView.findViewById(R.id.description_title);
				final EditText description_text = (EditText) itemView.findViewById(R.id.description_text);
				final TextView preview_description_label = (TextView) itemView.findViewById(R.id.preview_description_data);

				// The header preview shows at most 15 characters of the title, so a 20-character
				// title shows its first 15 followed by "...". The saved title and description are
				// put back into the fields.
				if(dream.getTitle() != null) {
					if(dream.getTitle().length() <= 15)
						preview_description_label.setText(dream.getTitle());
					else
						preview_description_label.setText(dream.getTitle().substring(0, 15)+"...");
					description_title.setText(dream.getTitle());
				}
				if(dream.getDescription() != null)
					description_text.setText(dream.getDescription());

				// Watchers are attached after the saved text is restored, so restoring does not
				// fire them. After that, every edit is written straight into dream.
				description_title.addTextChangedListener(new TextWatcher() {


					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {}

					@Override
					public void afterTextChanged(Editable s) {
						String titleInput = description_title.getText().toString();						
						dream.setTitle(titleInput);
						if(description_title.getText().toString().length() <= 15)
							preview_description_label.setText(description_title.getText().toString());
						else
							preview_description_label.setText(description_title.getText().toString().substring(0, 15)+"...");						

					}
				});

				description_text.addTextChangedListener(new TextWatcher() {


					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {}

					@Override
					public void afterTextChanged(Editable s) {

						String descInput = description_text.getText().toString();
						dream.setDescription(descInput);


					}
				});

				break;

			}
			// The section view goes into the wrapper's row_container, and the wrapper is what
			// loadMenuList adds to menu.
			rowContainer = (RelativeLayout) rowListView.findViewById(R.id.row_container);
			rowContainer.addView(itemView);


			return(rowListView);
		}
	}
	/**
	 * One row per tag in the tag section. Tapping a row removes that tag from dream and rebuilds
	 * all sections with the tag section open.
	 */
	public class TagsListAdapter extends ArrayAdapter<Tags>{
		private ArrayList<Tags> listTags;
		private LayoutInflater inflater;
		public TagsListAdapter(Activity context, ArrayList<Tags> listTags) {
			super(context, R.layout.list_added_tags, listTags);
			this.listTags = listTags;
			inflater = LayoutInflater.from(context);
		}
		@Override    public View getView(final int position, View convertView, ViewGroup parent) {
			View rowView = inflater.inflate(R.layout.list_added_tags, null);
			TextView tagName;
			ImageView tagIco;
			TextView tagIcoFont;
			tagName = (TextView)rowView.findViewById(R.id.tag_name);
			tagIco = (ImageView)rowView.findViewById(R.id.tag_ico);
			tagIcoFont = (TextView)rowView.findViewById(R.id.tag_icofont);
			tagIcoFont.setTypeface(LanviliaFont);

			// Names longer than 13 characters are cut to 11 followed by "...", so a 14-character
			// name shows 11 characters and the ellipsis.
			if(listTags.get(position).getData().length() <= 13)
				tagName.setText(listTags.get(position).getData());
			else
				tagName.setText(listTags.get(position).getData().substring(0, 11) + "...");
			// For facebook-friend tags the data field holds a friend ID. The friend's full,
			// unshortened name replaces the text, and the friend's picture is loaded into the
			// icon.
			if (listTags.get(position).getType().equalsIgnoreCase("facebook-friend")) {
				tagIco.setImageResource(R.drawable.ico_tag_person);
				//search profile image
				FacebookFriends friend = facebookFriendsMapByID.get(listTags.get(position).getData());
				drawableManager.setDrawable(friend.getPicture(), tagIco);
				tagName.setText(friend.getName());
			}
			if (listTags.get(position).getType().equalsIgnoreCase("person")) {
				tagIco.setImageResource(R.drawable.ico_tag_person);
			}
			if (listTags.get(position).getType().equalsIgnoreCase("symbol")) {
				// Symbol tags carry a decimal glyph code that is turned into one char and drawn in
				// the icon font; Integer.valueOf throws on a code that is not a number.
				String glyphCode = listTags.get(position).getGlyphCode();
				int unicode   = (Integer.valueOf(glyphCode));
				String letter = Character.toString((char)unicode);
				tagIcoFont.setText(letter);
			}
			rowView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dream.removeTag(listTags.get(position));
					// Posted before loadMenuList runs, so it executes after that method's
					// scrollTo(0, 0) and leaves the view at the bottom.
					root.post(new Runnable() {
						@Override
						public void run() {
							root.fullScroll(View.FOCUS_DOWN);
						}
					});
					viewVisible = R.layout.listitem_add_dream_tags;
					loadMenuList();
				}
			});
			return rowView;
		}
	}

	/**
	 * The receiver and binding exist only when the online branch of onCreate ran, which sets
	 * serviceBound, so the cleanup is keyed on it even before the service has connected.
	 */
	@Override
	protected void onDestroy() {
		// close service
		if(serviceBound)
		{
			unregisterReceiver(broadcastReceiver);
			unbindService(dreamServiceConnection);
		}
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		try {
			NavUtils.navigateUpFromSameTask(this);
		} catch (Exception e) {
			super.onBackPressed();
			Log.w(TAG, "No parent selected");
		}
		overridePendingTransition(R.anim.activity_slide_exit_lefttoright,R.anim.activity_slide_exit_righttoleft);
		finish();
	}



}

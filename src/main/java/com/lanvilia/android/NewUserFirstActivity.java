/*
 * First sign-up step: collects a user name and an optional avatar picture, and passes both to
 * NewUserSecondActivity as the "username" and "avatar" extras. The action bar continue button is
 * visible only while the name field is non-empty, a rule applied from the text watcher, from
 * onCreateOptionsMenu and again after each picker result. The avatar comes from the gallery or the
 * camera through startActivityForResult; onActivityResult decodes it with AvatarCreator, shows it
 * on the avatar button and keeps it as a Base64 string. The service binding keeps only a
 * reference, and the receiver ignores broadcasts.
 */
package com.lanvilia.android;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.lanvilia.design.AvatarCreator;
import com.lanvilia.design.ButtonActionBar;
import com.google.analytics.tracking.android.EasyTracker;

import java.io.File;

public class NewUserFirstActivity extends GeneralActivity {
	
	private DreamService dreamService;
	private EditText newuser_name;
	private ButtonActionBar btnContinue;
	private Button newuserAvatar;
	/**
	 * Request codes that tell gallery and camera results apart in onActivityResult.
	 */
	private final int CAMERA_PICTURE = 1;
	private final int GALLERY_PICTURE = 2;
	private Intent pictureActionIntent = null;
	/**
	 * Stays empty until a picture is decoded, so continuing without one sends an empty string as
	 * the avatar extra.
	 */
	private String avatarBase64 = "";
	
	/*
	 * Project specific variables
	 */
	private BroadcastReceiver broadcastReceiver  = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			
		}
	};
	
	private ServiceConnection dreamServiceConnection  = new ServiceConnection() {
		
		public void onServiceConnected(ComponentName className, 
									   IBinder service) {

			/*
			 * Get running service binder
			 */
			dreamService = ((DreamService.DreamServiceBinder) service).getService();
		}
		
		public void onServiceDisconnected(ComponentName arg0) {}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate so the enter animation applies to this screen.
		overridePendingTransition(R.anim.activity_slide_enter_righttoleft, R.anim.activity_slide_enter_lefttoright);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_new_user_first);

		/*
		 * Start dream service
		 */
		Intent intent = new Intent(getApplicationContext(), DreamService.class);
		startService(intent);
		bindService(intent, dreamServiceConnection, Context.BIND_AUTO_CREATE);
		
		/*
		 *  Register receiver
		 */
		registerReceiver(broadcastReceiver, new IntentFilter("LanviLia"), Manifest.permission.SERVICE_BROADCAST, null);
		
		/*
		 * Objects
		 */
		newuser_name = (EditText) findViewById(R.id.newuser_name);
		newuser_name.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// btnContinue is null until onCreateOptionsMenu runs; edits before then are
				// skipped and that method sets the starting state.
				if(btnContinue!=null){
					// Typing "A" shows the button; deleting back to an empty field hides it.
					if(s!=null && s.length()>0){
						btnContinue.setVisibility(View.VISIBLE);
					}else{
						btnContinue.setVisibility(View.GONE);
					}
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {}
		});
		
		newuserAvatar = (Button) findViewById(R.id.newuser_avatar);
		newuserAvatar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				startAvatarDialog();
				// A tracking event is sent on every tap of the avatar button.
				EasyTracker.getTracker().sendEvent("android_ui", "user_action", "SignupTapOnPhoto", null);
			}
		});
	}
	
	@Override
	protected void onDestroy() {
		/*
		 * Remove receiver
		 */
		unregisterReceiver(broadcastReceiver);
		
		/*
		 * Unbind service
		 */
		unbindService(dreamServiceConnection);
		
		super.onDestroy();
	}
	
	/*
	 * Set the custom actionbar
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean result = super.onCreateOptionsMenu(menu);
		// The button lives in the custom action bar view and is looked up after
		// super.onCreateOptionsMenu has run.
		btnContinue = (ButtonActionBar)getSupportActionBar().getCustomView().findViewById(R.id.btn_next);
		// From the name, which a recreation may already have restored.
		btnContinue.setVisibility(newuser_name.length()>0 ? View.VISIBLE : View.GONE);
		return result;
	}
	
	@Override
	protected int getActionBarLayoutId() {
	    return R.layout.actionbar_new_user;
	}
	
	@Override
	public void onActionBarButtonClick(View view) {
		// Any other action bar button is handled by GeneralActivity.
		if(view.getId()==R.id.btn_next){
			Intent newUserSecond = new Intent(view.getContext(), NewUserSecondActivity.class);
			// The name is passed as typed, without trimming.
			newUserSecond.putExtra("username", newuser_name.getText().toString());
			newUserSecond.putExtra("avatar", avatarBase64);
			startActivity(newUserSecond);
		}else{
			super.onActionBarButtonClick(view);
		}
	}
	
	private void startAvatarDialog(){
		AlertDialog.Builder myAlertDialog = new AlertDialog.Builder(this);
		myAlertDialog.setTitle("Avatart options");
		myAlertDialog.setMessage("How do you want to set your picture?");

		// The positive button opens the gallery and the negative button the camera.
		myAlertDialog.setPositiveButton("Gallery", new DialogInterface.OnClickListener() {
		 public void onClick(DialogInterface arg0, int arg1) {

			 pictureActionIntent = new Intent(Intent.ACTION_GET_CONTENT, null);

			 pictureActionIntent.setType("image/*");

			 pictureActionIntent.putExtra("return-data", true);

			 startActivityForResult(pictureActionIntent, GALLERY_PICTURE);

		  }
		});

		myAlertDialog.setNegativeButton("Camera", new DialogInterface.OnClickListener() {
		 public void onClick(DialogInterface arg0, int arg1) {
			   
			 // Without EXTRA_OUTPUT the camera returns a small thumbnail Bitmap in the "data"
			 // extra, which the CAMERA_PICTURE branch reads.
			 pictureActionIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

			 startActivityForResult(pictureActionIntent, CAMERA_PICTURE);

		  }
		});

		myAlertDialog.show();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// The continue button is null until the options menu is built, e.g. after a recreation.
		if(newuser_name!=null && btnContinue!=null){
			if(newuser_name.getText().toString().length()>0){
				btnContinue.setVisibility(View.VISIBLE);
			}else{
				btnContinue.setVisibility(View.GONE);
			}
		}
		
		Bitmap b;
		// With null data, as a cancelled picker usually returns, the avatar stays as it was.
		if (data != null) {

			if (requestCode == GALLERY_PICTURE) {
				  Uri uri = data.getData();

				  if (uri != null) {
					   Log.d("URI", "URI: " + uri.toString());
					  /*
					   * User had pick an image.
					   */
					  Cursor cursor = getApplicationContext().getContentResolver().query(uri, new String[] { MediaStore.Images.ImageColumns.DATA }, null, null, null);
					  String imageFilePath;
					  if(cursor != null){
						  // The path is read from column 0 of the first row.
						  cursor.moveToFirst();
	
						  //Link to the image
						  imageFilePath = cursor.getString(0);
	
					  }else{
						  imageFilePath = uri.getPath();
					  }
					  Log.d("URI", "URimageFilePathI: " + imageFilePath);
					  
					  /*
					   * Now load the bitmap
					   */
					  try{
						  File photos = new File(imageFilePath);
						  b = AvatarCreator.decodeFromFile(getApplicationContext(), photos);
						  // The scale uses the bitmap's own width and height, so the size is
						  // unchanged: 300x300 stays 300x300.
						  b = Bitmap.createScaledBitmap(b, b.getWidth(), b.getHeight(), true);
						  newuserAvatar.setBackgroundDrawable(new BitmapDrawable(getResources(), b));
						  // Replaces any earlier avatar string with the newly decoded picture.
						  avatarBase64 = AvatarCreator.bitmapToBase64(b);
						  if(cursor != null) cursor.close();
					  }catch(Exception ex){
						  ex.printStackTrace();
						  Toast.makeText(this, "Invalid image", Toast.LENGTH_LONG).show();
					  }
				  }else {
				   Toast.makeText(this, "No Image is selected.", Toast.LENGTH_LONG).show();
				  }
			}
			// A separate test rather than else-if; the two request codes differ, so at most one
			// branch runs per result.
			if(requestCode == CAMERA_PICTURE){

					if(data.getExtras()!=null){
						// Logs the thumbnail size before and after decodeFromCamera and after
						// scaling, so the steps can be compared in the log.
						Log.d("CAMERA_PICTURE", "-1# "+((Bitmap)data.getExtras().get("data")).getWidth()+"x"+((Bitmap)data.getExtras().get("data")).getHeight());
						b = AvatarCreator.decodeFromCamera(getApplicationContext(), (Bitmap)data.getExtras().get("data"));
						Log.d("CAMERA_PICTURE", "1# "+b.getWidth()+"x"+b.getHeight());
						b = Bitmap.createScaledBitmap(b, b.getWidth(), b.getHeight(), true);
						Log.d("CAMERA_PICTURE", "2# "+b.getWidth()+"x"+b.getHeight());
						newuserAvatar.setBackgroundDrawable(new BitmapDrawable(getResources(), b));
						avatarBase64 = AvatarCreator.bitmapToBase64(b);
					}

			}
			}
		
	}
	
}

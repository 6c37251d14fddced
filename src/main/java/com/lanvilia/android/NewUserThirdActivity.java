/*
 * Third, optional registration step: shows the username, e-mail and avatar handed over from the
 * previous step and lets the user pick a birth date and a gender. On next, if either one was
 * chosen, it takes the service's current UserInfo, fills in the chosen values and asks the bound
 * DreamService to push them to the server. The result arrives as a userinfo_server_updated
 * broadcast, which opens DashboardActivity or shows the error dialog. With nothing chosen, next
 * goes straight to the dashboard. The date picker writes mYear, mMonth and mDay, and the next
 * handler formats them again for the server.
 */
package com.lanvilia.android;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvilia.design.AvatarCreator;
import com.lanvilia.gson.UserInfo;
import com.lanvilia.libs.Util;

import java.util.Calendar;

public class NewUserThirdActivity extends GeneralActivity {
	
	private DreamService dreamService;
	private String username = "";
	private String email = "";
	private String password;
	private String avatarBase64 = "";
	/**
	 * Null until a gender button is tapped. While it is null, no gender is sent.
	 */
	private String gender;

	/* loading spinner*/
	private static final int LOADING_DIALOG = 1;
	private Dialog loadingDialog;
	private static final int ERROR_DIALOG = 2;
	private Dialog errorDialog;
	private TextView errorDialog_message_text;
	private Button errorDialog_btnOk;
	
	private ImageView newuserAvatar;
	private TextView newuser_username;
	private TextView newuser_email;

    /* DatePickers */
	private EditText newuser_birth;
	/**
	 * Seeded with today's date in onCreate. mMonth is zero-based as in Calendar and DatePicker, so
	 * January is 0.
	 */
	private int mYear = 0;
	private int mMonth = 0;
	private int mDay = 0;
    /**
     * Its value differs from LOADING_DIALOG and ERROR_DIALOG, so onCreateDialog can tell the three
     * apart.
     */
    static final int DATE_PICKER_DIALOG = 0;
	
    /* Gender switcher */
    private ImageButton switch_girl;
    private ImageButton switch_man;
    

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		overridePendingTransition(R.anim.activity_slide_enter_righttoleft, R.anim.activity_slide_enter_lefttoright);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_new_user_third);
		
		/* start dreamService */
        Intent dreamIntent = new Intent(getApplicationContext(), DreamService.class);
        startService(dreamIntent);
        bindService(dreamIntent, dreamServiceConnection, Context.BIND_AUTO_CREATE);
        registerReceiver(broadcastReceiver, new IntentFilter("LanviLia"), Manifest.permission.SERVICE_BROADCAST, null);

        /* loading spinner*/
		loadingDialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
        loadingDialog.setContentView(R.layout.activity_message_loading);
        
		/* error dialog */
		errorDialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
		errorDialog.setContentView(R.layout.activity_message_error);
		errorDialog_message_text = (TextView) errorDialog.findViewById(R.id.message_text);
		errorDialog_btnOk = (Button) errorDialog.findViewById(R.id.btnOk);
		errorDialog_btnOk.setText("OK");
		errorDialog_btnOk.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				errorDialog.dismiss();
			}
		});
		
		// Today's date becomes the picker's starting value.
		final Calendar c = Calendar.getInstance();
        mYear = c.get(Calendar.YEAR);
        mMonth = c.get(Calendar.MONTH);
        mDay = c.get(Calendar.DAY_OF_MONTH);
		newuserAvatar = (ImageView) findViewById(R.id.newuser_avatar);
		newuser_username = (TextView) findViewById(R.id.newuser_username);
		newuser_email = (TextView) findViewById(R.id.newuser_email);
		Bundle extras = getIntent().getExtras();
				if(extras != null) {
					username = extras.getString("username");
				email = extras.getString("email");
				password = extras.getString("password");
				newuser_username.setText(username);
				newuser_email.setText(email);
				avatarBase64 = extras.getString("avatar");
				if(!avatarBase64.equals("")){
					Bitmap b = AvatarCreator.base64ToBitmap(avatarBase64);
					newuserAvatar.setImageDrawable(new BitmapDrawable(getResources(), b));
				}
			}
		newuser_birth = (EditText) findViewById(R.id.newuser_birth);
		// With no key listener the keyboard cannot edit the field, so text only comes from the
		// picker.
		newuser_birth.setKeyListener(null);
		newuser_birth.setOnClickListener(new Button.OnClickListener() {
				public void onClick(View v) {
				showDialog(DATE_PICKER_DIALOG);
			}
		});
		// The two buttons act as a pair: a tap highlights one, greys the other and overwrites
		// gender. Nothing sets gender back to null.
		switch_girl = (ImageButton) findViewById(R.id.switch_girl);
		switch_girl.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				switch_girl.setBackgroundResource(R.drawable.shape_square_lightblue);
				switch_man.setBackgroundResource(R.drawable.shape_square_gray);
				gender = "female";
			}
		});
		switch_man = (ImageButton) findViewById(R.id.switch_man);
		switch_man.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				switch_girl.setBackgroundResource(R.drawable.shape_square_gray);
				switch_man.setBackgroundResource(R.drawable.shape_square_lightblue);
				gender = "male";
			}
		});
		// Checked once at creation. This step's receiver has no connectivity branch.
		if(!Util.isNetworkAvailable(getApplicationContext())){
			if(loadingDialog.isShowing()){ loadingDialog.cancel(); }
			errorDialog_message_text.setText("No internet connection!");
			showDialog(ERROR_DIALOG);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
	    switch (id) {
		    case LOADING_DIALOG:
		        dialog = loadingDialog;
		        break;
		    case ERROR_DIALOG:
		    	dialog = errorDialog;
		    	break;
	    	case DATE_PICKER_DIALOG:
	    		// The framework calls onCreateDialog once per id and reuses the result, so the
	    		// initial date is whatever mYear, mMonth and mDay held at the first opening.
	    		DatePickerDialog datePickerDialog =  new DatePickerDialog(this, mDateSetListener, mYear, mMonth, mDay);
	    		// Cancel clears the field, so an earlier pick is dropped and no birthday is sent.
	    		// mYear, mMonth and mDay keep their values but are ignored while the text is
	    		// empty.
	    		datePickerDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener(){
	    		    @Override
	    		    public void onClick(DialogInterface dialogInterface, int i){
	    		    	if (i == DialogInterface.BUTTON_NEGATIVE) {
	    		    		dialogInterface.cancel();
	    		    		newuser_birth.setText("");
	    		    	}
	    		    }
	    		});
	    		// Cancelling with Back or a touch outside the dialog clears the field the same
	    		// way.
	    		datePickerDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
	    			  @Override
	    			  public void onCancel(DialogInterface dialog) {
	    	    		newuser_birth.setText("");
		    		    dialog.dismiss();
	    			  }
	    			});
	    		dialog = datePickerDialog;
	    		break;
	    }
    	return dialog;

	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(broadcastReceiver);
		unbindService(dreamServiceConnection);			
		super.onDestroy();
	}

	@Override
	protected int getActionBarLayoutId() {
		return R.layout.actionbar_new_user;
	}

	@Override
	public void onActionBarButtonClick(View v){
		if(v.getId() == R.id.btn_next){
			// True when a birth date or a gender has been chosen. For example, gender alone gives
			// true and sends only the gender.
			boolean sendUserInfo = (!newuser_birth.getText().toString().equals("")?true:false) | (gender!=null?true:false);
			if(sendUserInfo){
				showDialog(LOADING_DIALOG);
				// Starts from the service's existing UserInfo, so fields set in earlier steps are
				// kept and only birthday, gender and avatar are overwritten.
				UserInfo userInfo = dreamService.getUserInfo();
				if(!newuser_birth.getText().toString().equals("")){
					// The server string is year-month-day without zero padding and with the month
					// shifted to one-based. Year 2001, month index 2, day 5 gives "2001-3-5".
					userInfo.setBirthday(String.valueOf(mYear)+ "-" + String.valueOf(mMonth+1) + "-" + String.valueOf(mDay));
				}
				if(gender!=null){
					userInfo.setGender(gender);
				}
				if(!avatarBase64.equals("")) userInfo.setAvatar(avatarBase64);
				dreamService.setUserInfo(userInfo);
				// The result comes back through the broadcast receiver, which cancels the loading
				// dialog shown above.
				dreamService.updateServerUserInfo();	
			}else{
        		Intent dashboardActivity = new Intent(getApplicationContext(), DashboardActivity.class);
	        	startActivity(dashboardActivity);
	        	this.finish();
	        	overridePendingTransition(R.anim.activity_slide_exit_lefttoright, R.anim.activity_slide_exit_righttoleft);
			}		
		}else{
			super.onActionBarButtonClick(v);
		}
	 }
	
	/**
	 * dreamServiceConnection
	 */
	private ServiceConnection dreamServiceConnection = new ServiceConnection(){
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			DreamService.DreamServiceBinder binder = (DreamService.DreamServiceBinder) service;
			dreamService = binder.getService();
		}
		@Override
		public void onServiceDisconnected(ComponentName name) {}};

	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        	/* Is user info updated on the server */
        	if(intent.hasExtra("userinfo_server_updated")){
        		// The loading dialog is cancelled before either outcome is handled.
        		if(loadingDialog.isShowing()){ loadingDialog.cancel(); }
        		if((Boolean) intent.getExtras().get("userinfo_server_updated")){
					dreamService.updateAllData(true,true,true,true);
        			Intent i = new Intent(context, DashboardActivity.class);
        			// NEW_TASK together with finish() leaves the dashboard as the visible screen.
        			// NO_ANIMATION suppresses the transition.
        			i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        			startActivity(i);
        			finish();
        		}else{
        			if(intent.hasExtra("userinfo_server_updated_error_message") & intent.getExtras().get("userinfo_server_updated_error_message")!=null){
        				errorDialog_message_text.setText((String) intent.getExtras().get("userinfo_server_updated_error_message"));
        			}else{
        				errorDialog_message_text.setText("UNKNOWN ERROR");
        			}
            		showDialog(ERROR_DIALOG);
        		}
        	}
        	
    }};

    /**
     * Shows the picked date as day-month-year.
     */
    private DatePickerDialog.OnDateSetListener mDateSetListener =
            new DatePickerDialog.OnDateSetListener() {
                public void onDateSet(DatePicker view, int year, 
                                      int monthOfYear, int dayOfMonth) {
                    mYear = year;
                    mMonth = monthOfYear;
                    mDay = dayOfMonth;
                    // Display format is day-month-year: year 2001, month index 2, day 5 shows
                    // "5-3-2001".
                    newuser_birth.setText(new StringBuilder().append(mDay)
                        .append("-").append(mMonth + 1).append("-").append(mYear));
            	}
            };
}

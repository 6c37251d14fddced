package com.lanvilia.android;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.SQLException;
import android.os.Vibrator;
import android.util.Log;

import com.lanvilia.db.DBmanager;

import java.util.Calendar;

/**
 * Fired by the daily alarm; each run schedules the next one, so the reminder chain keeps itself
 * going.
 */
public class ReminderReceiverActivity extends BroadcastReceiver {
	private static final String TAG = "Dream." + ReminderReceiverActivity.class.getSimpleName();

	private DBmanager db;

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.w(TAG, "------ REMINDER ------");
		
		// CREATE DB
		try {
			db = new DBmanager(context);
			db.openDatabase();
		} catch (SQLException sqle) {
			Log.e(TAG, "Unable open database: " + sqle.toString());
		}
		
		// Reminds only when no dream is recorded for today, but the next-day alarm is scheduled
		// either way. A database that could not be opened counts as no dream.
		int dreamsToday = 0;
		try {
			dreamsToday = db.getDayDreamCount(Calendar.getInstance());
		} catch (RuntimeException e) {
			// Not opened: the failure was logged above.
		}
		if (dreamsToday <= 0) {
			try {
				// VIBRATE DEVICE
				Vibrator vibrator = (Vibrator) context
						.getSystemService(Context.VIBRATOR_SERVICE);
				vibrator.vibrate(1000);
				
				// DISPLAY NOTIFICATION
				CharSequence from = "Lanvilia Reminder"; 
				CharSequence message = "Daily Lanvilia reminder"; // message for notification

				Intent notificationIntent = new Intent(context,
						AddDreamActivity.class);
				PendingIntent contentIntent = PendingIntent.getActivity(context,
						0, notificationIntent, 0);
				NotificationManager nm = (NotificationManager) context
						.getSystemService(Context.NOTIFICATION_SERVICE);
				Notification notif = new Notification.Builder(context).setSmallIcon(R.drawable.ic_launcher) // icon for notification
						.setTicker(from).setWhen(System.currentTimeMillis())
						.setContentTitle(from).setContentText(message).setContentIntent(contentIntent).build();
				notif.flags |= Notification.FLAG_AUTO_CANCEL;
				// Fixed id 1, so a new reminder replaces an unread one.
				nm.notify(1, notif);

			} catch (Exception e) {
				Log.e(TAG, "ReminderReceiverActivity ERROR");
				e.printStackTrace();
			}
		}

		Calendar calRemind = Calendar.getInstance();
		// Same time of day tomorrow; Calendar rolls month and year over.
		calRemind.add(Calendar.DATE, 1);
		
		// SET REMINDER FOR NEXT DAY
		Intent i = new Intent(context, ReminderReceiverActivity.class);
		// A fixed request code with the same intent means re-registering replaces the pending
		// alarm instead of adding another.
		PendingIntent pi = PendingIntent.getBroadcast(context, 192837, i, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		
		// SAVE REMINDER VALUE TO DB
		try{
			db.setDBValue(DBmanager.DAILY_REMINDER, String.valueOf(calRemind.getTimeInMillis()));
		}catch(RuntimeException e){
			// Not opened: the failure was logged above.
		}

		am.set(AlarmManager.RTC_WAKEUP, calRemind.getTimeInMillis(), pi);
		
		try{
			db.close();
		}catch(SQLException sqle){
		}
	}
}

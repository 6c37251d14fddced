/*
 * Models one alarm (time, sound, vibrate and active flags) and keeps all alarms as a single JSON
 * list in private SharedPreferences under one key. getAllAlarms reads and parses that list; save
 * gives a new alarm a random id, drops any stored entry with the same id, rolls the date forward
 * to the next occurrence, appends itself and writes the whole list back. remove writes the list
 * back without the matching entry. Identity is the id alone, so equals decides which stored entry
 * is replaced or deleted. getAlarmDate changes the date field as a side effect.
 */
package com.lanvilia.android.model;

import android.content.Context;
import android.content.SharedPreferences;

import com.lanvilia.android.R;
import com.lanvilia.android.util.DateUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.belvadex.library.utils.ApplicationUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Random;

public class IQIAlarm {
	
	private static String PREFS = "alarms";
	private static String ALARMS_KEY = "alarms";
	
	/**
	 * Zero marks an alarm that has never been saved; save replaces it with a random value from 0
	 * to Integer.MAX_VALUE - 1.
	 */
	public int id = 0;
	public boolean vibrate;
	public boolean active = true;
	public Date date;
	public IQIAlarmSound sound = IQIAlarmSound.cherryBlossom;
	
	/**
	 * A fixed set of named ring sounds, each tied to a raw resource; the constructor is private,
	 * so code outside builds none of its own.
	 */
	public static class IQIAlarmSound {
		
		public static IQIAlarmSound cherryBlossom = new IQIAlarmSound("Cherry Blossom", R.raw.ring_b);
		public static IQIAlarmSound morningMovie = new IQIAlarmSound("Morning Movie", R.raw.ring_c);
		public static IQIAlarmSound nannyHug = new IQIAlarmSound("Nanny Hug", R.raw.ring_d);
		/**
		 * Built with Arrays.asList, so the list is fixed-size: items can be read or replaced but
		 * not added or removed.
		 */
		public static List<IQIAlarmSound> allSounds = Arrays.asList(cherryBlossom, morningMovie, nannyHug);
		
		public String name;
		public int resId;
		
		private IQIAlarmSound(String name, int resId) {
			this.name = name;
			this.resId = resId;
		}

		@Override
		public String toString() {
			return name;
		}
		
		@Override
	    public boolean equals(Object other) {	        	
	        // Compares by resource id only, so a sound read back from JSON matches the constant
	        // with the same resId even though it is a different object.
	        return (other != null && other instanceof IQIAlarmSound) ? (resId == ((IQIAlarmSound)other).resId) : false;
	    }
	}
		
	/**
	 * IQIAlarm constructor
	 * 
	 * initialized with the current time, seconds cleared
	 */
	public IQIAlarm() {
		this.date = new Date();
		// Zeroing the seconds makes the alarm fire on the minute rather than part way through it.
		date.setSeconds(0);
	}
	
	/**
	 * getAlarmTime
	 * 
	 * This will handle the case where your alarm was set 23:00 PM yesterday
	 * 
	 * @return a formatted time string of the alarm
	 */
	public String getAlarmTime() {
		return DateUtils.hourShort(getAlarmDate());
	}
	
	/**
	 * getAlarmDate
	 * 
	 * This will handle the case where your alarm was set 23:00 PM yesterday
	 * 
	 * @return the next date/time when the alarm is supposed to fire
	 */
	public Date getAlarmDate() {
		Date now = new Date();
		Date alarm = DateUtils.sameTimeToday(date);
		// compareTo > 0 means now is strictly past today's candidate; an exact match keeps today.
		// With a stored 23:00, a call at 08:00 keeps 23:00 today, while a call at 23:30 moves it
		// to 23:00 tomorrow.
		if (now.compareTo(alarm)>0) {
			alarm = DateUtils.sameTimeTomorrow(alarm);
		}
		// The rolled date is kept in memory only; it reaches storage when save runs.
		this.date = alarm;
		return alarm;
	}
	
	/**
	 * getAllAlarms
	 * 
	 * @return all the saved alarms, if present
	 */
	public static List<IQIAlarm> getAllAlarms() {
		Context ctx = ApplicationUtils.getApplication();
		SharedPreferences prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		// On first use nothing is stored; Gson returns null for empty input, which the null check
		// below turns into an empty list.
		String json = prefs.getString(ALARMS_KEY, "");
		
		Gson gson = new Gson();
		
		// The TypeToken subclass keeps the IQIAlarm element type at runtime; without it Gson would
		// build generic maps instead of alarms.
		java.lang.reflect.Type listType = new TypeToken<List<IQIAlarm>>(){}.getType();
		List<IQIAlarm> alarms = (List<IQIAlarm>) gson.fromJson(json, listType);
	
		if (alarms == null) {
			alarms = new ArrayList<IQIAlarm>();
		}
		
		return alarms;
	}
	
	/**
	 * save
	 */
	public void save() {
		if (this.id == 0) {
			long token = System.currentTimeMillis();
			// The Random is seeded with the current time in milliseconds.
			this.id = new Random(token).nextInt(Integer.MAX_VALUE);
		}
		
		// Deleting the stored copy first lets a re-save replace the entry instead of adding a
		// second one with the same id; remove writes the list, and getAllAlarms below reads it
		// back.
		remove();
		
		// Bump the date...
		this.getAlarmDate();

		List<IQIAlarm> alarms = getAllAlarms();
		// New and re-saved alarms go to the end, so the stored order follows the order of the last
		// saves.
		alarms.add(this);

		Gson gson = new Gson();
		String json = gson.toJson(alarms) ; 
		
		Context ctx = ApplicationUtils.getApplication();
		SharedPreferences prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);		
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(ALARMS_KEY, json);  
        // commit writes synchronously, so the next getAllAlarms call sees this list.
        editor.commit();
	}
	
	
	/**
	 * remove
	 */
	public void remove() {
		List<IQIAlarm> alarms = getAllAlarms();
		
		IQIAlarm toDelete = null;
		for (IQIAlarm alarm : alarms) {
			// Matches by id through equals, and stops at the first hit, so only one entry with a
			// given id is deleted.
			if (equals(alarm)) {
				toDelete = alarm;
				break;
			}
		}
		if (toDelete != null) {
			alarms.remove(toDelete);
		}
		
		Gson gson = new Gson();
		// The list is written back even when nothing matched, which leaves the stored content
		// unchanged.
		String json = gson.toJson(alarms) ; 

		Context ctx = ApplicationUtils.getApplication();
		SharedPreferences prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);		
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(ALARMS_KEY, json);  
        editor.commit();
	}
	
	@Override
	public boolean equals(Object other) {
		return (other != null && other instanceof IQIAlarm) ? (id == ((IQIAlarm)other).id) : false;
	}
}

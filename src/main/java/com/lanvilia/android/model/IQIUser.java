/*
 * Models the user account and profile, stored as one JSON string in private SharedPreferences. One
 * user is cached in a static field, filled when the class loads and filled again by getCurrent
 * after it has been cleared. save updates the cache and, when asked, writes to storage; remove
 * clears both. The profile bitmap is held in memory only.
 */
package com.lanvilia.android.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;

import com.google.gson.Gson;
import com.belvadex.library.utils.ApplicationUtils;

public class IQIUser {
	
	private static String PREFS = "user";
	private static String USER_KEY = "user";
	/**
	 * The shared in-memory current user; null when nothing is stored or after remove.
	 */
	private static IQIUser sCurrentUser = null;
	
	static {
		// Runs once when the class is first used, so the application context from ApplicationUtils
		// must already be available by then.
		sCurrentUser = load();
	}
	
	/**
	 * save
	 */
	public void save(boolean persist) {
		// With persist false only the in-memory current user changes; the stored JSON stays as it
		// was.
		if (persist) {
			Gson gson = new Gson();
			String json = gson.toJson(this) ; 
			
			Context ctx = ApplicationUtils.getApplication();
			SharedPreferences prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);		
	        SharedPreferences.Editor editor = prefs.edit();
	        editor.putString(USER_KEY, json);  
	        editor.commit();
		}
		
		// The outgoing current user's bitmap is recycled, so it must not be drawn after this call.
		// Saving the current user again keeps its own bitmap.
		if (sCurrentUser != null && sCurrentUser != this && sCurrentUser.profile.selected_bitmap != null) {
			sCurrentUser.profile.selected_bitmap.recycle();
		}
		sCurrentUser = this;
	}
	
	/**
	 * save
	 */
	public void save() {
		save(true);
	}
	
	/**
	 * remove
	 */
	public static void remove() {
		Context ctx = ApplicationUtils.getApplication();
		SharedPreferences prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);	
        SharedPreferences.Editor editor = prefs.edit();
        // Storing null under the key removes it, so load then reads "" and returns null.
        editor.putString(USER_KEY, null);  
        editor.commit();
        sCurrentUser = null;
	}
	
	/**
	 * getCurrent
	 * 
	 * @return the current user
	 */
	public static IQIUser getCurrent() {
		// While nothing is stored this reads storage again on every call and still returns null.
		if (sCurrentUser == null) {
			sCurrentUser = load();
		}
		return sCurrentUser;
	}
	
	/**
	 * load
	 * 
	 * @return the saved user
	 */
	private static IQIUser load() {
		Context ctx = ApplicationUtils.getApplication();
		SharedPreferences prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);		
		// The empty default makes Gson return null when no user has been saved.
		String json = prefs.getString(USER_KEY, "");
		
		Gson gson = new Gson();
		IQIUser user = gson.fromJson(json, IQIUser.class);
	
		return user;
	}
	
	public long id;

	public String first_name;

	public String last_name;

	public String username;

	public String email;
	
	public String password;

	public IQIUserProfile profile = new IQIUserProfile();
	
	
	public static class IQIUserProfile {
		
		public String gender;       
		
		public String birth;        
		
		public String language;    
		
		public String location;     
		
		public String facebook_id; 
		
		public String device;
		
		public String profile_picture; 
		
		/**
		 * transient keeps Gson from writing or reading this field, so a loaded user always starts
		 * with a null bitmap.
		 */
		public transient Bitmap selected_bitmap;
	}
	
}

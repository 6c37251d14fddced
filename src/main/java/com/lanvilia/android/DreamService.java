/*
 * Keeps the signed-in user's session and cached data (token, login type, dashboard, stats, dream
 * list, tags, user info, friends list and avatar) in memory for bound clients, loads it from the
 * local database on the first bind, and writes it back after each change. Each public action
 * method starts an AsyncLoad with an action string and its arguments. doInBackground runs the
 * matching RestClient calls on a worker thread, replaces cached fields only with non-null results,
 * saves through saveAllOnDB and reports the outcome as extras on a "LanviLia" broadcast limited to
 * this package. Clients read results through getters that turn null fields into empty values.
 */
package com.lanvilia.android;

import android.app.Service;
import android.content.Intent;
import android.database.SQLException;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Environment;
import android.os.IBinder;
import android.util.Log;

import com.lanvilia.db.DBmanager;
import com.lanvilia.design.DrawableManager;
import com.lanvilia.gson.Dashboard;
import com.lanvilia.gson.Dreams;
import com.lanvilia.gson.Errors;
import com.lanvilia.gson.FacebookFriends;
import com.lanvilia.gson.RestResult;
import com.lanvilia.gson.Stats;
import com.lanvilia.gson.Tags;
import com.lanvilia.gson.UserInfo;
import com.lanvilia.libs.RestClient;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Tracker;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;

public class DreamService extends Service {
	/**
	 * Returned from every onBind, so all clients of one service instance share the same cached
	 * state.
	 */
	private final IBinder dreamBinder = new DreamServiceBinder();
	private static final String TAG = "Dream." + DreamService.class.getSimpleName();
	/**
	 * Guards loadAllDataFromDB so it runs only on the first onBind of this instance; later binds
	 * reuse what is in memory.
	 */
	private boolean loaded=false;
	private Dashboard dashboard=new Dashboard();
	private Dreams[] dreamList=new Dreams[0];
	/**
	 * Starts null, unlike the other lists; getSimilarDreamlist turns null into an empty array.
	 * saveAllOnDB does not write this list, so it is never restored from the database.
	 */
	private Dreams[] similarDreamList;
	private Tags[] tagList=new Tags[0];
	private FacebookFriends[] facebookFriends=new FacebookFriends[0];
	private UserInfo userInfo=new UserInfo();
	private Stats dashboardStats=new Stats();
	/**
	 * An empty or null token means logged out; isLogged and logout both rely on this.
	 */
	private String authToken="";
	/**
	 * Holds the avatar text from RestClient.getAvatar; it is stored in a file on external storage,
	 * not in the database.
	 */
	private String avatarBase64="";
	private String loginType = "";
	/**
	 * Replaced with a fresh Intent at the start of each doInBackground run, so extras from an
	 * earlier action do not carry over.
	 */
	private Intent broadcastIntent;
	/**
	 * Every analytics event uses this category and GA_ACTION; only the label passed to sendEvent
	 * changes.
	 */
	public static final String GA_CATEGORY="android_ui";
	public static final String GA_ACTION="user_action";

	private Tracker gaTracker;
	/**
	 * gaTracker must be set here before any sign-in, dream change or logout calls sendEvent.
	 */
	public void onCreate() {
		EasyTracker.getInstance().setContext(this);
		gaTracker = EasyTracker.getTracker(); 
	}

	/**
	 * START_STICKY asks the system to recreate the service after it is killed. A recreated
	 * instance starts with loaded false and reloads from the database on its next bind.
	 */
	public int onStartCommand(Intent intent, int flags, int startId) {
		return START_STICKY; 
	}
	

	/**
	 * loaded becomes true even when loadAllDataFromDB returns false, so a failed database open is
	 * not retried on later binds of this instance.
	 */
	public IBinder onBind(Intent intent) {
		if (!loaded){
			loadAllDataFromDB();
			loaded=true;
		}
		return dreamBinder;
	}

	/**
	 * Hands the service object itself to clients in the same process, so they call its methods
	 * directly instead of through IPC.
	 */
	public class DreamServiceBinder extends Binder {
		public DreamService getService() {

			return DreamService.this;
		}
	}

	/**
	 * Each download method only starts a task and returns at once. The result arrives later as a
	 * broadcast extra, here "avatart_downloaded", and a listener must use the key exactly as
	 * doInBackground spells it.
	 */
	public void downloadAvatar(){
		AsyncLoad asyncLoad = new AsyncLoad();
		asyncLoad.execute("download_avatar");
	}

	public void downloadDashboardStats(){
		AsyncLoad asyncLoad = new AsyncLoad();
		asyncLoad.execute("download_dashboard_stats");
	}

	public void downloadDashboard(){
		AsyncLoad asyncLoad = new AsyncLoad();
		asyncLoad.execute("download_dashboard");
	}

	public void downloadDreamlist(){
		AsyncLoad asyncLoad = new AsyncLoad();
		asyncLoad.execute("download_dreamlist");
	}

	public void downloadTaglist(){
		AsyncLoad asyncLoad = new AsyncLoad();
		asyncLoad.execute("download_taglist");
	}

	/**
	 * On success the token is stored, the login type becomes "native" and everything is saved. On
	 * failure the broadcast carries the first server error message.
	 */
	public void downloadAuthToken(String username,String password){
		AsyncLoad asyncLoad = new AsyncLoad();
		asyncLoad.execute("download_new_authtoken", username, password);
	}

	/**
	 * A null secret_token marks the login as facebook and a non-null one as twitter; see the
	 * social token branch in doInBackground.
	 */
	public void downloadSocialAuthToken(String token,String secret_token){
		AsyncLoad asyncLoad = new AsyncLoad();
		asyncLoad.execute("download_new_social_authtoken", token, secret_token);
	}

	/**
	 * After a 200 reply the task also downloads the dream list and dashboard again, so both match
	 * the server before "dream_deleted" is broadcast.
	 */
	public void deleteDream(String IDdream){
		AsyncLoad asyncLoad = new AsyncLoad();
		asyncLoad.execute("delete_dream",IDdream);
	}

	/**
	 * The dream ID is echoed in the reply broadcast, so a listener can check which request the
	 * result belongs to.
	 */
	public void downloadSimilarDreamlist(String IDdream){
		AsyncLoad asyncLoad = new AsyncLoad();
		asyncLoad.execute("download_similar_dreamlist",IDdream);
	}

	public void downloadUserInfo(){
		AsyncLoad asyncLoad = new AsyncLoad();
		asyncLoad.execute("download_userinfo");
	}

	/**
	 * Flags in order: dashboard with its stats, dream list, tag list, and user info with avatar
	 * and friends. For example, updateAllData(true, false, false, true) downloads dashboard,
	 * stats, user info, avatar and friends, then saves once and broadcasts "all_data_updated".
	 */
	public void updateAllData(boolean downloadDashboard,boolean downloadDreamList,boolean downloadTagsList,boolean downloadUserInfo){
		AsyncLoad asyncLoad = new AsyncLoad();
		asyncLoad.execute("update_all_data",downloadDashboard,downloadDreamList,downloadTagsList,downloadUserInfo);
	}

	/**
	 * Runs createDatabase before openDatabase on every save. Each value is written as a key/value
	 * pair, with objects serialized to JSON by Gson. Database errors are logged and not rethrown,
	 * so callers continue and still broadcast success. Called from worker threads and from logout.
	 */
	public void saveAllOnDB(){
		try {
			DBmanager dBmanager=new DBmanager(DreamService.this);
			dBmanager.createDatabase();
			dBmanager.openDatabase();
			// Save token
			dBmanager.setDBValue(DBmanager.DATABASE_TOKEN,authToken );
			dBmanager.setDBValue(DBmanager.DATABASE_LOGIN_TYPE, loginType);
			// Save dashboard
			String dashboardJSON = new Gson().toJson(dashboard);
			dBmanager.setDBValue(DBmanager.DATABASE_DASHBOARD, dashboardJSON);
			// Save tags list
			String tagJSON = new Gson().toJson(tagList);
			dBmanager.setDBValue(DBmanager.DATABASE_TAG, tagJSON);
			// Save userinfo
			String userinfoJSON = new Gson().toJson(userInfo);
			dBmanager.setDBValue(DBmanager.DATABASE_USERINFO, userinfoJSON);
			// Save stats
			String statsJSON = new Gson().toJson(dashboardStats);
			dBmanager.setDBValue(DBmanager.DATABASE_DASHBOARD_STATS, statsJSON);
			//Save Facebook friends list
			dBmanager.saveFriendsList(facebookFriends);
			//Save dream list
			if (dreamList!=null)
				dBmanager.saveDreamsList(dreamList);
			// The database is closed before the avatar file is written, because the avatar is kept
			// outside it.
			dBmanager.close();
			// save avatar
			if(avatarBase64 != null && !avatarBase64.equals("")){
				// mkdirs creates the folder when it is missing and has no effect when it exists.
				File fileDirectory=new File(Environment.getExternalStorageDirectory()+File.separator+ "LanviLia");
				fileDirectory.mkdirs();
				File f = new File(Environment.getExternalStorageDirectory() + File.separator + "LanviLia" + File.separator, "avatar");
				// Uses the platform default charset. loadAllDataFromDB reads the file back line by
				// line.
				byte[] b = avatarBase64.getBytes();
				// If the file cannot be written, the database values written above stay saved and
				// nothing is reported.
				try {
					FileOutputStream fos = new FileOutputStream(f);
					fos.write(b);
					fos.flush();
					fos.close();
				} catch (FileNotFoundException e) {

				} catch (IOException e) {

				}

			}

		}
		catch (SQLException mSQLException) {  
			Log.e(TAG, "Unable open database: " + mSQLException.toString());
			mSQLException.printStackTrace();
		}
		catch (IOException mIOException) { 
			Log.e(TAG, "Unable to create database: " + mIOException.toString());  
			mIOException.printStackTrace();
		}


	}

	/**
	 * Every cached field is reset before saving, so the database ends up with an empty token and
	 * the next loadAllDataFromDB makes isLogged return false.
	 */
	public void logout(){
		// cancello tutte le variabili
		dashboard=new Dashboard();
		dreamList=new Dreams[0];
		similarDreamList=new Dreams[0];
		facebookFriends=new FacebookFriends[0];
		tagList=new Tags[0];
		userInfo=new UserInfo();
		dashboardStats=new Stats();
		authToken="";
		avatarBase64="";
		loginType="";
		// salvo il logout sul db
		saveAllOnDB();
		// rimuovo l'avatar dalla cartella LanviLia
		try{
			// Deleted here because saveAllOnDB skips an empty avatar and would leave the old file
			// in place. delete simply returns false when the file is missing.
			File f = new File(Environment.getExternalStorageDirectory() + File.separator + "LanviLia" + File.separator, "avatar");
			f.delete();
			DrawableManager.clearCache();
		}catch(Exception e){
			e.printStackTrace();
		}

		// Sent last, after the cleared state is saved.
		sendEvent("LogOut");

	}

	/**
	 * True only for a token that is neither null nor empty. For example, "" and null both give
	 * false.
	 */
	public boolean isLogged(){
		if (authToken==null)
			return false;
		else if(authToken.equals(""))
			return false;
		else return true;
	}

	/**
	 * Returns false only when the database cannot be opened, and the fields then keep their
	 * previous values. Gson's fromJson returns null for a null string, so a missing key leaves a
	 * null field; the getters turn that into an empty object.
	 */
	public boolean loadAllDataFromDB(){
		DBmanager dBmanager=new DBmanager(DreamService.this);
		try {
			dBmanager.openDatabase();
		} catch (SQLException mSQLException) {  
			Log.e(TAG, "Unable open database: " + mSQLException.toString());  
			return false;
		} 
		// Get token
		authToken=dBmanager.getDBValue(DBmanager.DATABASE_TOKEN);
		String storedLoginType=dBmanager.getDBValue(DBmanager.DATABASE_LOGIN_TYPE);
		// A missing login type becomes "" instead of null.
		loginType=storedLoginType==null ? "" : storedLoginType;
		// Get dreamlist
		dreamList=dBmanager.getListDreams();
		// Get tags list
		String tagJSON=dBmanager.getDBValue(DBmanager.DATABASE_TAG);
		tagList=new Gson().fromJson(tagJSON, Tags[].class);
		// Get userinfo
		String jsonUserInfo=dBmanager.getDBValue(DBmanager.DATABASE_USERINFO);
		userInfo=new Gson().fromJson(jsonUserInfo, UserInfo.class);
		// Get dashboard
		String jsonDashboard=dBmanager.getDBValue(DBmanager.DATABASE_DASHBOARD);
		dashboard=new Gson().fromJson(jsonDashboard, Dashboard.class);
		// Get stats
		String jsonStats=dBmanager.getDBValue(DBmanager.DATABASE_DASHBOARD_STATS);
		dashboardStats=new Gson().fromJson(jsonStats, Stats.class);
		// Get facebook friends list
		facebookFriends=dBmanager.getListFacebookFiends();
		// Get avatar
		File f = new File(Environment.getExternalStorageDirectory() + File.separator + "LanviLia"+File.separator, "avatar");
		StringBuilder temp = new StringBuilder();
		// Each line is appended with '\n', so text without line breaks comes back with one extra
		// newline; "abc" written becomes "abc\n" read. If the file is missing or cannot be read,
		// avatarBase64 keeps its earlier value.
		try {
			BufferedReader br = new BufferedReader(new FileReader(f));
			String line;
			while ((line = br.readLine()) != null) {
				temp.append(line);
				temp.append('\n');
			}
			avatarBase64 = temp.toString();
		} catch (IOException e) {
		}
		// chiudo il db
		try {
			// A close failure is only logged, and the method still reports success.
			dBmanager.close();
		} catch (SQLException mSQLException) {
			Log.e(TAG, "Unable close database: " + mSQLException.toString());
		}
		return true;
	}

	/**
	 * Sends the in-memory userInfo. Callers change it first through setUserInfo or getUserInfo,
	 * and the reply arrives as "userinfo_server_updated".
	 */
	public void updateServerUserInfo(){
		AsyncLoad asyncLoad = new AsyncLoad();
		asyncLoad.execute("update_server_userinfo");
	}

	/**
	 * socialType "facebook" sets the facebook ID; any other value sets the twitter ID. An empty
	 * socialID is sent as well, and on success the stored ID becomes empty.
	 */
	public void postSocialID(String socialID,String socialType){
		AsyncLoad asyncLoad = new AsyncLoad();
		asyncLoad.execute("post_social_id", socialID, socialType);
	}

	/**
	 * Adds from the screen, not from the queue; the reply has "new_dream_added_from_queue" false.
	 */
	public void addNewDream(Dreams newDream){
		addNewDream(newDream, false);
	}

	/**
	 * fromQueue marks the reply with "new_dream_added_from_queue", so UploadService and the add
	 * screen each take only the replies to their own adds.
	 */
	public void addNewDream(Dreams newDream, boolean fromQueue){
		AsyncLoad asyncLoad = new AsyncLoad();
		asyncLoad.execute("add_new_dream", newDream, fromQueue);
	}
	
	/**
	 * Does not sign the user in or save anything; the reply is only "new_user_added" with an error
	 * message on failure.
	 */
	public void addNewUser(UserInfo user){
		AsyncLoad asyncLoad = new AsyncLoad();
		asyncLoad.execute("add_new_user", user);
	}
	
	/**
	 * The broadcast reports true with the server status code whatever that code is. Only an
	 * exception gives false with status code 0.
	 */
	public void recoverUserPassword(String email) {
		AsyncLoad asyncLoad = new AsyncLoad();
		asyncLoad.execute("recover_user_data", email);
	}

	public void downloadFacebookFriends() {
		AsyncLoad asyncLoad = new AsyncLoad();
		asyncLoad.execute("facebook_friends");
	}
	
	// ******************* getter and setter **********************
	public FacebookFriends[] getFacebookFriends() {
		// Each getter stores an empty value in place of null before returning, so callers never
		// receive null. For example, after a load with no stored tags, tagList is null and
		// getTagslistSize returns 0.
		if (facebookFriends==null){
			facebookFriends=new FacebookFriends[0];
		}
		return facebookFriends;
	}
	
	public Dreams[] getDreamlist() {
		if (dreamList==null){
			dreamList=new Dreams[0];
		}
		return dreamList;
	}

	public Dreams[] getSimilarDreamlist() {
		if (similarDreamList==null){
			similarDreamList=new Dreams[0];
		}
		return similarDreamList;
	}

	public Tags[] getTagslist() {
		if (tagList==null){
			tagList=new Tags[0];
		}
		return tagList;
	}

	public int getTagslistSize() {
		if (tagList==null){
			tagList=new Tags[0];
		}
		return tagList.length;
	}

	public String getAuthToken() {
		if (authToken==null){
			authToken="";
		}
		return authToken;
	}

	public UserInfo getUserInfo() {
		if (userInfo==null){
			userInfo=new UserInfo();
		}
		return userInfo;
	}

	public Dashboard getDashboard() {
		if (dashboard==null){
			dashboard=new Dashboard();
		}
		return dashboard;
	}

	public Stats getDashboardStats() {
		if (dashboardStats==null){
			dashboardStats=new Stats();
		}
		return dashboardStats;
	}

	public String getAvatar() {
		if (avatarBase64==null){
			avatarBase64="";
		}
		return avatarBase64;
	}

	/**
	 * Changes memory only; the token reaches the database on the next saveAllOnDB.
	 */
	public void setAuthToken(String authToken) {
		this.authToken = authToken;
	}

	public void setUserInfo(UserInfo userInfo) {
		this.userInfo = userInfo;
	}
	
	/**
	 * Called only after a new token has been received in doInBackground.
	 */
	private void setLoginType(String loginType) {
		this.loginType = loginType;
	}



	//********************** Async Worker ***************

	class AsyncLoad extends AsyncTask <Object, Object, Object> {

		/**
		 * params[0] is the action name, and the other entries depend on the action. The method
		 * always returns null and has no onPostExecute, so every result goes out as a broadcast
		 * sent from the worker thread. The cached fields are also written from that thread.
		 */
		@SuppressWarnings("unchecked")
		@Override
		public Object doInBackground(Object... params) {
			// Actions are compared with == against string literals. This matches because each
			// public method passes the same literal used in these comparisons.
			String action=(String) params[0];
			// setPackage limits delivery of the broadcast to receivers in this app.
			broadcastIntent=new Intent("LanviLia");
			broadcastIntent.setPackage(getPackageName());

			// The client uses the token held when the task starts; a token obtained later in the
			// same run does not change it.
			RestClient restClient=new RestClient(authToken, getBaseContext());

			// Clears DrawableManager's cache first, then runs only the downloads whose flags are
			// true.
			if (action=="update_all_data"){
				try {
					DrawableManager.clearCache();
					// dashboard
					if ((Boolean) params[1]){
						// Dashboard stats are downloaded under the same flag as the dashboard.
						restClient.downloadDashboard();
						restClient.downloadDashboardStats();
						if (restClient.getDashboard()!=null)
							dashboard=restClient.getDashboard();
						if (restClient.getDashboardStats()!=null)
							dashboardStats=restClient.getDashboardStats();
					}
					//dream list
					if ((Boolean) params[2]){
						restClient.downloadDreamsList();
						if (restClient.getDreamList()!=null)
							dreamList=restClient.getDreamList();
					}
					//tag list
					if ((Boolean) params[3]){
						restClient.downloadTagsList();
						if (restClient.getTagList()!=null)
							tagList=restClient.getTagList();
					}
					//userInfo
					if ((Boolean) params[4]){
						restClient.downloadUserInfo();
						if (restClient.getUserInfo()!=null)
							userInfo=restClient.getUserInfo();
						// Avatar and friends list are downloaded under the user info flag.
						restClient.downloadAvatar();
						if (restClient.getAvatar()!=null)
							avatarBase64=restClient.getAvatar();
						//Facebook friends list
						restClient.downloadFacebookFriends();
						if (restClient.getFacebookFriends()!=null){
							facebookFriends=restClient.getFacebookFriends();
						}
					}
					// An exception in any download skips the remaining downloads and this save.
					// Fields already replaced keep their new values in memory.
					saveAllOnDB();
					broadcastIntent.putExtra("all_data_updated", true);
					sendBroadcast(broadcastIntent);
				} catch (Exception e) {
					Log.e(TAG,"Error during dashboard download");
					e.printStackTrace();
					broadcastIntent.putExtra("all_data_updated", false);
					sendBroadcast(broadcastIntent);
				}
			}

			// Unlike update_all_data, this downloads only the dashboard, not its stats.
			if (action=="download_dashboard"){
				try {
					restClient.downloadDashboard();
					if (restClient.getDashboard()!=null)
						dashboard=restClient.getDashboard();
					saveAllOnDB();
					broadcastIntent.putExtra("dashboard_downloaded", true);
					sendBroadcast(broadcastIntent);
				} catch (Exception e) {
					Log.e(TAG,"Error during dashboard download");
					e.printStackTrace();
					broadcastIntent.putExtra("dashboard_downloaded", false);
					sendBroadcast(broadcastIntent);
				}
			}

			// The error path here logs the message but no stack trace.
			if (action=="download_dashboard_stats"){
				try {
					restClient.downloadDashboardStats();
					if (restClient.getDashboardStats()!=null)
						dashboardStats=restClient.getDashboardStats();
					saveAllOnDB();
					broadcastIntent.putExtra("dashboard_stats_downloaded", true);
					sendBroadcast(broadcastIntent);
				} catch (Exception e) {
					Log.e(TAG,"Error during dashboard stats download");
					broadcastIntent.putExtra("dashboard_stats_downloaded", false);
					sendBroadcast(broadcastIntent);
				}
			}

			// The extra key is spelled "avatart_downloaded" and listeners must match it.
			if (action=="download_avatar"){
				try {
					restClient.downloadAvatar();
					if (restClient.getAvatar()!=null)
						avatarBase64=restClient.getAvatar();
					saveAllOnDB();
					broadcastIntent.putExtra("avatart_downloaded", true);
					sendBroadcast(broadcastIntent);
				} catch (Exception e) {
					Log.e(TAG,"Error during avatar download");
					e.printStackTrace();
					broadcastIntent.putExtra("avatart_downloaded", false);
					sendBroadcast(broadcastIntent);
				}
			}

			if (action=="download_dreamlist"){
				try {
					restClient.downloadDreamsList();
					if (restClient.getDreamList()!=null)
						dreamList=restClient.getDreamList();
					saveAllOnDB();
					broadcastIntent.putExtra("dreamlist_downloaded", true);
					sendBroadcast(broadcastIntent);
				} catch (Exception e) {
					Log.e(TAG,"Error during dreams list download");
					e.printStackTrace();
					broadcastIntent.putExtra("dreamlist_downloaded", false);
					sendBroadcast(broadcastIntent);
				}
			}
			
			if (action=="facebook_friends"){
				try {
					// The HTTP status goes into the broadcast. Only 200 replaces the friends list,
					// but the state is saved in both cases; an exception reports status 0.
					int responseStatusCode=restClient.downloadFacebookFriends();
					broadcastIntent.putExtra("facebook_friends_downloaded_response", responseStatusCode);
					if (responseStatusCode==200){
						if (restClient.getFacebookFriends()!=null)
							facebookFriends=restClient.getFacebookFriends();
						broadcastIntent.putExtra("facebook_friends_downloaded", true);
					}
					else {
						broadcastIntent.putExtra("facebook_friends_downloaded", false);
					}
					saveAllOnDB();
					sendBroadcast(broadcastIntent);
				} catch (Exception e) {
					Log.e(TAG,"Error during facebook_friends");
					e.printStackTrace();
					broadcastIntent.putExtra("facebook_friends_downloaded_response", 0);
					broadcastIntent.putExtra("facebook_friends_downloaded", false);
					sendBroadcast(broadcastIntent);
				}
			}

			if (action=="download_similar_dreamlist"){
				// The ID is added before the try, so it is present on success, failure and
				// exception alike.
				broadcastIntent.putExtra("similar_dreamlist_downloaded_id_dream", (String) params[1]);
				try {
					if(restClient.downloadSimilarDreamsList((String) params[1]) == 200){
						if (restClient.getSimilarDreamList()!=null)
							similarDreamList=restClient.getSimilarDreamList();
						broadcastIntent.putExtra("similar_dreamlist_downloaded", true);
						
					}else{
						broadcastIntent.putExtra("similar_dreamlist_downloaded", false);
					}
					// This save does not include similarDreamList, which stays in memory only.
					saveAllOnDB();
					sendBroadcast(broadcastIntent);
					
				} catch (Exception e) {
					Log.e(TAG,"Error during delete dream");
					e.printStackTrace();
					broadcastIntent.putExtra("similar_dreamlist_downloaded", false);
					sendBroadcast(broadcastIntent);
				}
			}
			
			// From this branch on the tests form one if/else-if chain. Because action names are
			// distinct, at most one branch of the whole method runs.
			if (action=="download_taglist"){
				try {
					restClient.downloadTagsList();
					if (restClient.getTagList()!=null)
						tagList=restClient.getTagList();
					saveAllOnDB();
					broadcastIntent.putExtra("taglist_downloaded", true);
					sendBroadcast(broadcastIntent);
				} catch (Exception e) {
					Log.e(TAG,"Error during tags list download");
					e.printStackTrace();
					broadcastIntent.putExtra("taglist_downloaded", false);
					sendBroadcast(broadcastIntent);
				}
			}

			else if (action=="download_new_authtoken"){
				try {
					// params[1] and params[2] are the username and password from
					// downloadAuthToken.
					RestResult oauthResult = restClient.downloadNewAuthToken((String) params[1], (String) params[2]);
					// Only the first error is reported, and the server text "invalid_grant" is
					// replaced with a readable message.
					if ( oauthResult.haveError() ){
						Errors[] errors=oauthResult.getErrors();
						if (errors[0].getMessage().equals("invalid_grant")){
							//rinomino il messaggio errore con un errore piu user friendly:
							errors[0].setMessage("Invalid credentials inserted");
						}
						broadcastIntent.putExtra("new_authtoken_downloaded", false);
						broadcastIntent.putExtra("new_authtoken_downloaded_error_message", errors[0].getMessage());
					}
					else{
						// The login type and event are set only when a token came back, yet the
						// success broadcast and the save happen either way.
						if (restClient.getAuthToken()!=null) {
							authToken=restClient.getAuthToken();
							setLoginType("native");
							sendEvent("SignIn");
						}	
						broadcastIntent.putExtra("new_authtoken_downloaded", true);
						saveAllOnDB();
					}
					sendBroadcast(broadcastIntent);
				} catch (Exception e) {
					Log.e(TAG,"Error during token download");
					e.printStackTrace();
					broadcastIntent.putExtra("new_authtoken_downloaded", false);
					broadcastIntent.putExtra("new_authtoken_downloaded_error_message", e.getMessage());
					sendBroadcast(broadcastIntent);
				}
			}

			else if (action=="download_new_social_authtoken"){
				try {
					// params[1] is the social token; params[2] is the secret, which is null for
					// facebook.
					RestResult oauthResult = restClient.downloadSocialAuthToken((String) params[1], (String) params[2]);
					if ( oauthResult.haveError() ){
						Errors[] errors=oauthResult.getErrors();
						if (errors[0].getMessage().equals("invalid_grant")){
							//rinomino il messaggio errore con un errore piu user friendly:
							errors[0].setMessage("Invalid credentials inserted");
						}
						broadcastIntent.putExtra("new_authtoken_downloaded", false);
						broadcastIntent.putExtra("new_authtoken_downloaded_error_message", errors[0].getMessage());
					}
					else{
						if (restClient.getAuthToken()!=null) {
							authToken=restClient.getAuthToken();
							// For example, downloadSocialAuthToken(t, null) gives login type
							// "facebook", while a non-null secret gives "twitter".
							if (((String) params[2])==null){
								setLoginType("facebook");
								sendEvent("FacebookSignIn");
							}
							else{
								setLoginType("twitter");
								sendEvent("TwitterSignIn");
							}
								
						}
						broadcastIntent.putExtra("new_authtoken_downloaded", true);
						saveAllOnDB();
					}
					sendBroadcast(broadcastIntent);
				} catch (Exception e) {
					Log.e(TAG,"Error during token download");
					e.printStackTrace();
					broadcastIntent.putExtra("new_authtoken_downloaded", false);
					broadcastIntent.putExtra("new_authtoken_downloaded_error_message", e.getMessage());
					sendBroadcast(broadcastIntent);
				}	
			}

			else if (action=="download_userinfo"){
				try {
					restClient.downloadUserInfo();
					if (restClient.getUserInfo()!=null)
						userInfo=restClient.getUserInfo();
					saveAllOnDB();
					broadcastIntent.putExtra("userinfo_downloaded", true);
					sendBroadcast(broadcastIntent);
				} catch (Exception e) {
					Log.e(TAG,"Error during user info download");
					e.printStackTrace();
					broadcastIntent.putExtra("userinfo_downloaded", false);
					sendBroadcast(broadcastIntent);
				}
			}

			else if (action=="delete_dream"){
				try {
					// On 200 the dream list and dashboard are downloaded again before the
					// broadcast. The broadcast is sent before saveAllOnDB, so the fields are
					// already up to date in memory while the database write follows.
					int responseStatusCode=restClient.deleteDream((String) params[1]);
					if (responseStatusCode==200){
						sendEvent("DreamDelete");
						restClient.downloadDreamsList();
						if (restClient.getDreamList()!=null)
							dreamList=restClient.getDreamList();
						restClient.downloadDashboard();
						if (restClient.getDashboard()!=null)
							dashboard=restClient.getDashboard();
						broadcastIntent.putExtra("dream_deleted", true);
					}
					else{
						broadcastIntent.putExtra("dream_deleted", false);
					}
					sendBroadcast(broadcastIntent);
					saveAllOnDB();
				} catch (Exception e) {
					Log.e(TAG,"Error during delete dream");
					e.printStackTrace();
					broadcastIntent.putExtra("dream_deleted", false);
					sendBroadcast(broadcastIntent);
				}
			}

			else if (action=="update_server_userinfo"){
				try {
					// Sends the in-memory userInfo and keeps it as it is; no fresh copy is
					// downloaded after success.
					restClient.setUserInfo(userInfo);
					RestResult oauthResult=restClient.updateServerUserInfo();
					if (oauthResult.haveError()){
						Errors[] errors=oauthResult.getErrors();
						broadcastIntent.putExtra("userinfo_server_updated", false);
						broadcastIntent.putExtra("userinfo_server_updated_error_message", errors[0].getMessage());
					}
					else{
						saveAllOnDB();
						broadcastIntent.putExtra("userinfo_server_updated", true);
					}
					sendBroadcast(broadcastIntent);
				} catch (Exception e) {
					Log.e(TAG,"Error during user info server update");
					broadcastIntent.putExtra("userinfo_server_updated", false);
					broadcastIntent.putExtra("userinfo_server_updated_error_message", e.getMessage());
					sendBroadcast(broadcastIntent);
				}
			}

			else if (action=="post_social_id"){
				try {
					// A fresh UserInfo carries only the one social ID being posted.
					UserInfo tmpUserInfo=new UserInfo();
					if ( ((String) params[2]).equals("facebook") ){
						tmpUserInfo.setFacebookID(((String) params[1]));
					}
					else {
						tmpUserInfo.setTwitterID(((String) params[1]));
					}
					RestResult oauthResult=restClient.postSocialID(tmpUserInfo);
					if (oauthResult.haveError()){
						Errors[] errors=oauthResult.getErrors();
						// "social_type" is added only on the error path, so a listener can tell
						// which association failed.
						broadcastIntent.putExtra("userinfo_server_updated", false);
						broadcastIntent.putExtra("userinfo_server_updated_error_message", errors[0].getMessage());
						broadcastIntent.putExtra("social_type", ((String) params[2]));
					}
					else{
						if ( ((String) params[2]).equals("facebook") ){
							userInfo.setFacebookID((String) params[1]);
							// An empty ID clears the stored association without sending an
							// analytics event.
							if (!((String) params[1]).equals(""))
								sendEvent("FacebookAssociation");
						}
						else {
							userInfo.setTwitterID((String) params[1]);
							if (!((String) params[1]).equals(""))
								sendEvent("TwitterAssociation");
						}
						saveAllOnDB();
						broadcastIntent.putExtra("userinfo_server_updated", true);
					}
					sendBroadcast(broadcastIntent);
				} catch (Exception e) {
					Log.e(TAG,"Error during user info server update");
					broadcastIntent.putExtra("userinfo_server_updated", false);
					broadcastIntent.putExtra("userinfo_server_updated_error_message", e.getMessage());
					sendBroadcast(broadcastIntent);
				}
			}

			else if (action=="recover_user_data"){
				try {
					String email = (String)params[1];
					// Any status code counts as a completed request; the listener reads
					// "recover_user_data_status_code" to tell results apart.
					int responseStatus = restClient.recoverUserPassword(email);
					broadcastIntent.putExtra("recover_user_data", true);
					broadcastIntent.putExtra("recover_user_data_status_code", responseStatus);
					sendBroadcast(broadcastIntent);
				}
				catch (Exception e) {
					Log.e(TAG,"Error recovering data");
					e.printStackTrace();
					broadcastIntent.putExtra("recover_user_data", false);
					broadcastIntent.putExtra("recover_user_data_status_code", 0);
					sendBroadcast(broadcastIntent);
				}
			}
			
			else if (action=="add_new_dream"){
				// Added before the try, so every outcome carries it; see the javadoc on
				// addNewDream(Dreams, boolean).
				broadcastIntent.putExtra("new_dream_added_from_queue", (Boolean) params[2]);
				try {
					Dreams dream = (Dreams)params[1];
					Log.d(TAG,"Try to add: "+dream.getTitle()+" for "+userInfo.getID());
					// The client is given the current user before posting, so the dream is added
					// for that user.
					restClient.setUserInfo(userInfo);
					RestResult result = restClient.addNewDream(dream);
					if (result.haveError()){
						Errors[] errors=result.getErrors();
						broadcastIntent.putExtra("new_dream_added", false);
						broadcastIntent.putExtra("new_dream_added_error_message", errors[0].getMessage());	
					}
					else{
						// On success the dream list and dashboard are downloaded again so they
						// include the new dream, then everything is saved.
						sendEvent("NewDreamAdded");
						restClient.downloadDreamsList();
						if (restClient.getDreamList()!=null)
							dreamList=restClient.getDreamList();
						restClient.downloadDashboard();
						if (restClient.getDashboard()!=null)
							dashboard=restClient.getDashboard();
						broadcastIntent.putExtra("new_dream_added", true);
						saveAllOnDB();
					}
					sendBroadcast(broadcastIntent);
				}
				catch (Exception e) {
					Log.e(TAG,"Error adding the new dream");
					e.printStackTrace();
					broadcastIntent.putExtra("new_dream_added", false);
					// The exception message is prefixed with "GENERIC ERROR:" and a line break so
					// it differs from server error messages.
					broadcastIntent.putExtra("new_dream_added_error_message", "GENERIC ERROR:\n"+e.getMessage());
					sendBroadcast(broadcastIntent);
				}
			}
			
			else if(action == "add_new_user"){
				try{
					// The new user is neither stored nor signed in; only the outcome and the first
					// error message are broadcast.
					UserInfo user = (UserInfo)params[1];
					Log.d(TAG, "Try to add a new user: "+user.getUsername() );
					RestResult result = restClient.addNewUser(user);
					if(result.haveError()){
						Errors[] errors = result.getErrors();
						broadcastIntent.putExtra("new_user_added", false);
						broadcastIntent.putExtra("new_user_added_error_message", errors[0].getMessage());
					}else{
						broadcastIntent.putExtra("new_user_added", true);
						sendEvent("SignupComplete");
					}
					sendBroadcast(broadcastIntent);
				}
				catch(Exception e){
					Log.e(TAG, "Error adding the new user: "+e.getMessage());
					e.printStackTrace();
					broadcastIntent.putExtra("new_user_added", false);
					broadcastIntent.putExtra("new_user_added_error_message", e.getMessage());
					sendBroadcast(broadcastIntent);
				}
			}

			// Always null; results go out through the broadcasts above.
			return null;
		}



	}

	/**
	 * The label is the event name and the value is null. gaTracker comes from onCreate.
	 */
	protected void sendEvent(String name) {
		gaTracker.sendEvent(GA_CATEGORY, GA_ACTION, name, null);

	}

}

package com.lanvilia.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.lanvilia.gson.Dreams;
import com.lanvilia.gson.FacebookFriends;
import com.lanvilia.libs.Alarm;
import com.lanvilia.libs.DreamTime;
import com.lanvilia.libs.Util;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;

/**
 * Class DBmanager
 */
public class DBmanager {
	
	private static final String TAG = "Dream."+DBmanager.class.getSimpleName();
	
	// The Android's default system path of your application database.
	private static String DB_PATH;
	private static String DB_NAME = "database.db";
	private static String DB_FULLPATH;
	
	public static String DATABASE_TAG = "tag";
	public static String DATABASE_USERINFO = "userinfo";
	public static String DATABASE_TOKEN = "token";
	public static String DATABASE_DASHBOARD = "dashboard";
	public static String DATABASE_DASHBOARD_STATS = "dashboardstats";
	public static String DATABASE_AVATAR = "avataruser";
	public static String DATABASE_LOGIN_TYPE = "login_type";
	public static String DAILY_REMINDER = "dailyreminder";
	public static String APP_PASSWORD = "apppassword";
	public static String APP_ASKFORPASSWORD = "askforpassword";
	
	private static String TABLE_NAME_VALUES = "cached_value";
	
	private static String TABLE_NAME_ALARMS = "alarms";
	private static String TABLE_NAME_FACEBOOKFRIENDS = "facebookfriends";
	private static String TABLE_NAME_DREAMS = "dreams";

	/**
	 * The name column has no unique constraint, so uniqueness of names depends on setDBValue
	 * choosing update over insert.
	 */
	private static String CREATE_TABLE_VALUES = "CREATE TABLE "+TABLE_NAME_VALUES+" (id INTEGER PRIMARY KEY, name TEXT, val TEXT, creation DATETIME);";	
	private static String CREATE_TABLE_ALARMS = "CREATE TABLE "+TABLE_NAME_ALARMS+" (id INTEGER PRIMARY KEY AUTOINCREMENT, time TEXT, unixtime TEXT, sound TEXT, sound_path TEXT, enabled INTEGER, snooze INTEGER );";
	private static String CREATE_TABLE_FACEBOOKFRIENDS = "CREATE TABLE "+TABLE_NAME_FACEBOOKFRIENDS+" ( id INTEGER PRIMARY KEY AUTOINCREMENT, facebook_id TEXT, name TEXT, picture TEXT, type TEXT );";
	private static String CREATE_TABLE_DREAMS = "CREATE TABLE "+TABLE_NAME_DREAMS+" ( id INTEGER PRIMARY KEY AUTOINCREMENT, dream_id TEXT, dream_date DATETIME, json_data TEXT );";

	/**
	 * MAIN CORE DATABASE OPERATIONS (OPEN, CLOSE, CREATE, UPGRADE)
	 */
	

	/**
	 * SQLiteOpenHelper extended class for helping with the database creation and upgrade
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper{
		
		/**
		 * Raising this number runs onUpgrade, which drops every table, so all cached values,
		 * alarms, friends and dreams are lost.
		 */
		private static final int DATABASE_VERSION = 7;
		
		public DatabaseHelper(Context context){
			
			super(context, DB_NAME, null, DATABASE_VERSION);
			
			// DB_PATH and DB_FULLPATH are static and only set here, so createDatabase() and
			// checkDatabase() need a DBmanager to have been constructed first.
			DB_PATH = context.getDatabasePath(DB_NAME).getParent() + "/";
			DB_FULLPATH = DB_PATH + DB_NAME;
		}
		
		@Override
		public synchronized void close(){
			try{ super.close(); }
			catch(SQLException e){ Log.e(TAG,"Unable close the database: "+e.toString() ); }
		}
		
		@Override
		public void onCreate(SQLiteDatabase db) {
			
			// The tables are created in this order; an exception skips every statement after the
			// failing one.
			try{
				db.execSQL(CREATE_TABLE_VALUES);
				db.execSQL(CREATE_TABLE_ALARMS);
				db.execSQL(CREATE_TABLE_FACEBOOKFRIENDS);
				db.execSQL(CREATE_TABLE_DREAMS);
			}catch(SQLException e){ Log.e(TAG,"Error during database creation! "+e.toString() ); }
			
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.w(TAG,"----------------------");
			Log.w(TAG,"Upgrade DB: "+oldVersion+" to "+newVersion);
			Log.w(TAG,"----------------------");
			// Upgrades never migrate data; each table is dropped and then rebuilt by onCreate
			// below.
			db.execSQL("DROP TABLE IF EXISTS "+TABLE_NAME_VALUES);
			db.execSQL("DROP TABLE IF EXISTS "+TABLE_NAME_ALARMS);
			db.execSQL("DROP TABLE IF EXISTS "+TABLE_NAME_FACEBOOKFRIENDS);
			db.execSQL("DROP TABLE IF EXISTS "+TABLE_NAME_DREAMS);
			onCreate(db);
		}
		
		
	}
	
	private final Context context;
	private DatabaseHelper DBHelper;
	private SQLiteDatabase db;
	
	/**
	 * Constructor takes and keeps a reference of the passed context in order to
	 * access to the application assets and resources.
	 */
	public DBmanager(Context ctx){
		this.context = ctx;
		DBHelper = new DatabaseHelper(context);
	}
	
	/**
	 * Copies the bundled database from the assets when none exists yet.
	 * @return true if the database exists or was copied, false on error
	 */
	public boolean createDatabase() throws IOException{
		
		boolean dbExist = false;
		try {
			
			dbExist = checkDatabase();
			if(dbExist){
				// do nothing - database already exist
			}else{
				// copy the database bundled in the assets to the default system path
				File file = new File(DB_FULLPATH);
				// A file that exists but cannot be opened is left in place; nothing is copied and
				// the method still returns true.
				if(!file.exists()){
					InputStream myInput = context.getAssets().open(DB_NAME);
					// Open the target db file as the output stream
					OutputStream myOutput = new FileOutputStream(DB_FULLPATH);
					copyDatabase(myInput, myOutput);
				}
				
			}
			return true;
			
		} catch(FileNotFoundException ex) {
			Log.e(TAG, "Unable to create the database (1). "+ex.toString());	
		} catch(IOException ex) {
			Log.e(TAG, "Unable to create the database (2). "+ex.toString());
		}
		
		return false;
		
	}
	
	/**
	 * Copies all bytes from the input to the output and closes both streams.
	 * @param myInput
	 * @param myOutput
	 * @throws IOException
	 */
	public void copyDatabase(InputStream myInput, OutputStream myOutput) throws IOException{
		
		// transfer bytes from the inputfile to the outputfile
		byte[] buffer = new byte[1024];
		int length;
		// The loop ends when read() returns -1 at end of stream.
		while((length = myInput.read(buffer))>0){ myOutput.write(buffer, 0, length); }		

		// Close the streams
		myInput.close();
		myOutput.close();
	
	}
	
	/**
	 * Check if the database already exist to avoid re-copying the file each
	 * time you open the application.
	 * @return true if it exists, false if it doesn't
	 */
	private boolean checkDatabase(){
		
		SQLiteDatabase checkDB = null;

		try{
			
			checkDB = SQLiteDatabase.openDatabase(DB_FULLPATH, null, SQLiteDatabase.OPEN_READWRITE);
		
		} catch(SQLiteException e){
			
			// database does't exist yet.
			Log.w(TAG,"The database do not exists yet (1)");
		
		} catch (Exception e){
			Log.w(TAG,"The database do not exists yet (2)");
		}
		
		
		if (checkDB != null){ checkDB.close(); }
		// Only whether the file opens read-write is tested; the handle is closed again at once.
		return checkDB != null ? true : false;
	}


	/**
	 * Opens the database using a more compact method
	 * 
	 * @return this
	 * @throws SQLException
	 */
	public DBmanager openDatabase() throws SQLException {
		// The exception is logged and not rethrown, so db can still be null after this returns.
		try { this.open(); }
		catch (SQLException e) { Log.e(TAG, "Unable to open the database. "+e.toString()); }		
		return this;
	}

	/**
	 * Opens the database
	 * 
	 * @return this
	 */
	public DBmanager open() throws SQLException{ 
		// The first call to getWritableDatabase runs onCreate or onUpgrade as the stored version
		// requires.
		try{ this.db = DBHelper.getWritableDatabase(); }
		catch(SQLException e){ Log.e(TAG,"Unable to open the database. "+e.toString() ); }
		return this;
	}

	/**
	 * Closes the database
	 */
	public void close() throws SQLException{
		try{ DBHelper.close(); }
		catch(SQLException e){ Log.e(TAG,"Unable to close the database. "+e.toString() ); }
	}
	
	/**
	 * CACHED VALUES TABLE
	 */

	/**
	 * Get the value of a target value
	 *
	 * @param targetName
	 * @return the stored value, or null if none
	 */
	public String getDBValue(String targetName){

		String value = null;
	
		// Only the first matching row is read; with duplicate names, which value comes back is not
		// defined by the query.
		Cursor cursor = db.query(TABLE_NAME_VALUES, new String[] {"val"}, "name=?", new String[] {String.valueOf(targetName)}, null, null, null);
		
		try {
			
			if(cursor.moveToFirst())
				value = cursor.getString(0);
			
			cursor.close();
			
		} catch (Exception e) {
			e.printStackTrace();
			
			Log.e(TAG, "getDBValue problem: " + e.getMessage());			
			cursor.close();
		}
		
		return value;
	}

	/**
	 * Inserts the value, or updates it if a value with that name already exists.
	 * @param targetName
	 * @param targetNewValue
	 * @return the inserted row ID or the number of updated rows
	 */
	public long setDBValue(String targetName, String targetNewValue){
		
		String currentValue = null;
		
		ContentValues values = new ContentValues();
		values.put("name", targetName);
		values.put("val", targetNewValue);
		currentValue = getDBValue(targetName);
		
		// The insert-or-update choice rests on getDBValue returning non-null; the update then
		// rewrites every row carrying that name.
		if(currentValue==null)
			return db.insert(TABLE_NAME_VALUES, null, values);
		else
			return db.update(TABLE_NAME_VALUES, values, "name=?", new String[] {String.valueOf(targetName)});
	}	
	
	
	/**
	 * FACEBOOK FRIENDS INFORMATIONS
	 * 		TABLE_NAME_FACEBOOKFRIENDS
	 */
	
	/**
	 * Saving a facebook friend on DB
	 * @param friend
	 * @return inserted ID
	 */
	public int saveFacebookFriend(FacebookFriends friend){
		
		// if the database is NOT open, open it
        if (!db.isOpen())
           openDatabase();

		// update ore save the friend
		Cursor c = db.query(TABLE_NAME_FACEBOOKFRIENDS, new String[]{"id"} , "facebook_id=?", new String[] {friend.getID()}, null, null, null);
		ContentValues values = new ContentValues();
		
		// if data are not empty, add load its data to save into the database 
		if(friend.getID()!=null)
			values.put("facebook_id", friend.getID());
		if(friend.getName()!=null)
			values.put("name", friend.getName());
		if(friend.getPicture()!=null)
			values.put("picture", friend.getPicture());
		if(friend.getType()!=null)
			values.put("type", friend.getType());
		
		
		int returnID = 0;
		// The return value means two things: rows updated on the update path, or the new row ID
		// (-1 on failure) on the insert path.
		if(c.getCount()>0){

			// update it
			returnID = db.update(TABLE_NAME_FACEBOOKFRIENDS, values, "facebook_id=?", new String[] {friend.getID()});
		}else{

			// save it
			returnID = (int)db.insert(TABLE_NAME_FACEBOOKFRIENDS, null, values);
		}

		c.close();
		return returnID;
		
	}
	
	/**
	 * Save all friends on the list table
	 * @param list
	 * @param removeBeforeInsert
	 */
	public void saveFriendsList(FacebookFriends list[], boolean removeBeforeInsert){
		
		if(removeBeforeInsert)
			truncateFacebookFriendsTable();
		
		for(int a=0; a<list.length; a++)
			saveFacebookFriend(list[a]);
		
	}
	
	public void saveFriendsList(FacebookFriends list[]){
		
		// remove before insert
		saveFriendsList(list, true);
		
	}
	
	/**
	 * Truncate the DB Table
	 */
	public void truncateFacebookFriendsTable(){
		
		if (!db.isOpen())
	           openDatabase();
		
		// Truncation drops and recreates the table, so AUTOINCREMENT IDs start again from 1.
		db.execSQL("DROP TABLE IF EXISTS "+TABLE_NAME_FACEBOOKFRIENDS);
		db.execSQL(CREATE_TABLE_FACEBOOKFRIENDS);
		
	}
	
	/**
	 * Get return a list of the facebook friends
	 * @return FacebookFriends[]
	 */
	public FacebookFriends[] getListFacebookFiends(){
		
		FacebookFriends retmat[] = null;
		Cursor cursor = db.rawQuery("SELECT id,facebook_id,name,picture,type FROM "+TABLE_NAME_FACEBOOKFRIENDS+" ORDER BY id ASC;",null);
		// The array is sized from the row count, so an empty table gives a zero-length array, not
		// null.
		retmat = new FacebookFriends[cursor.getCount()];
		
		int a=0;
		if(cursor.moveToFirst()){
			do{
				// Each constructor call gets the cursor positioned on one row, with columns in the
				// order of the SELECT above.
				retmat[a] = new FacebookFriends(cursor);
				a++;
			}while(cursor.moveToNext());
		}
		
		try{ cursor.close(); }catch(Exception e){}
		
		return retmat;
		
	}	
	
	
	/**
	 * Dreams storage
	 */
	
	/**
	 * Save a dream on database
	 * @param dream
	 * @return the inserted row ID or the number of updated rows
	 */
	public int saveDream(Dreams dream){
		
		Cursor c = db.query(TABLE_NAME_DREAMS, new String[]{"id"} , "dream_id=?" , new String[] {String.valueOf(dream.getID())}, null, null, null);
		ContentValues values = new ContentValues();
		
		if(dream.getID()!=null)
			values.put("dream_id", dream.getID());	// dream ID
		
		if(dream.getDreamDate()!=null)
			values.put("dream_date", DreamTime.getDatetimeFromISOTime(dream.getDreamDate()));	// dream full datetime
			
		// The full object is kept as JSON; this column is the only one getListDreams reads back.
		values.put("json_data", new Gson().toJson(dream));	// full json data
			
		int returnID = 0;
		if(c.getCount()>0){
			
			// update it
			returnID = db.update(TABLE_NAME_DREAMS, values, "dream_id=?", new String[] {String.valueOf(dream.getID())});
		}else{
			
			// save it
			returnID = (int)db.insert(TABLE_NAME_DREAMS, null, values);
			
		}
		
		try{ c.close(); }catch(Exception e){}
		return returnID;
		
	}
	
	/**
	 * Save a Dream list 
	 * @param list
	 * @param removeBeforeInsert
	 * @return always -1
	 */
	public int saveDreamsList(Dreams list[], boolean removeBeforeInsert){
		
		if(removeBeforeInsert)
			truncateDreamsTable();
		
		for(Dreams dream : list){
			
			saveDream(dream);
			
		}
		
		// The individual save results are discarded.
		return -1;
		
	}
	
	/**
	 * save a dream list (with deleting the database before inserting the list)
	 * @param list
	 */
	public void saveDreamsList(Dreams list[]){
		
		saveDreamsList(list, true);
		
	}
	
	/**
	 * Truncate the dreams table
	 */
	public void truncateDreamsTable(){
		
		if(!db.isOpen())
			openDatabase();
		
		db.execSQL("DROP TABLE IF EXISTS "+TABLE_NAME_DREAMS);
		db.execSQL(CREATE_TABLE_DREAMS);		
	}

	/**
	 * Returns all stored dreams, ordered by row ID.
	 * @return Dreams[]
	 */
	public Dreams[] getListDreams(){
		
		Dreams retmat[] = null; // obj to return
		
		Cursor cursor = db.rawQuery("SELECT id,dream_id,dream_date,json_data FROM "+TABLE_NAME_DREAMS+" ORDER BY id ASC;",null);
		retmat = new Dreams[cursor.getCount()];
		
		int a=0;
		if(cursor.moveToFirst()){
			do{
				// load data from database
				retmat[a] = new Gson().fromJson(cursor.getString(3), Dreams.class);
				a++;
				
			}while(cursor.moveToNext());
		}
		
		try{ cursor.close(); }catch(Exception e){}
		return retmat;
		
	}
	
	/**
	 * Check how many dream are in a specified day
	 * @param shownCal
	 * @return the number of dreams on that day
	 */
	public int getDayDreamCount(Calendar shownCal){
		// Calendar.MONTH counts from 0, so March gives 2 + 1 = 3. The string is compared with
		// DATE(), which yields YYYY-MM-DD.
		String date = shownCal.get(Calendar.YEAR) + "-" +  Util.pad(shownCal.get(Calendar.MONTH) + 1) + "-" + Util.pad(shownCal.get(Calendar.DAY_OF_MONTH));
		
		Cursor cursor = db.rawQuery(" SELECT id FROM "+TABLE_NAME_DREAMS+
				" WHERE DATE(dream_date)='"+date+"' ;",null);
		
		int count = cursor.getCount();	// the cursor count <- the dream number
		cursor.close();
		return count;
		
	}
	
	
	/**
	 * TABLE ALARM FUNCTIONS
	 *		TABLE_NAME_ALARMS
	 */
	
	/**
	 * Return 1 alarm from ID
	 * @param IDAlarm
	 * @return the alarm, or an empty Alarm if not found
	 */
	public Alarm getAlarmFromID(int IDAlarm){
		
		Alarm al = null;
		// snooze comes before enabled here, unlike the table order; Alarm(cursor) receives this
		// column order.
		Cursor cursor = db.rawQuery("SELECT id,time,unixtime,sound,snooze,enabled,sound_path FROM "+TABLE_NAME_ALARMS+" WHERE id='"+IDAlarm+"';",null);
		// If no row matches, an empty Alarm is returned instead of null.
		al = new Alarm();
		
		if(cursor.moveToFirst()){
			do{
				al = new Alarm(cursor);
			}while(cursor.moveToNext());
		}
		
		try{ cursor.close(); }catch(Exception e){ }
		
		return al;
		
	}

	/**
	 * Return query result of all alarms
	 * @return Alarm[]
	 */
	public Alarm[] getAlarmsList(){
		
		Alarm retmat[] = null;
		Cursor cursor = db.rawQuery("SELECT id,time,unixtime,sound,snooze,enabled,sound_path FROM "+TABLE_NAME_ALARMS+" ORDER BY id ASC;",null);
		retmat = new Alarm[cursor.getCount()];
		
		int a=0;
		if(cursor.moveToFirst()){
			do{ retmat[a] = new Alarm(cursor); a++; }while(cursor.moveToNext());
		}
		
		try{ cursor.close(); }catch(Exception e){ }
		return retmat;
		
	}
	
	/**
	 * Inserting the alarm on the DB
	 * @param al
	 * @return the inserted row ID
	 */
	public int insertAlarm(Alarm al){
		
		ContentValues values = new ContentValues();
		// An explicit ID is inserted as given; without one, AUTOINCREMENT assigns the next ID.
		if(al.getId()!=null)
			values.put("id", al.getId());  // idalarm
		if(al.getTime()!=null)
			values.put("time", al.getTime());
		if(al.getSound()!=null)
			values.put("sound", al.getSound());
		if(al.getTimestamp()!=null)
			values.put("unixtime", al.getTimestamp());
		if(al.getSnooze()!=null)
			values.put("snooze", al.getSnooze());
		if(al.getSoundPath()!=null)
			values.put("sound_path", al.getSoundPath());
		if(al.getEnabled()!=null)
			values.put("enabled", al.getEnabled());
			
		// insert returns -1 on failure; the long row ID is cast to int.
		return (int)db.insert(TABLE_NAME_ALARMS, null, values);
		
	}
	
	/**
	 * Update the alarm on DB using its IDAlarm
	 * @param al
	 * @return the number of updated rows, or -1 if the alarm has no ID
	 */
	public int updateAlarm(Alarm al){
		
		String where;
		ContentValues values = new ContentValues();
		// The -1 return keeps an alarm without an ID apart from a valid update that matched 0
		// rows.
		if(al.getId() == null)
			return -1;
		else
			where = "id="+al.getId();
		
		// if is set add a time value to the ContentValues
		if(al.getTime() != null)
			values.put("time", al.getTime());
			
		if(al.getSound() != null)
			values.put("sound", al.getSound());
		
		if(al.getTimestamp() != null)
			values.put("unixtime", al.getTimestamp());
		
		if(al.getSnooze() != null)
			values.put("snooze", al.getSnooze());
		
		if(al.getSoundPath() != null)
			values.put("sound_path", al.getSoundPath());
		
		if(al.getEnabled() != null)
			values.put("enabled",  al.getEnabled());
		
		return db.update(TABLE_NAME_ALARMS, values, where, null);
		
	}
	
	/**
	 * Delete an alarm using its Alarm ID
	 * @param IDAlarm
	 * @return always true
	 */
	public boolean deleteAlarm(int IDAlarm){
		
		// The result is true whether or not a row matched the ID.
		db.execSQL("DELETE FROM "+TABLE_NAME_ALARMS+" WHERE id='"+IDAlarm+"';");
		return true;
		
	}
	
}

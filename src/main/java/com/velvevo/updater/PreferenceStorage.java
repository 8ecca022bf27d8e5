/*
 * Single store for updater state, kept in a private SharedPreferences file named after the package
 * plus PREFS_NAME. It holds the first-start flag, current and previous ids, the network flag,
 * download and notification ids, the check frequency and the last check time. getInstance shares
 * one instance; the static Context methods open the same file directly, so they read and write the
 * same keys as the instance methods. Every write uses commit, which writes synchronously.
 */
package com.velvevo.updater;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

public class PreferenceStorage {

	private static final String TAG = "PreferenceStorage";

    /** Suffix of the shared preferences file name, appended to the package name */
    public static final String PREFS_NAME =".LGAppUpdater_updates";
    private final static String PREFS_FIRST_START = "PREFS_FIRST_START";
	private final static String PREFS_VERSION = "PREFS_VERSION";
	private final static String PREFS_VERSION_PREV = "PREFS_VERSION_PREV";
	private final static String PREFS_NETWORK = "PREFS_NETWORK";
	private final static String PREFS_DOWNLOAD_ID = "PREFS_DOWNLOAD_ID";
	private final static String PREFS_LAST_NOTIF_ID = "PREFS_LAST_NOTIF_ID";
	private final static String PREFS_TIME_UPDATE = "prefs_last_time_update";
	private final static String PREFS_FREQUENCY = "prefs_frequeuncy";
	 private final SharedPreferences mPrefs;
	 private final Context mContext;
	 private static PreferenceStorage mStorage = null;
	 /**
	  * 24 hours in milliseconds: 24*60*60*1000 = 86,400,000.
	  */
	 private final static long UPDATE_FREQUENCY = 24*60*60*1000; //millis;
	 
	 
	 private PreferenceStorage(Context context){
		 Log.i(TAG, "PreferenceStorage context="+context);
		 // The application context is stored, so the long-lived singleton holds the application
		 // rather than the caller's component.
		 mContext = context.getApplicationContext();
		 String pkgName = context.getPackageName();
		 mPrefs = mContext.getSharedPreferences(pkgName + PREFS_NAME , Context.MODE_PRIVATE);
	 }
	
	public void clearAll(){
		 Log.w(TAG, "clearAll");
		 mPrefs.edit().clear().commit();
	}

	/**
	 * Returns true only on the first call after install or clearAll; it stores false at once, so
	 * later calls return false.
	 */
	public boolean isFirstStart() {
		boolean ret = mPrefs.getBoolean(PREFS_FIRST_START, true);
		if (ret) {
			mPrefs.edit().putBoolean(PREFS_FIRST_START, false).commit();
		}
		return ret;

	}

	/**
	 * Stored in milliseconds, so 3600 seconds becomes 3,600,000. The long cast keeps large values
	 * from overflowing int multiplication.
	 */
	public void saveUpdateFrequency(int frequencyInSec){
		long frequencyInMiliss = ((long)frequencyInSec) * 1000;
		mPrefs.edit().putLong(PREFS_FREQUENCY, frequencyInMiliss).commit();
	}

	public long getUpdateFrequency(){
		return mPrefs.getLong(PREFS_FREQUENCY, UPDATE_FREQUENCY);
	}

	/**
	 * Returns the built-in 24-hour default, not a value saved with saveUpdateFrequency.
	 */
	public static synchronized long getUpdateFrequency(Context context) {
		return UPDATE_FREQUENCY;
	}


	public int getIdFromPrefs() {
		return mPrefs.getInt(PREFS_VERSION, 0);
	}

	public int getPrevIdFromPrefs() {
		return mPrefs.getInt(PREFS_VERSION_PREV, 0);
	}

	/**
	 * The current id moves to the previous slot in the same edit. After saving 3 and then 4,
	 * getPrevIdFromPrefs gives 3 and getIdFromPrefs gives 4.
	 */
	public void saveIdToPrefs(int version) {
		int oldVersion = getIdFromPrefs();
		mPrefs.edit().putInt(PREFS_VERSION_PREV, oldVersion)
		.putInt(PREFS_VERSION, version).commit();

	}

	public void savePrefsNetworkReached(boolean network) {
		mPrefs.edit().putBoolean(PREFS_NETWORK, network).commit();

	}

	public boolean getPrefsNetworkReached() {
		return mPrefs.getBoolean(PREFS_NETWORK, true);
	}

	/**
	 * The first caller's context chooses the preferences file; contexts passed on later calls are
	 * not used.
	 */
	public static synchronized PreferenceStorage getInstance(Context context){
		Log.i(TAG, "getInstance context="+context);
		if(mStorage==null){
			mStorage= new PreferenceStorage(context);
		}
		return mStorage;
	}

	public void setIdDownload(long downloadId ){
		mPrefs.edit().putLong(PREFS_DOWNLOAD_ID, downloadId).commit();
	}

	public long getLastIdDownload(){
		return mPrefs.getLong(PREFS_DOWNLOAD_ID, -1);
	}



	public int getLastNotificationId(){
		return mPrefs.getInt(PREFS_LAST_NOTIF_ID, -1);
	}

	public void saveNotificationId(int id){
		mPrefs.edit().putInt(PREFS_LAST_NOTIF_ID, id).commit();
	}
	
	/**
	 * When no time is stored, returns a time just over UPDATE_FREQUENCY in the past, so a check is
	 * due at once, and records now as the last update time.
	 */
	public long getLastTimeUpdate() {
		long time = mPrefs.getLong(PREFS_TIME_UPDATE, -1);
		if (time < 0){
			time = System.currentTimeMillis() - UPDATE_FREQUENCY - 1;
			saveLastTimeUpdate(System.currentTimeMillis());
		}
		return time ;
	}

	/**
	 * Returns -1 when the context is null or no time has been stored.
	 */
	public static synchronized long getLastTimeUpdate(Context context) {
		long time = -1;
		if (context != null) {
			Context cont = context.getApplicationContext();
			String pkgName = cont.getPackageName();
			SharedPreferences sharedPrefs = cont.getSharedPreferences(pkgName + PREFS_NAME, Context.MODE_PRIVATE);
			time = sharedPrefs.getLong(PREFS_TIME_UPDATE, -1);
		}
		return time;
	}

	public static synchronized void saveLastTimeUpdate(Context context, long time) {
		if (context != null) {
			Context cont = context.getApplicationContext();
			String pkgName = cont.getPackageName();
			SharedPreferences sharedPrefs = cont.getSharedPreferences(pkgName + PREFS_NAME, Context.MODE_PRIVATE);
			Log.i(TAG, "saveLastTimeUpdate " + time);
			sharedPrefs.edit().putLong(PREFS_TIME_UPDATE, time).commit();
		}
	}

	public void saveLastTimeUpdate(long time) {
		Log.i(TAG, "saveLastTimeUpdate " + time);
		mPrefs.edit().putLong(PREFS_TIME_UPDATE, time).commit();
	}
}

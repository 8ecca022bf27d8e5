/*
 * Wraps one private SharedPreferences file behind a process-wide singleton. It stores update
 * settings, the last alarm time, a current and a previous version id, and flags for network, boot
 * autorun and agreement. It also keeps the selected news id and three id lists. Lists are kept as
 * dash-joined strings such as "3-7-12", built by convertIntArrayToString and read back by
 * convertStringToArray. Every write commits synchronously. getUpdateFrequency depends on the
 * stored last alarm time, so saving 0 there makes it report 0.
 */
package com.velvevo.news;

import android.app.AlarmManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Access to {@link android.content.SharedPreferences}.
 *
 */
public class PreferenceStorage  {
    private static final String PREFS_NAME = "com.velvevo.LGNewsUpdater";

    private static final String PREFS_VERSION_PREV = "PREFS_VERSION_PREV";
    private static final String PREFS_VERSION = "PREFS_VERSION";
    private static final String PREFS_NEWS_LIST = "PREFS_NEWS_LIST";
    private static final String PREFS_STAT_LIST = "PREFS_STAT_LIST";
    private static final String PREFS_TIME = "PREFS_TIME";
    private static final String PREFS_NETWORK = "PREFS_NETWORK";
    private static final String PREFS_FREQUENCY = "PREFS_FREQUENCY";
    private static final String PREFS_AUTORUN_BOOT = "PREFS_AUTORUN_BOOT";
    private static final String PREFS_READ_LIST = "PREFS_READ_LIST";
    private static final String PREFS_SELECTED_NEWS = "PREFS_SELECTED_NEWS";
    private static final String PREFS_AGREEMENT = "PREFS_AGREEMENT";

    /**
     * One day, 86,400,000 ms, used when no frequency has been saved.
     */
    private static final long UPDATE_FREQUENCY = AlarmManager.INTERVAL_DAY;

    private static final String TAG = "PreferenceStorage";

    /**
     * Created by the first getInstance call; contexts passed to later calls are ignored.
     */
    private static PreferenceStorage mInstance;

    private SharedPreferences mPrefs;

    private PreferenceStorage(Context context) {
        Log.i(TAG, "PreferenceStorage context=" + context);
        mPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public void saveUpdateFrequency(int frequency) {
        SharedPreferences.Editor editor = mPrefs.edit();
        // Input is in seconds and is stored as milliseconds. The long literal keeps large inputs
        // from overflowing int; e.g. 3,000,000 s becomes 3,000,000,000 ms.
        editor.putLong(PREFS_FREQUENCY, frequency * 1000l);
        editor.commit();
    }

    public long getUpdateFrequency() {
        // While the last alarm time is 0 this returns 0, so a connectivity check treats an update
        // as due at once.
        return getLastTimeAlarm() != 0 ? mPrefs.getLong(PREFS_FREQUENCY, UPDATE_FREQUENCY) : 0;
    }

    public int getIdFromPrefs() {
        return mPrefs.getInt(PREFS_VERSION, 0);
    }

    public int getPrevIdFromPrefs() {
        return mPrefs.getInt(PREFS_VERSION_PREV, 0);
    }

    public void saveIdToPrefs(int newId) {
        // The old current id becomes the previous one: with 5 stored, saving 7 leaves previous 5
        // and current 7.
        int prevId = getIdFromPrefs();
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putInt(PREFS_VERSION_PREV, prevId);
        editor.putInt(PREFS_VERSION, newId);
        editor.commit();
    }

    public void saveLastTimeAlarm(long time) {
        Log.i(TAG, "savePrefsTimeAlarm");
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putLong(PREFS_TIME, time);
        editor.commit();
    }

    public long getLastTimeAlarm() {
        return mPrefs.getLong(PREFS_TIME, 0);
    }

    public void savePrefsNetworkReached(boolean connected) {
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putBoolean(PREFS_NETWORK, connected);
        editor.commit();
    }

    public boolean getPrefsNetworkReached() {
        // Defaults to true when never saved.
        return mPrefs.getBoolean(PREFS_NETWORK, true);
    }

    // Autorun after boot default is true
    public boolean getAutorunOnBoot() {
        // set default value true from boot
        Log.w(TAG, "getAutorunOnBoot = " + mPrefs.getBoolean(PREFS_AUTORUN_BOOT, true));
        return mPrefs.getBoolean(PREFS_AUTORUN_BOOT, true);
    }

    public void setAutorunOnBoot(boolean autorun) {
        Log.w(TAG, "setAutorunOnBoot set autorun = " + autorun);
        mPrefs.edit().putBoolean(PREFS_AUTORUN_BOOT, autorun).commit();
    }

    public void setAccepted() {
        mPrefs.edit().putBoolean(PREFS_AGREEMENT, true).commit();
    }

    public boolean getAccept() {
        return mPrefs.getBoolean(PREFS_AGREEMENT, false);
    }

    public void setLastNewsIds(News[] newses) {
        if (newses == null || newses.length == 0) {
            // Null or empty input keeps the previously stored list.
            return;
        }
        
        int[] idsArray = new int[newses.length];
        for (int i = 0; i < idsArray.length; i++) {
            // Ids are narrowed to int, so only ids within int range round-trip.
            idsArray[i] = (int) newses[i].getId();
        }

        mPrefs.edit().putString(PREFS_NEWS_LIST, convertIntArrayToString(idsArray)).commit();

    }

    public String getLastNewsIds() {
        return mPrefs.getString(PREFS_NEWS_LIST, "");
    }

    /**
     * Joins with '-' and drops the trailing dash: {3, 7, 12} gives "3-7-12"; null or empty gives
     * an empty string.
     */
    public static String convertIntArrayToString(int[] array) {
        if (array == null || array.length == 0) {
            return "";
        }
        
        StringBuilder buffer = new StringBuilder();

        for (int i: array) {
            buffer.append(i).append('-');
        }

        buffer.deleteCharAt(buffer.length() - 1);

        return buffer.toString();
    }

    public void addReadId(int id) {
        String idsStr = mPrefs.getString(PREFS_READ_LIST, "");

        ArrayList<Integer> listIds = convertStringToArray(idsStr);

        // A duplicate id leaves the stored list unchanged.
        if (!listIds.contains(id)) {
            listIds.add(id);
            Collections.sort(listIds);

            int maxItems = 30;

            // After sorting, removing index 0 drops the smallest id, so the list keeps at most 30
            // ids. With ids 1 to 30 stored, adding 31 removes 1.
            if (listIds.size() > maxItems) {
                listIds.remove(0);
            }

            int[] idsArray = convertArrayListInt(listIds);

            String res = convertIntArrayToString(idsArray);

            mPrefs.edit().putString(PREFS_READ_LIST, res).commit();
        }
    }

    public static int[] convertArrayListInt(ArrayList<Integer> ids) {
        // A null list yields null, not an empty array.
        int[] retInts = null;
        if (ids != null) {
            retInts = new int[ids.size()];

            for (int i = 0; i < retInts.length; i++) {
                retInts[i] = ids.get(i).intValue();
            }
        }
        return retInts;
    }

    public ArrayList<Integer> getReadIdsInteger() {
        String idsStr = mPrefs.getString(PREFS_READ_LIST, "");
        return convertStringToArray(idsStr);
    }

    public String getReadIds() {
        return mPrefs.getString(PREFS_READ_LIST, "");
    }

    public void setStatIds(String ids) {
        mPrefs.edit().putString(PREFS_STAT_LIST, ids).commit();
    }

    public ArrayList<Integer> getStatIdsInteger() {
        String idsStr = mPrefs.getString(PREFS_STAT_LIST, "");
        return convertStringToArray(idsStr);
    }

    /**
     * Cuts at each '-' until the end. For "3-7-12" the search finds index 1 giving "3", then index
     * 3 giving "7", then none, so the end gives "12". An empty string yields an empty list; a
     * non-numeric piece throws NumberFormatException.
     */
    public static ArrayList<Integer> convertStringToArray(String idsStr) {
        ArrayList<Integer> retList = new ArrayList<Integer>();

        int start = 0;
        int index = 0;
        while (start < idsStr.length()) {
            index = idsStr.indexOf('-', index + 1);

            if (index < 0) {
                index = idsStr.length();
            }

            retList.add(Integer.parseInt(idsStr.substring(start, index)));

            start = index + 1;
        }

        return retList;
    }

    public ArrayList<Integer> getLastNewsIdsInteger () {
        String idsStr = mPrefs.getString(PREFS_NEWS_LIST, "");

        ArrayList<Integer> idsArray = null;

        // Unlike the read and stat lists, an empty stored value returns null rather than an empty
        // list.
        if (!TextUtils.isEmpty(idsStr)) {
            idsArray = convertStringToArray(idsStr);
        }

        return idsArray;
    }

    public void setSelectedNews(long id) {
        mPrefs.edit().putLong(PREFS_SELECTED_NEWS, id).commit();
    }

    public long getSelectedNews() {
        // Returns -1 when nothing has been saved.
        return mPrefs.getLong(PREFS_SELECTED_NEWS, -1);
    }

    /**
     * Synchronized so simultaneous first calls still create a single instance.
     */
    public static synchronized PreferenceStorage getInstance(Context context) {
        Log.i(TAG, "getInstance context=" + context);
        if (mInstance == null) {
            mInstance = new PreferenceStorage(context);
        }
        return mInstance;
    }
    
}

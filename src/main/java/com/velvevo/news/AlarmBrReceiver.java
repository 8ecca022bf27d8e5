/*
 * Receives four broadcast actions and decides whether to start UpdaterService now and whether to
 * schedule the repeating update alarm. The alarm action always starts the service. Boot
 * completion, when autorun is enabled, reschedules the alarm and then starts the service. A
 * connectivity change starts it only when connected and when the time since the last stored alarm
 * exceeds the update frequency. Replacement of this app's own package resets the last alarm time
 * and starts it. setAlarm and clearAlarm build matching PendingIntents, so a new schedule replaces
 * the old one.
 */
package com.velvevo.news;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

/**
 * AlarmBrReceiver receive all broadcasts:
 * <ul>
 *     <li>on update action</li>
 *     <li>reboot</li>
 *     <li>...</li>
 * </ul>
 *
 */
public class AlarmBrReceiver extends BroadcastReceiver {
    /**
     * Action for alarm
     */
    public static final String ALARM_ACTION = "com.velvevo.news.intent.action.ACTION_ALARM";

    /**
     * Extra for alarm
     */
    public static final String EXTRA_ALARM = "ALARM_TRIGGERED";

    private static final String TAG = "AlarmBrReceiver";
    /**
     * ACTION_PACKAGE_REPLACED carries data of the form "package:<name>". For example,
     * "package:com.velvevo.news" yields "com.velvevo.news".
     */
    private static final String PACK_SHEME = "package:";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i(TAG, "onReceive");

        String action = intent.getAction();

        if (!TextUtils.isEmpty(action)) {

            Log.i(TAG, "onReceive");
            Log.i(TAG, "action=" + action + " " + context.getPackageName());

            PreferenceStorage pref = PreferenceStorage.getInstance(context);

            if (action.equals(ALARM_ACTION)) {
                Log.i(TAG, "ALARM_ACTION! need start service!");
                fireAlarmNow(context, pref);
            } else if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {
                if (pref.getAutorunOnBoot()) {
                    Log.i(TAG, "ACTION_BOOT_COMPLETED! need start service!");
                    setAlarm(context, pref);
                    fireAlarmNow(context, pref);
                }
            } else if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                if (intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false)) {
                    Log.i(TAG, "no connection!");

                } else {
                    // update on connection established if the update period has passed
                    if (SystemClock.elapsedRealtime() - pref.getLastTimeAlarm() > pref.getUpdateFrequency()) {
                        // Example: last alarm 1,000,000 ms and frequency 86,400,000 ms; at
                        // elapsedRealtime 50,000,000 the gap of 49,000,000 is not larger, so
                        // nothing starts. With no last time stored, getUpdateFrequency returns 0,
                        // and any positive gap starts the service.
                        fireAlarmNow(context, pref);
                    } else {
                        Log.i(TAG, "time not reached! " + pref.getLastTimeAlarm() + " " + SystemClock.elapsedRealtime() + " " + pref.getUpdateFrequency());
                    }

                }
            } else if (action.equals(Intent.ACTION_PACKAGE_REPLACED)) {
                Log.i(TAG, "data=" + intent.getDataString() + " " + intent.getData());
                String data = intent.getDataString();
                if (!TextUtils.isEmpty(data)) {
                    int index = data.indexOf(PACK_SHEME);
                    String pack = data.substring(index + PACK_SHEME.length());
                    // Only a replacement of this app's own package triggers an update; other
                    // packages are ignored.
                    if (TextUtils.equals(pack, context.getPackageName())) {
                        // there is no last time update - time for update!
                        pref.saveLastTimeAlarm(0);
                        Log.i(TAG, "package updated, start update news!");
                        fireAlarmNow(context, pref);
                    }
                }
            }

        }


    }

    /**
     * Every update trigger in this receiver goes through here, so each start carries the
     * EXTRA_ALARM extra.
     */
    private static void fireAlarmNow(Context context, PreferenceStorage pref) {
        Log.i(TAG, "fireAlarmNow");

        Intent intentService = new Intent(context, UpdaterService.class);

        intentService.putExtra(EXTRA_ALARM, "YES");

        context.startService(intentService);
    }

    /**
     * Public entry that fetches the shared PreferenceStorage instance for the private overload.
     */
    public static void setAlarm(Context context) {
        setAlarm(context, PreferenceStorage.getInstance(context));
    }

    /**
     * Set alarm for update news
     *
     * @param context  app context
     * @param pref saved setting
     */
    private static void setAlarm(Context context, PreferenceStorage pref) {
        // Cancelling first leaves exactly one scheduled alarm even if the stored frequency
        // changed.
        clearAlarm(context);

        Log.i(TAG, "setAlarm");

        AlarmManager alarmManager = (AlarmManager) context
                .getSystemService(Context.ALARM_SERVICE);
        Intent alarmIntent = new Intent(ALARM_ACTION);
        // Request code 0 and the same action give an intent that matches the one clearAlarm
        // cancels; FLAG_UPDATE_CURRENT reuses an existing PendingIntent.
        PendingIntent pIntent = PendingIntent.getBroadcast(context, 0,
                alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // getUpdateFrequency yields 0 until a last alarm time has been saved, otherwise the stored
        // value or one day in milliseconds.
        long freq = pref.getUpdateFrequency();

        Log.i(TAG, "freq = " + freq);

        // ELAPSED_REALTIME_WAKEUP counts from boot and wakes the device. The first alarm fires one
        // period from now; with one day, for example, it fires 86,400,000 ms after this call and
        // then daily.
        alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + freq, freq, pIntent);
    }

    /**
     * Cancel currently set alarm
     *
     * @param context app context
     */
    public static void clearAlarm(Context context) {
        Log.i(TAG, "clearAlarm");

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent alarmIntent = new Intent(ALARM_ACTION);
        // Rebuilt with the same action and request code so it matches the PendingIntent registered
        // by setAlarm; cancel has no effect if none is set.
        PendingIntent pIntent = PendingIntent.getBroadcast(context, 0,
                alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        alarmManager.cancel(pIntent);
    }
}

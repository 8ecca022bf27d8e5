/*
 * Hosts the AppDownloader binder in a service that is both bound and started: every bind also
 * starts the service so downloads continue after clients leave, passes the wizard flag and user
 * agent, and an unbind resumes queued downloads. When the downloader finds its queue empty and no
 * bindings remain, the service stops itself; on destroy it sets an alarm that restarts it with
 * ACTION_CLEAN an hour later to delete the recorded files. getDownloader chooses between the
 * platform DownloadManager and OwnDownloader.
 */
package com.velvevo.updater.downloader;

import android.app.AlarmManager;
import android.app.DownloadManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.velvevo.library.utils.connection.Connection;
import com.velvevo.updater.AppUpdaterManager;
import com.velvevo.updater.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class AppDownloadingService extends Service {
	public static final String ACTION_CLEAN = "com.velvevo.updater.downloader.ACTION_CLEAN";
	public static final String EXTRA_REMOVELIST = "removelist";
	public static final String EXTRA_START = "start";
	public static final String EXTRA_AGENT = "User-Agent";
	private static final String TAG = "AppDownloadingService";
	/**
	 * One hour in milliseconds.
	 */
	private static final int DELAY_CLEAN = 60 * 60 * 1000;
	private AppDownloader mBinder;
	/**
	 * Incremented by onBind and onRebind, but reset to 0 by any unbind; the finisher stops the
	 * service only at 0.
	 */
	private int numBindings;

	public interface FinishWork {
		void finishWork();
	}

	private final FinishWork mWizardEnd = new FinishWork() {
		@Override
		public void finishWork() {
			if (numBindings == 0) {
				Log.w(TAG, "finishWork must be done stopSelf()!");
				getDownloader(null);
				getApplicationContext().stopService(new Intent(getApplicationContext(), AppDownloadingService.class));
			}
		}
	};

	public AppDownloadingService() {
		Log.e(TAG, "onCreate create service " + this);
	}

	@Override
	public IBinder onBind(Intent intent) {
		Intent intentService = new Intent(getApplicationContext(), AppDownloadingService.class);
		// A start intent carrying EXTRA_START in these extras skips startDownloads in
		// onStartCommand.
		intentService.putExtras(intent);
		getApplicationContext().startService(intentService);
		numBindings++;
		Log.w(TAG, "onBind " + intent + " " + numBindings);
		Log.w(TAG, "\tonBind extras=" + intent.getExtras());
		initBinder();
		// A true "is_wizard" extra pauses new downloads until unbind or a plain start.
		boolean wizard = intent.getBooleanExtra("is_wizard", false);
		String agent = intent.getStringExtra(EXTRA_AGENT);
		if (!TextUtils.isEmpty(agent)) {
			Connection.setUserAgent(agent);
		}
		Log.w(TAG, "\tonBind wizard " + wizard);
		mBinder.setUnbindDownloadMode(wizard);
		return mBinder.asBinder();
	}

	@Override
	public void onRebind(Intent intent) {
		Log.w(TAG, "onRebind called");
		super.onRebind(intent);
		numBindings++;
	}

	private void initBinder() {
		// Runs once per service instance and clears a leftover summary notification.
		if (mBinder == null) {
			((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(R.drawable.icon);
			AppDownloadingService.getDownloader(this);
			mBinder = new AppDownloader(this);
			mBinder.setFinishInterface(mWizardEnd);
		}
	}

	private void setCleanAlarm() {
		if (mBinder != null && !mBinder.mFiles.isEmpty()) {
			Log.i(TAG, "setCleanAlarm " + mBinder.mFiles);
			AlarmManager alarmMgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
			Intent intent = new Intent();
			intent.setComponent(new ComponentName(this, AppDownloadingService.class));
			intent.setAction(ACTION_CLEAN);
			// The type holds this instance's hash code, so pending intents from different service
			// instances do not match each other.
			intent.setType(hashCode() + "");
			ArrayList<String> arr = new ArrayList<String>();
			arr.addAll(mBinder.mFiles);
			intent.putStringArrayListExtra(EXTRA_REMOVELIST, arr);
			PendingIntent pendingIntent = PendingIntent.getService(this, 0, intent,
					PendingIntent.FLAG_CANCEL_CURRENT);

			// ELAPSED_REALTIME_WAKEUP fires after DELAY_CLEAN even if the device is asleep.
			alarmMgr.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + DELAY_CLEAN, pendingIntent);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.w(TAG, "onStartCommand " + startId + " intent=" + intent);
		if (intent != null && ACTION_CLEAN.equals(intent.getAction())) {
			ArrayList<String> toRemove = intent.getStringArrayListExtra(EXTRA_REMOVELIST);
			// While the downloader exists, the paths are only merged back into mFiles, to be
			// scheduled again on destroy.
			if (mBinder != null) {
				mBinder.mFiles.addAll(toRemove);
			} else {
				clean(toRemove);
				stopSelf(startId);
			}
		} else if (intent == null || !intent.hasExtra(EXTRA_START)) {
			initBinder();
			mBinder.startDownloads();
		}
		return START_STICKY;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		numBindings = 0;
		Log.w(TAG, "onUnbind intent=" + intent + " " + numBindings);
		mBinder.startDownloads();
		// Returning true makes later binds arrive through onRebind.
		return true;
	}

	@Override
	public void onDestroy() {
		Log.w(TAG, "onDestroy " + this);
		setCleanAlarm();
		super.onDestroy();
	}

	private void clean(ArrayList<String> fileNames) {
		if (fileNames != null && !fileNames.isEmpty()) {
			for (String file : fileNames) {
				try {
					File target = new File(file);
					if (isInDownloadsDir(target)) {
						target.delete();
					} else {
						Log.w(TAG, "clean skipped " + file);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	private static boolean isInDownloadsDir(File file) throws IOException {
		String base = new File(Environment.getExternalStorageDirectory(), AppUpdaterManager.DIR_DOWNLOADS)
				.getCanonicalPath();
		// Canonical paths resolve ".." and links; the appended separator excludes the directory
		// itself and siblings sharing its name as a prefix.
		return file.getCanonicalPath().startsWith(base + File.separator);
	}

	/**
	 * Gets an instance of background file loader for Android/own downloader
	 * which can perform the downloads, according to platform capability
	 * 
	 * @return An instance of IDownloader
	 * **/
	public static IDownloader getDownloader(Context context) {
		IDownloader downloader = null;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			{
				if (context == null) {
					downloader = OwnDownloader.getInstance();
				} else {
					try {
						DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
						// Probes DownloadManager by enqueueing and at once removing a request to a
						// test file; any exception falls back to OwnDownloader.
						DownloadManager.Request req = new DownloadManager.Request(Uri.parse("http://www.google.com"));
						File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/test");
						req.setDestinationUri(Uri.fromFile(file));
						long id = manager.enqueue(req);
						manager.remove(id);
						file.delete();
					} catch (Exception e) {
						e.printStackTrace();
						return OwnDownloader.getInstance();
					}
					downloader = AndroidDownloader.getInstance(context);
				}
			}
		} else
			downloader = OwnDownloader.getInstance();
		return downloader;
	}

}

/*
 * Keeps a list of requested package downloads behind the IAppDownloader binder, starts each
 * through an IDownloader obtained from AppDownloadingService, and relays that downloader's start,
 * progress and finish events to every client callback registered on the entry. When a download
 * finishes, its entry leaves the list, the file is checked against the expected package and passed
 * to AppUpdaterManager for install, and the next idle entry is started. Client-supplied
 * notifications are posted under their icon id, and a summary progress notification is built once
 * setNotificationsParams has supplied an intent. The public methods synchronize on this object,
 * and the finisher is asked to stop the service whenever the list is found empty.
 */
package com.velvevo.updater.downloader;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.RemoteException;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import com.velvevo.updater.AppUpdaterManager;
import com.velvevo.updater.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class AppDownloader extends IAppDownloader.Stub {
	private static final String TAG = "AppDownloader";
	private static final int SIZE_KB = 1024;
	private static final int SIZE_MB = SIZE_KB * SIZE_KB;
	private final Context mContext;
	private final ArrayList<DownloadEntry> mDownloadEntries = new ArrayList<AppDownloader.DownloadEntry>();
	/**
	 * Absolute paths of every file ever requested, read by the service to schedule their deletion;
	 * nothing here ever removes a path.
	 */
	public final HashSet<String> mFiles = new HashSet<String>();
	/**
	 * While true, new entries are queued without starting and checkDownloads starts nothing; set
	 * from the bind's wizard flag and cleared by startDownloads.
	 */
	private boolean mDownloadsPaused;
	private AppDownloadingService.FinishWork mFinisher;
	private Intent mIntentNotification;
	private boolean mParamsSet;
	private int mResIdIconNotification = -1;
	/**
	 * Static, so every instance shares it; the constructor may replace it with the "icon_18"
	 * drawable on low-density screens.
	 */
	private static int idNotification = R.drawable.icon;
	/**
	 * Last overall percent shown, so the summary notification is rebuilt only when the integer
	 * percent changes.
	 */
	private int mProgressTotal;
	static {
		try {
			// Runs once when the class loads; a failure to create the downloads directory is only
			// logged.
			new File(Environment.getExternalStorageDirectory() + AppUpdaterManager.DIR_DOWNLOADS).mkdirs();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public AppDownloader(Context context) {
		mContext = context;
		DisplayMetrics dm = new DisplayMetrics();
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(dm);
		// The drawable is looked up by name, so a low-density or matching medium-density device
		// gets it without a compile-time reference.
		if (dm.densityDpi == DisplayMetrics.DENSITY_LOW
				|| (dm.densityDpi == DisplayMetrics.DENSITY_MEDIUM && Build.MODEL.contains("LG-E40"))) {
			Resources resources = context.getResources();
			int rid = resources.getIdentifier("icon_18", "drawable", context.getPackageName());
			if (rid >= 0)
				idNotification = rid;
		}
	}

	public void setUnbindDownloadMode(boolean isWizard) {
		Log.w(TAG, "setWizardMode " + isWizard);
		mDownloadsPaused = isWizard;
	}

	public synchronized void setFinishInterface(AppDownloadingService.FinishWork finisher) {
		mFinisher = finisher;
	}

	/**
	 * Returns true only when the list is empty and a finisher is set, and in that case it has
	 * already asked the finisher to stop the service.
	 */
	public synchronized boolean checkIsLoading() {
		boolean isFinish;
		if (mDownloadEntries.isEmpty() && mFinisher != null) {
			mFinisher.finishWork();
			isFinish = true;
		} else {
			isFinish = false;
		}
		return isFinish;
	}

	public synchronized void startDownloads() {
		Log.w(TAG, "startDownloads called!");
		// With nothing queued, this reaches checkIsLoading, which asks the finisher to stop the
		// service; the loop below then finds nothing to start.
		if (mDownloadEntries.isEmpty()) {
			checkDownloads();
		}
		mDownloadsPaused = false;
		// Starts only the first idle entry; the others wait for checkDownloads, which runs after
		// each finish.
		for (DownloadEntry entryLoad : mDownloadEntries) {
			if (!entryLoad.isLoading()) {
				entryLoad.startDownload();
				break;
			}
		}
	}

	/*
	 * Service Callbacks
	 */

	/**
	 * Get total status of downloads
	 */
	@Override
	public synchronized List<Info> status() throws RemoteException {
		List<Info> listInfo;
		// Callers get null rather than an empty list when nothing is queued.
		if (mDownloadEntries.isEmpty()) {
			listInfo = null;
		} else {
			listInfo = new ArrayList<Info>();
			for (DownloadEntry item : mDownloadEntries) {
				listInfo.add(item.getInfo());
			}
		}
		return listInfo;
	}

	private synchronized void removeDownload(DownloadEntry entryLoad) {
		Log.w(TAG, "removeDownload " + entryLoad);
		// A null or unknown entry makes remove return false, so cancelling unknown info does
		// nothing; onFinish clears mDownloader first, so a finished entry is only dropped, not
		// stopped.
		if (mDownloadEntries.remove(entryLoad) && entryLoad.isLoading()) {
			entryLoad.stopDownload();
		}
	}

	/**
	 * Not synchronized itself; every caller already holds the lock. Returns the first entry whose
	 * Info compares equal.
	 */
	private DownloadEntry findDownloadEntry(Info info) {
		DownloadEntry entry = null;
		for (DownloadEntry item : mDownloadEntries) {
			if (item.getInfo().compareTo(info) == 0) {
				entry = item;
				break;
			}
		}
		return entry;
	}

	private synchronized void checkDownloads() {
		// Starts at most one idle entry, and only when the list is non-empty and downloads are not
		// paused.
		if (!checkIsLoading() && !mDownloadsPaused) {
			for (DownloadEntry item : mDownloadEntries) {
				if (!item.isLoading()) {
					item.startDownload();
					break;
				}
			}
		}
	}

	/**
	 * Check and start new download if possible
	 * **/
	@Override
	public synchronized int download(Info info, ICallbackControl control) {
		return downloadWithNotification(info, null, null, control);
	}

	@Override
	public synchronized int downloadWithNotification(Info info, String notifyActivity, Bundle notifyParams,
			ICallbackControl control) {
		// The path is recorded even when the request is rejected below, so its file is still
		// scheduled for cleanup.
		mFiles.add(AppUpdaterManager.getFilePath(info.getFileName()));
		Log.w(TAG, "addNewDownload " + info);
		DownloadEntry entryLoad = findDownloadEntry(info);
		// Identical Info only gains another callback; different Info for a package already queued
		// is refused with -1 and nothing is added.
		if (entryLoad == null) {
			entryLoad = new DownloadEntry(info, control);
			for (DownloadEntry entry : mDownloadEntries) {
				if (TextUtils.equals(entry.getInfo().getPackageName(), entryLoad.getInfo().getPackageName())) {
					// another download of the same package is already queued
					return -1;
				}
			}
			mDownloadEntries.add(entryLoad);
			// Starts at once unless paused; checkDownloads below may start one more idle entry, so
			// several downloads can run together.
			if (!mDownloadsPaused)
				entryLoad.startDownload();
		} else {
			entryLoad.addCallback(control);
		}
		checkDownloads();
		// Returns the list size, not the new entry's position: two entries queued plus this one
		// returns 3.
		return mDownloadEntries.size();
	}

	/**
	 * Unlike downloadWithNotification, no check is made for another entry of the same package.
	 */
	@Override
	public synchronized int downloadWithNotify(Info info, ICallbackControl control, Notification n)
			throws RemoteException {
		mFiles.add(AppUpdaterManager.getFilePath(info.getFileName()));
		DownloadEntry entryLoad = findDownloadEntry(info);
		if (entryLoad == null) {
			entryLoad = new DownloadEntry(info, control);
			entryLoad.setNotification(n);
			mDownloadEntries.add(entryLoad);
			if (!mDownloadsPaused)
				entryLoad.startDownload();
		} else {
			if (entryLoad.getNotification() != null) {
				NotificationManager notificationManager = (NotificationManager) mContext
						.getSystemService(Context.NOTIFICATION_SERVICE);
				// The previous notification's icon is its id, so it is cancelled before being
				// replaced and never left posted.
				notificationManager.cancel(entryLoad.getNotification().icon);
			}
			entryLoad.setNotification(n);
			entryLoad.addCallback(control);
		}
		checkDownloads();
		return mDownloadEntries.size();
	}

	@Override
	public synchronized void setCallback(int id, ICallbackControl control) throws RemoteException {
		// The id is a current list position; positions shift as earlier entries are removed, and
		// out-of-range ids are ignored.
		if (mDownloadEntries.size() > id && id >= 0) {
			mDownloadEntries.get(id).addCallback(control);
		}
	}

	@Override
	public synchronized void removeCallback(int id, ICallbackControl control) throws RemoteException {
		if (mDownloadEntries.size() > id && id >= 0) {
			mDownloadEntries.get(id).removeCallback(control);
		}
	}

	/**
	 * Cancel download task
	 * 
	 * @param info
	 *            The info of an already registered download task
	 */
	@Override
	public synchronized void cancel(Info info) throws RemoteException {
		Log.w(TAG, "cancelDownload " + info);
		removeDownload(findDownloadEntry(info));
	}

	@Override
	public synchronized void cancelById(int id) throws RemoteException {
		if (mDownloadEntries.size() > id && id >= 0) {
			removeDownload(mDownloadEntries.get(id));
		}
	}

	/**
	 * One queued download; mDownloader being non-null is what marks it as running, and mControl is
	 * the callback handed to the downloader.
	 */
	private class DownloadEntry {
		private final Info mInfo;
		private IDownloader mDownloader;
		private long mDownloadId;
		private Notification mNotification;
		private final ArrayList<ICallbackControl> mCallbacks = new ArrayList<ICallbackControl>();
		/**
		 * Remembers a successful install so install() returns true without repeating it once the
		 * entry is finished.
		 */
		private boolean mFinishedInstall;
		private boolean mFinished;
		private final ICallbackControl.Stub mControl = new ICallbackControl.Stub() {

			@Override
			public void onStart() {
				Log.w(TAG, "onDownloadStarted " + mInfo);
				if (mDownloader != null) {
					// Locked so addCallback and removeCallback from binder threads cannot change
					// the list during iteration.
					synchronized (mCallbacks) {
						for (ICallbackControl callback : mCallbacks) {
							try {

								callback.onStart();
							} catch (RemoteException e) {
								e.printStackTrace();
							}
						}
					}
				}
				// checkDownloads starts nothing while paused, so this only runs the empty-list
				// finisher check.
				if (mDownloadsPaused)
					checkDownloads();

				notifications();
				// Reset after notifications, so the notification built above still used the
				// constructor's -1, whose negative loading size is clamped to 0.
				mInfo.setPercentDownload(0);
			}

			@Override
			public void onProgress(int progress) {
				Log.w(TAG, "onDownloadProgressUpdate bytes=" + progress + " " + mInfo);
				if (mDownloader != null) {
					synchronized (mCallbacks) {
						for (ICallbackControl callback : mCallbacks) {
							try {

								callback.onProgress(progress);
							} catch (RemoteException e) {

								e.printStackTrace();
							}
						}
					}
				}
				// Progress is a byte count: 512,000 of 2,048,000 bytes gives 512000 × 0.0488… = 25
				// percent.
				mInfo.setPercentDownload((int) (progress * (100.0 / mInfo.getSize())));
				notifications();
			}

			@Override
			public void onFinish(boolean finish, int errorCode) {
				Log.w(TAG, "onDownloadFinished " + finish + " " + mInfo);
				// Order matters: clearing mDownloader before removeDownload keeps it from calling
				// stopDownload, and the next entry starts before the install runs.
				mInfo.setPercentDownload(100);
				mFinished = true;
				mDownloader = null;
				removeDownload(DownloadEntry.this);
				checkDownloads();
				boolean isInstall = install();
				notifications();
				synchronized (mCallbacks) {
					for (ICallbackControl callback : mCallbacks) {
						// A download the downloader reports as finished whose install fails is
						// reported with ERROR_DOWNLOADING_FILE_SERVER, and callbacks get the
						// install result, not the downloader's flag.
						if (finish && !isInstall) {
							errorCode = AppUpdaterManager.ERROR_DOWNLOADING_FILE_SERVER;
						}
						try {
							callback.onFinish(isInstall, errorCode);
						} catch (RemoteException e) {
							e.printStackTrace();
						}
					}
				}
				// Callbacks are dropped afterwards, so each one hears onFinish once.
				mCallbacks.clear();
			}
		};

		public DownloadEntry(Info info, ICallbackControl callback) {
			mInfo = info;
			// -1 marks an entry not yet started.
			mInfo.setPercentDownload(-1);
			mCallbacks.add(callback);
		}

		public int getLoadingSize() {
			// Estimates bytes from the percent: size 2,000,000 at 40 gives 800,000; an idle entry
			// counts 0.
			return !isLoading() ? 0 : (int) (getInfo().getSize() * ((double) getInfo().getPercentDownload() / 100));
		}

		public int getTotalSize() {
			return getInfo().getSize();
		}

		public boolean isLoading() {
			return mDownloader != null;
		}

		/**
		 * Installs the downloaded file unless that was already done
		 * 
		 * @return true if the file is installed otherwise false
		 */
		private boolean install() {
			// The shortcut applies only after finishing; before that each call tries the install,
			// so startDownload can install an already present file without downloading.
			if (mFinished && mFinishedInstall) {
				return true;
			}
			String filePath = AppUpdaterManager.getFilePath(mInfo.getFileName());
			// an archive of another package under this file name is not installed
			PackageInfo archive = mContext.getPackageManager().getPackageArchiveInfo(filePath, 0);
			// An archive that parses as a different package is deleted and reported as not
			// installed; a file that does not parse falls through to the install call.
			if (archive != null && !TextUtils.equals(archive.packageName, mInfo.getPackageName())) {
				new File(filePath).delete();
				return false;
			}
			mFinishedInstall = AppUpdaterManager.installDownloadedApkByPath(mContext, filePath, mInfo.getSize(),
					mInfo.getVersionCode());
			return mFinishedInstall;
		}

		public synchronized void setNotification(Notification n) {
			this.mNotification = n;
		}

		public final synchronized Notification getNotification() {
			return mNotification;
		}

		public void addCallback(ICallbackControl callback) {
			synchronized (mCallbacks) {
				// A callback already present by equals is not added twice.
				if (mCallbacks.indexOf(callback) < 0) {
					mCallbacks.add(callback);
				}
			}
		}

		public void removeCallback(ICallbackControl callback) {
			synchronized (mCallbacks) {
				if (!mCallbacks.isEmpty()) {
					mCallbacks.remove(callback);
				}
			}
		}

		public boolean checkInstall() {
			boolean isInstall = install();
			if (isInstall) {
				Log.w(TAG, "checkInstall install true");
				try {
					// Running mControl.onFinish directly takes the normal completion path: the
					// entry leaves the list, the next one starts and callbacks are told of
					// success.
					mControl.onFinish(true, -1);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
			return isInstall;
		}

		public void startDownload() {
			// Cleared first so the entry counts as idle during checkInstall; if that install
			// succeeds, no download is requested.
			mDownloader = null;
			if (!checkInstall()) {
				mDownloader = AppDownloadingService.getDownloader(mContext);
				String dir = Environment.getExternalStorageDirectory() + "/" + AppUpdaterManager.DIR_DOWNLOADS + "/";
				String filename = mInfo.getFileName();
				// A file name that already contains the downloads directory is used as given.
				if (!filename.contains(dir)) {
					filename = dir + filename;
				}
				// The returned id is kept for stopDownload, and mControl receives the downloader's
				// events.
				mDownloadId = mDownloader.requestDownload(mInfo.getUrl(), filename, mControl);
			}
		}

		public void stopDownload() {
			Log.w(TAG, "stopDownload " + mDownloadId);
			if (mDownloader != null) {
				mDownloader.stopDownload(mDownloadId);
				mDownloader = null;
			}
			// Cancelled entries lose their callbacks without being sent onFinish.
			synchronized (mCallbacks) {
				mCallbacks.clear();
			}
		}

		public Info getInfo() {
			return mInfo;
		}

		@Override
		public String toString() {
			return mInfo.toString();
		}
	}

	/***
	 * Notification downloads to NotificationBar
	 * */
	private void notificationEntries() {
		NotificationManager notifManager = (NotificationManager) mContext
				.getSystemService(Context.NOTIFICATION_SERVICE);
		for (DownloadEntry entry : mDownloadEntries) {
			if (entry != null && entry.getNotification() != null) {
				Notification notification = entry.getNotification();
				notifManager.notify(notification.icon, notification);
				if (entry.mFinished) {
					notifManager.cancel(notification.icon);
				}
			}
		}
	}

	/**
	 * Totals the expected and estimated loaded bytes of all queued entries.
	 */
	private synchronized void notifications() {
		long totalSize = 0;
		long loadSize = 0;
		for (DownloadEntry entry : mDownloadEntries) {
			int tmp = entry.getLoadingSize();
			if (tmp < 0)
				tmp = 0;
			loadSize += tmp;
			totalSize += entry.getTotalSize();
		}
		NotificationManager notifManager = (NotificationManager) mContext
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// With no bytes queued, both possible summary ids are cancelled.
		if (totalSize == 0) {
			notifManager.cancel(R.drawable.icon);
			notifManager.cancel(mResIdIconNotification > 0 ? mResIdIconNotification : R.drawable.icon);
		} else {
			notificationEntries();
			if (mParamsSet) {
				// 3,000,000 loaded of 12,000,000 gives 25.
				int overAllPercent = (int) (loadSize * (100.0 / totalSize));
				if (mProgressTotal != overAllPercent) {
					mProgressTotal = overAllPercent;
					Log.w(TAG, (loadSize * (100.0 / totalSize)) + "%, loadsize=" + loadSize + " total=" + totalSize);
					String fmetric = "MB", downloadSize;
					// Shown in MB unless under 0.1 MB, then in KB: 80,000 bytes is 0.076 MB, so
					// "78.1KB".
					float sizeF = (float) totalSize / (float) SIZE_MB;
					if (sizeF < 0.1) {
						sizeF = (float) totalSize / (float) SIZE_KB;
						fmetric = "KB";
					}
					downloadSize = String.format("%.1f", sizeF) + fmetric;
					fmetric = "MB";
					sizeF = (float) loadSize / (float) SIZE_MB;
					if (sizeF < 0.1) {
						sizeF = (float) loadSize / (float) SIZE_KB;
						fmetric = "KB";
					}
					String gotSize = String.format("%.2f", sizeF) + fmetric;
					gotSize += "/" + downloadSize;
					// A copy of the stored intent; FLAG_UPDATE_CURRENT with request code 0 updates
					// the extras of any earlier pending intent.
					Intent intentStart = new Intent(mIntentNotification);
					PendingIntent contentIntent = PendingIntent
							.getActivity(mContext, 0, intentStart, PendingIntent.FLAG_UPDATE_CURRENT);
					int resIdIconApp = mResIdIconNotification > 0 ? mResIdIconNotification : R.drawable.icon;
					mContext.setTheme(R.style.Theme);
					final Notification notif = new NotificationCompat.Builder(mContext)
							.setContentIntent(
									contentIntent)
							.setSmallIcon(resIdIconApp)
							.setProgress(100, overAllPercent, false)
							.setContentText(
									mContext.getString(R.string.download_apps) + " " + overAllPercent + "% "
											+ gotSize).getNotification();
					// Posted under the same id the empty-queue branch cancels.
					if (mResIdIconNotification > 0) {
						notifManager.notify(mResIdIconNotification, notif);
					} else {
						notifManager.notify(R.drawable.icon, notif);
					}
				}
			}
		}
	}

	/**
	 * @param notifApp
	 *            Intent
	 * @param resIdIconNotification
	 *            See R.drawable.icon_18,R.drawable.icon
	 */
	@Override
	public synchronized void setNotificationsParams(Intent notifApp, int resIdIconNotification) throws RemoteException {
		// Null turns the summary notification off but keeps the previous intent and icon id.
		if (notifApp == null) {
			mParamsSet = false;
		} else {
			Intent i = new Intent(notifApp);
			Log.w(TAG, i.getExtras() + "");
			mIntentNotification = i;
			mParamsSet = true;
			this.mResIdIconNotification = resIdIconNotification;
		}
	}

}

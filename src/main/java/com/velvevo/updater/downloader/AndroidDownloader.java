/*
 * Wraps the system DownloadManager as a process-wide singleton that enqueues files and reports
 * their progress and completion through ICallbackControl callbacks. Each tracked download is
 * stored in mEntries under its download id, together with a cursor and the observer registered on
 * it. Completion arrives either through the ACTION_DOWNLOAD_COMPLETE broadcast or when the
 * observer sees a failed status or a fully written file; both paths end in downloadFinish, which
 * removes the entry, reports the result and releases the cursor. The broadcast receiver is
 * registered while entries exist and unregistered when the map becomes empty.
 */
package com.velvevo.updater.downloader;

import android.app.DownloadManager;
import android.app.DownloadManager.Query;
import android.app.DownloadManager.Request;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.velvevo.library.utils.connection.Connection;
import com.velvevo.updater.AppUpdaterManager;

import java.util.Hashtable;

public class AndroidDownloader implements IDownloader {
	private static final String TAG = "IDownloader";

	private class MyBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final long idFinished = intent.getExtras().getLong(
					DownloadManager.EXTRA_DOWNLOAD_ID);
			Log.i(TAG, "MyBroadcastReceiver onReceive idFinished=" + idFinished + " " + this);
			downloadFinish(idFinished);
		}
	}

	private static class AndroidDownloadEntry {
		public ICallbackControl callback;
		public Cursor cursor;
		public ContentObserver observer;
	}

	private final Context mContext;
	private final MyBroadcastReceiver mReceiver;
	/**
	 * Shared by the receiver, the main-thread observers and the callers, so every change is made
	 * inside a block synchronized on it.
	 */
	private final Hashtable<Long, AndroidDownloadEntry> mEntries = new Hashtable<Long, AndroidDownloadEntry>();

	private static AndroidDownloader sDownloader;

	private AndroidDownloader(Context context) {
		mContext = context;
		mReceiver = new MyBroadcastReceiver();
		try {
			Log.w(TAG, "AndroidDownloader registerReceiver! " + mReceiver);
			mContext.registerReceiver(mReceiver, new IntentFilter(
					DownloadManager.ACTION_DOWNLOAD_COMPLETE));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * A null context unregisters the existing receiver and returns null, but keeps the instance,
	 * so a later call with a context returns that same object.
	 */
	public static synchronized AndroidDownloader getInstance(Context context) {
		if (context == null) {
			if (sDownloader != null) {
				unregisterReceiver(sDownloader.mContext, sDownloader.mReceiver);
			}
			return null;
		} else {
			if (sDownloader == null) {
				sDownloader = new AndroidDownloader(context);
			}
			return sDownloader;
		}
	}

	private static void unregisterReceiver(Context context, BroadcastReceiver receiver) {
		if (context != null && receiver != null) {
			try {
				context.unregisterReceiver(receiver);
			} catch (IllegalArgumentException ie) {
				ie.printStackTrace();
			}
		}
	}

	@Override
	public long requestDownload(String url, String filename) {
		Log.w(TAG, url + " " + filename);
		
		DownloadManager downloadManager = (DownloadManager) mContext
				.getSystemService(Context.DOWNLOAD_SERVICE);
		final Request request = new Request(Uri.parse(url));
		request.setAllowedNetworkTypes(Request.NETWORK_MOBILE | Request.NETWORK_WIFI);
		request.setAllowedOverRoaming(false);
		request.setTitle(mContext.getPackageName());
		request.setDescription("");

		// Only the last path segment of filename is used, e.g. "/a/b/app.apk" saves as "app.apk"
		// in the downloads directory.
		request.setDestinationInExternalPublicDir(AppUpdaterManager.DIR_DOWNLOADS, Uri
				.parse(filename).getLastPathSegment());
		request.addRequestHeader("User-Agent", Connection.getUserAgent());
		
		// Only with this permission can the download be hidden from the system UI and
		// notifications.
		if (mContext.getPackageManager().checkPermission(
				"android.permission.DOWNLOAD_WITHOUT_NOTIFICATION",
				mContext.getPackageName()) == PackageManager.PERMISSION_GRANTED) {
			request.setVisibleInDownloadsUi(false);
			request.setShowRunningNotification(false);
		}
		return downloadManager.enqueue(request);
	}

	@Override
	public long requestDownload(final String urlDownload, final String filename,
			ICallbackControl control) {
		try {
			control.onStart();
		} catch (RemoteException e) {
			e.printStackTrace();
		}

		final AndroidDownloadEntry entry = new AndroidDownloadEntry();
		final long idLoad = requestDownload(urlDownload, filename);
		entry.callback = control;
		
		synchronized (mEntries) {
			// The first tracked entry re-registers the receiver; unregistering first keeps it from
			// being registered twice, and the catch covers a receiver that is not currently
			// registered.
			if (mEntries.isEmpty()) {
				try {
					mContext.unregisterReceiver(mReceiver);
				} catch (Exception e) {
				}
				mContext.registerReceiver(mReceiver, new IntentFilter(
						DownloadManager.ACTION_DOWNLOAD_COMPLETE));
			}
			mEntries.put(idLoad, entry);
		}

		Log.w(TAG, "requestDownloadTrace id=" + idLoad);
		final DownloadManager downloadManager = (DownloadManager) mContext
				.getSystemService(Context.DOWNLOAD_SERVICE);
		final Query query = new Query();
		query.setFilterById(idLoad);
		entry.cursor = downloadManager.query(query);
		// This first cursor is used only to find the column indexes, which the observer then
		// reuses on every fresh query.
		entry.cursor.moveToFirst();
		int total = entry.cursor.getInt(entry.cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
		Log.w(TAG, "total = " + total);
		
		final int indBytes = entry.cursor
				.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);
		final int indErr = entry.cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
		entry.observer = new ContentObserver(new Handler(mContext.getMainLooper())) {
			@Override
			public void onChange(boolean selfChange) {
				Log.w(TAG, "onChange " + selfChange);
				Cursor cur = downloadManager.query(query);
				// Anything other than exactly one row is treated as a failed download.
				if(cur != null && cur.moveToFirst() && cur.getCount() == 1) {
					int status = cur.getInt(indErr);
					if (status == DownloadManager.STATUS_FAILED) {
						Log.w(TAG, "status of download " + urlDownload + " failed!");
						downloadFinish(idLoad);
						if(cur != null)
							cur.close();
						return;
					}
					int bytes = cur.getInt(indBytes);
					int total = cur.getInt(cur.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
					// Reports only when the size is unknown (negative) or more than 1% is done,
					// e.g. with a total of 1000, 10 bytes is skipped and 11 bytes is reported.
					if(bytes >= 0 && (total < 0 || (total > 0 && (float) bytes / total > 0.01f))) {
						try {
							entry.callback.onProgress(bytes < 0 ? 0 : bytes);
						} catch (RemoteException e) {
							e.printStackTrace();
						}
					}
					// Lets completion be detected from the file on disk before the broadcast
					// arrives.
					if(total > 0 && AppUpdaterManager.checkDownloadedFile(filename, total, false)) {
						Log.w(TAG, "onChange detected file is already downloaded! (probably not yet broadcast received)");
						downloadFinish(idLoad, cur);
					}
    			} else {
    				Log.w(TAG, "status of download " + urlDownload + " failed! cursor = null!");
    				downloadFinish(idLoad);
    			}
				if(cur != null)
					cur.close();
			}
		};
		// Observers attach to this cursor.
		entry.cursor.close();
		// The observers are registered on a newly queried cursor.
		entry.cursor = downloadManager.query(query);
		entry.cursor.registerContentObserver(entry.observer);
		entry.cursor.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				Log.w(TAG, "changed");
				entry.observer.onChange(false);
			}
		});
		return idLoad;
	}

	/**
	 * If the stored cursor has no local URI yet, the fresh cursor replaces it.
	 */
	private void downloadFinish(long idFinished, Cursor cur) {
		AndroidDownloadEntry entry;
		synchronized (mEntries) {
			entry = mEntries.get(idFinished);
		}
		
		// detected file is already downloaded! (probably not yet broadcast received)
		if(entry != null) {
			// The fresh cursor must have a row; otherwise nothing is finished here and the
			// broadcast remains the only way to finish.
			if(cur != null && cur.moveToFirst()) {
				try {
					entry.cursor.moveToFirst();
					String filename = entry.cursor.getString(entry.cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
					if(TextUtils.isEmpty(filename)) { 
						entry.cursor.close();
						entry.cursor = cur;
					}
					downloadFinish(idFinished);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	private void downloadFinish(long idFinished) {
		Log.i(TAG, "downloadFinish " + idFinished);
		AndroidDownloadEntry entry;
		synchronized (mEntries) {
			// Removing the entry makes finishing happen once per id; a later broadcast or observer
			// call for the same id finds nothing and only logs.
			entry = mEntries.remove(idFinished);
			if (mEntries.isEmpty()) {
				try {
					mContext.unregisterReceiver(mReceiver);
				} catch (Exception e) {
				}
			}
		}
		
		// Reached, for example, when the observer has already finished the download and the
		// broadcast arrives afterwards.
		if (entry == null) {
			Log.w(TAG, "MyBroadcastReceiver onReceive id=" + idFinished
					+ " not found in list");
		} else {
			// The final values come from a fresh query: a cursor keeps what it read when made.
			Cursor cur = ((DownloadManager) mContext.getSystemService(Context.DOWNLOAD_SERVICE))
					.query(new Query().setFilterById(idFinished));
			try {
				cur.moveToFirst();
				int total = cur.getInt(cur.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
				String filename = cur.getString(cur.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
				int status = cur.getInt(cur.getColumnIndex(DownloadManager.COLUMN_STATUS));
				// The onFinish code is 0 when the file check passes, 1 when it fails, and -1 when
				// DownloadManager reports failure or no longer has the download.
				boolean check = AppUpdaterManager.checkDownloadedFile(Uri.parse(filename).getEncodedPath(), total);
				if(status != DownloadManager.STATUS_FAILED)
					entry.callback.onFinish(check, check ? 0 : 1);
				else 
					entry.callback.onFinish(check, -1);
			} catch (Exception e) {
				e.printStackTrace();
				try {
					entry.callback.onFinish(false, -1);
				} catch (RemoteException re) {
					re.printStackTrace();
				}
			}
			if (cur != null) {
				cur.close();
			}

			// Unregistering the observer stops further onChange calls for a download that is no
			// longer tracked.
			if (entry.cursor != null) {
				try {
					entry.cursor.unregisterContentObserver(entry.observer);
				} catch (Exception e) {
				}
				entry.cursor.close();
				entry.cursor = null;
			}
		}
	}

	/**
	 * Cancels the download in DownloadManager and reports onFinish(false, 0), which differs from a
	 * finished download whose check failed (false, 1).
	 */
	@Override
	public void stopDownload(long id) {
		AndroidDownloadEntry entry;
		synchronized (mEntries) {
			entry = mEntries.remove(id);
		}
		
		if (entry == null) {
			Log.w(TAG, "stopDownload id=" + id + " not found in list " + mEntries);
		} else {
			Log.w(TAG, "stopDownload id=" + id);
			DownloadManager downloadManager = (DownloadManager) mContext
					.getSystemService(Context.DOWNLOAD_SERVICE);
			int removed = downloadManager.remove(id);
			Log.w(TAG, "stopDownload removed " + removed + " downloads!");
			try {
				entry.callback.onFinish(false, 0);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			
			if (entry.cursor != null) {
				entry.cursor.unregisterContentObserver(entry.observer);
				entry.cursor.close();
			}
			
			// Unlike downloadFinish, this check runs outside the lock on mEntries.
			if (mEntries.isEmpty()) {
				try {
					mContext.unregisterReceiver(mReceiver);
				} catch (Exception e) {
				}
			}
		}
	}
}

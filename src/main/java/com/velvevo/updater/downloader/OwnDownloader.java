/*
 * Runs each download on its own LoadThread, tracked in mLoads under an id taken from a counter.
 * The thread streams the body to the file, reports progress for each chunk, and deletes the file
 * unless it arrived whole and was not stopped. stopDownload and the thread's own ending both
 * remove the id from mLoads first. Only the one that gets the thread back calls finish, so the
 * control hears onFinish once.
 */
package com.velvevo.updater.downloader;

import android.os.RemoteException;
import android.util.Log;

import com.velvevo.library.utils.connection.Connection;

import org.apache.http.HttpEntity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;

/**
 * Downloads over HTTP, a thread a file, where the system DownloadManager can't be used. The
 * control hears what AndroidDownloader tells it: onStart, onProgress with the bytes so far, and
 * onFinish with whether the file is complete and 0, 1 when it is not, -1 when the load failed.
 */
public class OwnDownloader implements IDownloader {
	private static final String TAG = "OwnDownloader";

	private static OwnDownloader sDownloader;

	/**
	 * Holds only loads still running; Hashtable's synchronized remove decides which side reports
	 * the end.
	 */
	private final Hashtable<Long, LoadThread> mLoads = new Hashtable<Long, LoadThread>();
	private long mLastId;

	public static synchronized OwnDownloader getInstance() {
		if (sDownloader == null) {
			sDownloader = new OwnDownloader();
		}
		return sDownloader;
	}

	@Override
	public long requestDownload(String url, String filename) {
		return requestDownload(url, filename, null);
	}

	@Override
	public synchronized long requestDownload(String url, String filename, ICallbackControl control) {
		if (control != null) {
			try {
				control.onStart();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		// Ids come from the pre-increment under this method's lock, so the first is 1 and none
		// repeats within the process.
		LoadThread thread = new LoadThread(++mLastId, url, filename, control);
		mLoads.put(thread.mId, thread);
		thread.start();
		return thread.mId;
	}

	/**
	 * The load ends without its file, and the control gets onFinish(false, 0).
	 */
	@Override
	public void stopDownload(long id) {
		LoadThread thread = mLoads.remove(id);
		if (thread == null) {
			Log.w(TAG, "stopDownload id=" + id + " not found");
			return;
		}
		// The flag ends the read loop at its next check; the thread, not this method, then deletes
		// the file.
		thread.mStopped = true;
		thread.finish(false, 0);
	}

	private class LoadThread extends Thread {
		private final long mId;
		private final String mUrl;
		private final String mFilename;
		private final ICallbackControl mControl;
		private volatile boolean mStopped;

		LoadThread(long id, String url, String filename, ICallbackControl control) {
			mId = id;
			mUrl = url;
			mFilename = filename;
			mControl = control;
		}

		@Override
		public void run() {
			File file = new File(mFilename);
			boolean complete = false;
			int code = -1;
			try {
				HttpEntity entity = Connection.getInputStream(Connection.getClient(), mUrl, 0, null);
				long total = entity.getContentLength();
				InputStream in = entity.getContent();
				int loaded = 0;
				try {
					OutputStream out = new FileOutputStream(file);
					try {
						byte[] buffer = new byte[4096];
						int read;
						while (!mStopped && (read = in.read(buffer)) > 0) {
							out.write(buffer, 0, read);
							loaded += read;
							if (mControl != null) {
								// A RemoteException here goes to the catch below and ends the load
								// as failed, with code -1.
								mControl.onProgress(loaded);
							}
						}
					} finally {
						out.close();
					}
				} finally {
					in.close();
				}
				// A total of -1 means no declared length, so any amount counts as whole; e.g. 800
				// of a declared 1000 gives complete false and code 1.
				complete = total < 0 || loaded == total;
				code = complete ? 0 : 1;
			} catch (Exception e) {
				Log.w(TAG, "load " + mUrl + " " + e);
			}
			if (!complete || mStopped) {
				file.delete();
			}
			// Null means stopDownload already took the thread and reported, so nothing more is
			// sent.
			if (mLoads.remove(mId) != null) {
				finish(complete, code);
			}
		}

		void finish(boolean complete, int code) {
			if (mControl != null) {
				try {
					mControl.onFinish(complete, code);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		}
	}
}

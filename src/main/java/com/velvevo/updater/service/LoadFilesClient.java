/*
 * Service-side implementation of ILoadClient that downloads a URL into a local file on its own
 * thread and reports progress and the final result to registered IRemoteCallback listeners. A
 * client first calls a doLoad method to get an index into mList, which reuses a pending entry with
 * the same file and URL. It then calls registerCallback with that index, which attaches the
 * listener and starts the thread the first time. The thread either accepts an existing non-empty
 * file or downloads through DownloadManager, its own progress-reporting stream, or
 * Connection.loadStreamToFile. At the end it calls valueChanged on every listener and nulls its
 * slot; stopLoading also nulls and interrupts. Static helpers build and show a progress
 * notification.
 */
package com.velvevo.updater.service;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.app.DownloadManager.Query;
import android.app.DownloadManager.Request;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.velvevo.library.utils.connection.Connection;
import com.velvevo.updater.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;

import org.apache.http.HttpEntity;
import org.apache.http.impl.client.AbstractHttpClient;

public class LoadFilesClient extends ILoadClient.Stub{
	public static final String TAG = "LoadFilesClient";
	/**
	 * Bytes per megabyte, used to format sizes in the notification text.
	 */
	private static final int SIZE_MB = 1024*1024;
	/**
	 * The slot index is the handle given to clients, so finished or stopped loads leave null
	 * instead of shrinking the list; all access synchronizes on mList.
	 */
	private final ArrayList<LoadThread> mList;
	private final Context mContext;
	
	@SuppressLint("NewApi")
	private static final String COMPLETED_DOWNLOAD = DownloadManager.ACTION_DOWNLOAD_COMPLETE;
	@SuppressLint("NewApi")
	private static final String DOWNLOAD_ID = DownloadManager.EXTRA_DOWNLOAD_ID;
	
	public LoadFilesClient(Context context){
		mList = new ArrayList<LoadFilesClient.LoadThread>();
		mContext = context;
	}
	
	private class LoadThread extends Thread{
		
		/**
		 * Written by the completion receiver or the observer on other threads, and read by
		 * loadWithManager once its sleep is interrupted; it starts false.
		 */
		private boolean result;
		private final ArrayList<IRemoteCallback> mCallbacks;
		private final String mFilename;
		private final String mUrl;
		private final boolean mUseProgress;
		/**
		 * Expected byte count; it is also the divisor for percentages in loadStreamToFile, which
		 * is only chosen when size is non-zero.
		 */
		private final int mSize;
		private final boolean mLoadWithManager;
		
		public LoadThread(String url, String filename, boolean useProgress, int size, boolean loadWithManager){
			mCallbacks = new ArrayList<IRemoteCallback>();
			mFilename = filename;
			mUrl = url;
			mUseProgress = useProgress;
			mSize = size;
			mLoadWithManager = loadWithManager;
		}
		
		public synchronized void addCallBack(IRemoteCallback cb){
			Log.w(TAG, "addCallBack " + mCallbacks.size());
			mCallbacks.add(cb);
		}
		
		public String getFilename(){
			return mFilename;
		}
		
		public String getUrl(){
			return mUrl;
		}
		
		/**
		 * TextUtils.equals treats two nulls as equal, so entries with null names can match each
		 * other.
		 */
		public boolean isAttrsEqual(String file, String url){
			return TextUtils.equals(file, mFilename) && TextUtils.equals(url, mUrl);
		}
		
		private synchronized void notifyProgress(int progress){
			for(IRemoteCallback item: mCallbacks){
				try{
					// Each listener's RemoteException is caught separately so one dead listener
					// does not stop the others from being notified.
					if(item != null){
						item.progressUpdate(progress, mFilename);
					}
				}catch(RemoteException re){
					re.printStackTrace();
				}
			}
		}
		
		public void setResult(boolean res){
			result = res;
		}
		
		@SuppressLint("NewApi")
		private boolean loadWithManager(File fileOutput){
			boolean result = false;
			// DownloadManager needs GINGERBREAD; on older systems the method returns false without
			// trying.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD){
				DownloadManager manager = (DownloadManager)mContext.getSystemService(Context.DOWNLOAD_SERVICE);
				Request request = new Request(Uri.parse(mUrl));
				request.setAllowedNetworkTypes(Request.NETWORK_MOBILE | Request.NETWORK_WIFI);
				request.setAllowedOverRoaming(false);
				request.setTitle(mContext.getPackageName());
				request.setDescription("");
				request.setDestinationUri(Uri.fromFile(fileOutput));
				
				// The hidden, notification-less options are requested only when the package holds
				// the permission for them.
				if(mContext.getPackageManager().checkPermission("android.permission.DOWNLOAD_WITHOUT_NOTIFICATION",mContext.getPackageName()) == PackageManager.PERMISSION_GRANTED )   
				{    
					request.setVisibleInDownloadsUi( false );    
			        request.setShowRunningNotification( false ); 
				}
				
				final long idDownload = manager.enqueue(request);
				final Query query = new Query();
				query.setFilterById(idDownload);
				// This cursor is the one observed; the column indexes found here are reused on the
				// fresh cursors the observer queries for the same id.
				final Cursor cursor = manager.query(query);
				final int indBytes = cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);
				final int indTotal = cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES);
				final int indErr = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
				// Runs on the main looper and re-queries the download on every change, reporting
				// failure or progress and waking the load thread on failure.
				ContentObserver observer = new ContentObserver(new Handler(mContext.getMainLooper())) {
					@Override
					public void onChange(boolean selfChange) {
						Cursor cur = manager.query(query);
						// No row means the download is gone, so the load reports -1, fails, and
						// wakes the thread.
						if((cur == null) || !cur.moveToFirst() || cur.getCount() != 1){
		            		notifyProgress(-1);
		            		setResult(false);
							interrupt();
		            	}
						
						if(cur != null && cur.moveToFirst() && cur.getCount() == 1){
							if(cur.getInt(indErr) == DownloadManager.STATUS_FAILED){
								final int reason = cur.getInt(cur.getColumnIndex(DownloadManager.COLUMN_REASON));
								Log.w(TAG, "reason failed = " + reason);
								notifyProgress(-1);
			            		setResult(false);
								interrupt();	
							}else{
								int bytes = cur.getInt(indBytes);
				            	int total = cur.getInt(indTotal);
				            	// Skips the update until the total is known and bytes have
				            	// arrived; e.g. 512000 of 2048000 bytes gives 51200000/2048000 =
				            	// 25, with 100L keeping the product in long.
				            	if((total > 0) && (bytes > 0)){
				            		int progress = (int) ((bytes * 100L) / total); 
				            		notifyProgress(progress);
				            	}
							}
						}
						if(cur != null){
							cur.close();
						}
					};
				};
				cursor.registerContentObserver(observer);
				// Data-set changes are forwarded to the same observer logic.
				cursor.registerDataSetObserver(new DataSetObserver() {
					@Override
					public void onChanged() {
						Log.w(TAG, "changed");
						observer.onChange(false);
					}
				});
				// The receiver records success or failure and interrupts this thread when the
				// system broadcasts completion for this download id.
				MyBroadcastReceiver receiver = new MyBroadcastReceiver(idDownload, this);
				mContext.registerReceiver(receiver, new IntentFilter(COMPLETED_DOWNLOAD));
				
				// Wait until the receiver or the observer interrupts this thread
				try {
					// Only an interrupt ends this wait, whether from the receiver, the observer,
					// or stopLoading; a stop leaves the result false, so the download is removed
					// below.
					Thread.sleep(Long.MAX_VALUE);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// Unregistering and closing after the wait ensures no more callbacks reach this
				// thread.
				mContext.unregisterReceiver(receiver);
				cursor.close();
				// Copies the shared field into the local variable that shadows it.
				result = this.result;
				if(!result){
					// failed or stopped: the system download goes too
					manager.remove(idDownload);
				}
			} 
			return result;			
		}
		
		/**
		 * Copies the response in 4 KB chunks and reports a percent only when the whole number
		 * changes. Success needs exactly mSize bytes; otherwise the partial file is deleted and
		 * false is returned.
		 */
		private boolean loadStreamToFile(File fileOutput){
			HttpEntity ent = null;
			InputStream is = null;
			FileOutputStream os = null;
			try {
				ent = Connection.getInputStream(Connection.getClient(), mUrl, mSize, null);
				is = ent.getContent();
				os = new FileOutputStream(fileOutput);
				int percent = 0, received = 0, totalReceived = 0;
				final byte[] data = new byte[4096];
				received = is.read(data);
				totalReceived = received;
				notifyProgress(0);
				while (received > 0) {
					os.write(data, 0, received);
					received = is.read(data);
					// The last read returns -1 at end of stream, so it is not added to the total.
					if (received >= 0) {
						totalReceived += received;
					}
					// The long multiply avoids int overflow for files above about 21 MB
					// (Integer.MAX_VALUE / 100); e.g. 250000 of 1000000 bytes gives 25.
					int tmp = (int) ((100L * totalReceived) / mSize);
					if (percent != tmp) {
						Log.d(TAG, "loadStreamToFile " + percent + "% " + fileOutput);
						percent = tmp;
						notifyProgress(percent);
					}
				}
				os.flush();
				// A stream shorter or longer than the expected size counts as a failure.
				if (totalReceived == mSize) {
					notifyProgress(100);
					return true;
				} else{
					Log.w(TAG, "loadStreamToFile() file not loaded received="
							+ totalReceived + " expected " + mSize);
					fileOutput.delete();
				}				
			} catch (Exception e) {
				e.printStackTrace();
				notifyProgress(-1);
				fileOutput.delete();
			} finally {
				// Each resource is closed on its own, with close errors swallowed, so one failure
				// does not skip the others; consumeContent drains the HTTP entity.
				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {
					}
				}
				if (os != null) {
					try {
						os.close();
					} catch (IOException e) {
					}
				}
				if(ent != null){
					try {
						ent.consumeContent();
					} catch (IOException e) {
					}
				}
			}
			return false;
		}
		
		public void run() {
			AbstractHttpClient client = Connection.getClient();
			boolean loaded = false;
			try {
				File fileLoad = new File(mFilename);
				// A non-empty existing file counts as loaded without downloading; a zero-length
				// file is fetched again.
				if (fileLoad.exists()
						&& (fileLoad.length() > 0)) {
					loaded = true;
				} else {
					if(mLoadWithManager){
						loaded = loadWithManager(fileLoad);
					}else{
						if(mUseProgress){
							loaded = loadStreamToFile(fileLoad);
						}else{
							loaded = Connection.loadStreamToFile(client, mUrl, fileLoad);
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				notifyProgress(-1);
			} catch (Throwable e) {
				e.printStackTrace();
				notifyProgress(-1);
			}
			Log.w(TAG, "loaded = " + loaded + " " + mUrl + " " + mCallbacks.size());
			// Holding mList makes a racing registerCallback either land in mCallbacks before this
			// loop or find the slot already null.
			synchronized (mList) {
				for(IRemoteCallback item: mCallbacks){
					try {
						item.valueChanged(mFilename, loaded);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				// the slot stays, so that the indexes of the other loads hold
				Collections.replaceAll(mList, this, null);
			}
		}
	}
	
	@Override
	public int doLoadContentProgress(String url, String filename, int size) throws RemoteException {
		return loadFile(url, filename, size, false);
	}
	
	private int loadFile(String url, String filename, int size,
			boolean loadWithManager) {
		// Returns the index of a pending entry for the same file and URL, or appends a new
		// unstarted thread and returns its index; e.g. with [A, null], a new request returns 2.
		// The thread only starts in registerCallback.
		int i = 0, count;		
		synchronized (mList) {
			count = mList.size();
			for (i = 0; i < count; i++) {
				if (mList.get(i) != null && mList.get(i).isAttrsEqual(filename, url)) {
					break;
				}
			}
			if (i == count) {
				synchronized (mList) {
					LoadThread thread = new LoadThread(url, filename,
							size != 0, size, loadWithManager);
					mList.add(thread);
				}
			}
		}
		return i;
	}
	
	@Override
	public int doLoadContent(String url, String filename) throws RemoteException{
		// Size 0 disables progress, so the plain Connection download path is used.
		return doLoadContentProgress(url, filename, 0);
	}

	@SuppressLint("NewApi")
	@Override
	public int doLoadWithManager(String url, String filename, int size) throws RemoteException{
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD){
			return loadFile(url, filename, size, true);
		}
		// Below GINGERBREAD it falls back to the streaming paths chosen by size.
		return loadFile(url, filename, size, false);
	}

	@Override
	public void registerCallback(IRemoteCallback cb, int index) throws RemoteException {
		if(index >= 0){
			synchronized (mList) {
				if(!mList.isEmpty()){
					if(mList.size() > index && mList.get(index) != null){
						mList.get(index).addCallBack(cb);
						if(!mList.get(index).isAlive()){
							mList.get(index).start();
						}
					}
				}		
			}
		}
	}
	
	@Override
	public void stopLoading(int index) throws RemoteException {
		Log.w(TAG, "stopLoading index=" + index);
		if(index >= 0){
			synchronized (mList) {
				if(mList.size() > index && mList.get(index) != null){
					Log.i(TAG, "stopLoading for " + mList.get(index).getFilename() + " " + mList.get(index).getUrl());
					mList.get(index).interrupt();
					mList.set(index, null);
				}			
			}
		}
	}
	
	private static class MyBroadcastReceiver extends BroadcastReceiver{
		private final long idDownload;
		private final LoadThread mThread;
		
		public MyBroadcastReceiver(long downloadID, LoadThread loadThread){
			idDownload = downloadID;
			mThread = loadThread;
		}
		
		@SuppressLint("NewApi")
		@Override
		public void onReceive(Context context, Intent intent) {
			// The completion broadcast is shared by all downloads, so only the matching id is
			// handled.
			long idFinished = intent.getExtras().getLong(DOWNLOAD_ID);
			if(idFinished == idDownload){
				// the broadcast also comes for a failed or removed download
				Cursor cur = ((DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE)).query(new Query().setFilterById(idDownload));
				// Success requires STATUS_SUCCESSFUL; a missing row or any other status records
				// failure.
				mThread.setResult(cur != null && cur.moveToFirst()
						&& cur.getInt(cur.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_SUCCESSFUL);
				if(cur != null){
					cur.close();
				}
				// Wakes the load thread from its indefinite sleep in loadWithManager.
				mThread.interrupt();
			}
		}		
	}
	
	public static void cancelNotification(int idNotify, Context c){
		final NotificationManager notificationmanager = (NotificationManager)c.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationmanager.cancel(idNotify);
	}
	
	@SuppressLint("NewApi")
	@SuppressWarnings("deprecation")
	public static Notification getNotification(Notification notification, Intent intentClick, Context context, int percent, int sizeBytes){
		// Request code 0 with FLAG_UPDATE_CURRENT makes every call reuse and update the same
		// pending intent, falling back to an empty Intent.
		final PendingIntent contentIntent = PendingIntent.getActivity(context, 0, (intentClick != null) ? intentClick : new Intent(), PendingIntent.FLAG_UPDATE_CURRENT);
		// Computed in long to avoid overflow; e.g. 10485760 bytes at 30% gives 3145728, shown as
		// "3.00MB/10.00MB".
		final int doneSize = (int) ((sizeBytes * (long) percent) / 100);
		// String.format uses the default locale, so the decimal separator follows the device
		// settings.
		String allSize = String.format("%.2f", ((float)sizeBytes) / SIZE_MB) + "MB";
		String done = String.format("%.2f", ((float)doneSize) / SIZE_MB) + "MB";
		String doneAll = done + "/" + allSize;
		
		// Before ICE_CREAM_SANDWICH the passed notification is reused with a custom RemoteViews
		// layout; later versions ignore it and build a new one with a native progress bar.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH){
			if(notification == null){
				notification = new Notification();
			}
			notification.icon = R.drawable.icon;
			notification.tickerText = context.getString(R.string.app_name);
		    notification.when = System.currentTimeMillis();
		    RemoteViews contentView = new RemoteViews(context.getPackageName(), R.layout.notification_download);
            contentView.setViewVisibility(R.id.layout_notif_progress, View.VISIBLE);
            contentView.setViewVisibility(R.id.txt_description_state, View.GONE);
            final String textProgress = context.getText(R.string.downloading) + " " + context.getText(R.string.app_name) + " " + percent + "% " + doneAll;
            contentView.setTextViewText(R.id.text_caption, textProgress);
            contentView.setProgressBar(R.id.download_progressbar_notification, 100, percent, false);
            contentView.setTextViewText(R.id.text_procent_download, percent + "%");
			
			notification.contentIntent = contentIntent;
			notification.contentView = contentView;
		} else{
			final String textProgress = context.getText(R.string.downloading) + " " + context.getText(R.string.app_name) + " " + percent + "% " + doneAll;
			Notification.Builder builder = new Notification.Builder(context)
												.setSmallIcon(R.drawable.icon)
												.setContentIntent(contentIntent)
												.setContentText(textProgress)
												.setContentTitle(context.getString(R.string.downloading))
												.setProgress(100, percent, false);
			notification = builder.getNotification();
		}
		return notification;
	}
	
	public static void showNotification(int idNotify, Intent intentClick, Context context, int percent, int size){
		final NotificationManager notificationmanager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Cancels before notifying, so each call posts a freshly built notification under the same
		// id.
		notificationmanager.cancel(idNotify);
		Notification notif = getNotification(null, intentClick, context, percent, size);
		notificationmanager.notify(idNotify, notif);
	}
}

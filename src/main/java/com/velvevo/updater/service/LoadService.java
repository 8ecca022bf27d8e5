/*
 * Hosts one LoadFilesClient shared by every binding and counts active bindings, stopping itself
 * once the last client unbinds.
 */
package com.velvevo.updater.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class LoadService extends Service {
	
	private LoadFilesClient mBinder;
	private int mBindings = 0;
	
	@Override
	public void onCreate() {
		super.onCreate();
		mBinder = new LoadFilesClient(this);
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		mBindings++;
		return mBinder;
	}
	
	@Override
	public boolean onUnbind(Intent intent) {
		mBindings--;
		if(mBindings == 0){
			stopSelf();
		}
		return true;
	}
}

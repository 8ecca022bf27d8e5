/*
 * Process-wide singleton that binds to LoadService and relays its ILoadClient results to app code.
 * Binding starts in the constructor; getClient returns null and binds again until
 * onServiceConnected has stored the binder. Callers register a pair with setActionInterfaces: the
 * first runs when the binding is ready (at once if already bound), the second receives results and
 * progress. mCallbackStub is the listener passed to the service; it turns binder-thread calls into
 * Messages for IncomingHandler, on the looper of the thread that first called getInstance.
 */
package com.velvevo.updater.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import java.util.ArrayList;

public class LoadHelper {
	
	private static LoadHelper sHelper;
	private static final String TAG = "LoadHelper";
	
	private ILoadClient mBinder;
	private Context mContext;
	private boolean mWasBound = false;
	private final MyServiceConnection mServiceConnection = new MyServiceConnection();
	/**
	 * Index i in both lists belongs to the registration whose id is i + 1.
	 */
	private final ArrayList<PerformActionFinish> mBindingFinisherList = new ArrayList<PerformActionFinish>();
	private final ArrayList<PerformActionFinish> mActionPerformerList = new ArrayList<PerformActionFinish>();
	
	public interface PerformActionFinish{
		public void onActionPerformed(Object ... objects);
	}
	
	/**
	 * Reset only when the singleton is created; each registration's id equals the list size after
	 * adding it.
	 */
	private static int counterIds = 0; 
	
	public final IRemoteCallback mCallbackStub = new IRemoteCallback.Stub() {
		@Override
		public void valueChanged(String filename, boolean result) throws RemoteException {
			Log.w(TAG, "valueChanged sendMessage " + result + " " + filename);
			// what is 1 for success and 0 for failure; progress uses -1 with the percent in arg1,
			// which handleMessage tells apart by sign.
			mHandler.sendMessage(
					Message.obtain(null, result ? 1 : 0, filename));		
		}
		
		@Override
		public void progressUpdate(int progress, String filename) {
			mHandler.sendMessage(
					Message.obtain(null, -1, progress, 0, filename));		
		}
	};
	
	private final IncomingHandler mHandler = new IncomingHandler();
	
	/**
	 * Synchronized so concurrent first calls create a single instance.
	 */
	public static synchronized LoadHelper getInstance(Context context){
		if(sHelper == null){
			counterIds = 0;
			sHelper = new LoadHelper(context);
		}
		return sHelper;		
	}
	
	private LoadHelper(Context context){
		// Holding the application context keeps the singleton from retaining an activity.
		mContext = context.getApplicationContext();
		mServiceConnection.performBind();
	}
	
	public ILoadClient getClient(){
		if(!mWasBound){
			mServiceConnection.performBind();
			return null;
		}
		return mBinder;
	}
		
	private class IncomingHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			Log.w(TAG, "handleMessage " + msg);
			if(msg.what >= 0){
				// Results reach every action listener as (filename, Boolean) and progress as
				// (filename, Integer), so listeners tell them apart by argument type.
				performAction((String)msg.obj, msg.what == 1);
			} else{
				Log.w(TAG, "progress is " + msg.arg1 + "%");
				performProgressUpdate(msg.arg1, (String)msg.obj);
			}
		}
	}
	
	private void performAction(String fileName, boolean success){
		for(PerformActionFinish actionPerformer: mActionPerformerList){
			if(actionPerformer != null){
				System.out.println("LoadHelper performAction " + actionPerformer + " " + fileName + " " + success);
				actionPerformer.onActionPerformed(fileName ,success);
			} else{
				Log.w(TAG, "performAction error!");
			}
		}
	}
	
	private void performProgressUpdate(int progress, String filename){
		for(PerformActionFinish actionPerformer: mActionPerformerList){
			if(actionPerformer != null){
				System.out.println("LoadHelper performAction " + actionPerformer + " " + filename + " " + progress);
				actionPerformer.onActionPerformed(filename ,progress);
			} else{
				Log.w(TAG, "performAction error!");
			}
		}
	}
	
	/**
	 * If already bound, binderFinished runs immediately on the caller's thread; otherwise it waits
	 * for onServiceConnected.
	 */
	public synchronized int setActionInterfaces(PerformActionFinish binderFinished, PerformActionFinish actionOnDone){
		counterIds++;
		mBindingFinisherList.add(binderFinished);
		mActionPerformerList.add(actionOnDone);
		if(mWasBound){
			binderFinished.onActionPerformed();
		}
		return counterIds;
	}
	
	public int removeActionInterfaces(PerformActionFinish binderFinished, PerformActionFinish actionOnDone){
		mBindingFinisherList.remove(binderFinished);
		mActionPerformerList.remove(actionOnDone);
		return 0;		
	}
	
	public void removeActionInterfaces(int id){
		// Uses the id from setActionInterfaces and nulls the entries instead of removing them, so
		// later ids keep pointing at their own slots.
		mBindingFinisherList.set(id - 1, null);
		mActionPerformerList.set(id - 1, null);
	}
	
	private class MyServiceConnection implements ServiceConnection{						
		public void onServiceDisconnected(ComponentName className) {
			mWasBound = false;
			mBinder = null;
		}
		
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			Log.w(TAG, "onServiceConnected");
			mWasBound = true;
			mBinder = ILoadClient.Stub.asInterface(service);
			// Every registered binding listener is told once the binder is available; cleared
			// slots are skipped.
			for(PerformActionFinish actionPerformer: mBindingFinisherList){
				if(actionPerformer != null){
					actionPerformer.onActionPerformed();
				}
			}
		}
		
		public synchronized void performBind(){
			Log.w(TAG, "performBind try bind");
			// BIND_AUTO_CREATE creates the service if it is not running; the result arrives
			// asynchronously in onServiceConnected.
			boolean ok = mContext.bindService(new Intent(mContext, LoadService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
			Log.w(TAG, "performBind bound = " + ok);
		}
	}	
}

/*
 * Binds to an Android service and turns its IBinder into the typed interface T by reflectively
 * calling the static asInterface(IBinder) of the given stub class. bindService waits on the
 * wrapper's monitor for up to ten seconds. The inner Connector's onServiceConnected stores the
 * interface in mService and notifies that monitor, which ends the wait early. An optional listener
 * is told of connection results and of disconnects. unbindService releases the binding and drops
 * the Connector, so the next bindService starts with a fresh one.
 */
package com.velvevo.library.utils.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import java.lang.reflect.Method;

/**
 * 
 *Simplification of Service-Activity binding
 *
 */
public class BindServiceWrapper<T> {
    
    private static final String TAG = "BindServiceWrapper";

//T interface        
    private T mService;
    
    private Context mContext;
    private Intent mIntent;
    /**
     * Must declare a public static asInterface(IBinder) method, as AIDL-generated Stub classes do;
     * otherwise the reflective lookup throws and mService stays null.
     */
    private Class<T> mStubClass;
    /**
     * Created lazily by bindService and set to null by unbindService; the same instance is handed
     * to Context.bindService and Context.unbindService.
     */
    private Connector mConnector;
    private IConnectionChange mChanger;

    public interface IConnectionChange {
        void onConnectionChanged(boolean isConnected);
    }

    public void setConnectionChanger(IConnectionChange changer) {
        mChanger = changer;
    }
        
    public BindServiceWrapper(Context context, Intent intent, Class<T> stubClass) {
        mContext = context;
        mIntent = intent;
        mStubClass = stubClass;
    }
        
    public T getService() {
        Log.d(TAG, "getService(): service= " + mService);
        return mService;
    }     
   
    public boolean bindService() {
    	
        // Defaults to unbinding when no service arrives within the wait.
        return bindService(true);
    }

    public synchronized boolean bindService(boolean needUnbind) {
    	
        boolean result = true;
        // An already connected service short-circuits to true without binding again.
        if(mService == null) {
            Log.d(TAG, "bindService(): context = " + mContext.toString());
            try{
                if(mConnector == null) {
                    mConnector = new Connector();
                }
                mConnector.waitForConnection();
            }
            catch(Exception e) {
                Log.d(TAG, "bindService(): " + e);
                return false;
            }
            // With needUnbind false the result stays true even if no service arrived. The binding
            // is left in place, so a later onServiceConnected can still fill mService.
            if(mService == null && needUnbind) {
                Log.d(TAG, "Impossible to bind to plug-in!...");
                try {
                    mContext.unbindService(mConnector);
                } catch (Exception e) {
                    Log.w(TAG, "bindService " + e.getLocalizedMessage());
                }
                result = false;
            }
            
        }

        return result;
    }

    public void unbindService() {
        try{
            // mService is cleared only when unbinding succeeds, but the Connector is always
            // dropped in finally.
            mContext.unbindService(mConnector);
            mService = null;
        }
        catch(Exception e) {
            Log.d(TAG, "unbindService(): " + e);
        }
        finally{
            mConnector = null;
        }
        
    }

    // ------------------------------------------------------------------------

    private final class Connector implements ServiceConnection  {

        public void onServiceConnected(ComponentName className,
                IBinder service) {
        	Log.d(TAG, "Service connected");
        	Log.d(TAG, "Class:"+className+"\nservice:"+service);
            try{
                Method asInterface = mStubClass.getMethod("asInterface", IBinder.class);
                // Passing null as the receiver works because asInterface is static. A null result
                // makes the listener hear false. A reflection failure leaves mService null and
                // skips the listener entirely.
                mService = (T) asInterface.invoke(null, service);
                if(mChanger != null) {
                    mChanger.onConnectionChanged(mService != null);
                }
            }
            catch(Exception e) {
            	e.printStackTrace();
            }
            try{
                // wake up the thread waiting in waitForConnection()
                synchronized(BindServiceWrapper.this) {
                    BindServiceWrapper.this.notify();
                }
            }
            catch(Exception e) {
                Log.e(TAG, "onServiceConnected(): Exception:" + e);
            }
        }
        
        public void onServiceDisconnected(ComponentName className) {
            // This is called when the connection with the service has been
            // unexpectedly disconnected -- that is, its process crashed.
            Log.d(TAG, "Service disconnected. className:"+className);
            // Clearing mService makes the next bindService call attempt a new bind.
            mService = null;
            if(mChanger != null) {
                mChanger.onConnectionChanged(false);
            }
        }

        public void waitForConnection() {
            try{
                // mConnector is this same instance here, since bindService assigns it before
                // calling this method.
                mContext.bindService(mIntent, mConnector, Context.BIND_AUTO_CREATE);
                synchronized(this) {
                    try{
                        // the wrapper's monitor is held by the synchronized bindService(boolean)
                        BindServiceWrapper.this.wait(10000);
                    }
                    catch(Exception e) {
                        e.printStackTrace();
                    }
                }
                Log.d(TAG, "Waiting is finished");
            }
            catch(Exception e) {
                Log.e(TAG, "waitForConnection(): Exception:" + e);
            }
        }


    }
}

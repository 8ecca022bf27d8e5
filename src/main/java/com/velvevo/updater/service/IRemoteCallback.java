/*
 * Defines the Binder contract through which a loading service reports finished loads and progress
 * to a listener that may live in another process. On the sending side, Proxy packs the arguments
 * into a Parcel and fires a one-way transaction. On the receiving side, Stub.onTransact unpacks
 * them in the same order and dispatches to the implemented methods. asInterface decides between
 * calling a local object directly and wrapping a remote binder in a Proxy.
 */
package com.velvevo.updater.service;

import android.os.IBinder;
import android.os.RemoteException;

public interface IRemoteCallback extends android.os.IInterface {
	
	public static abstract class Stub extends android.os.Binder
			implements IRemoteCallback {
		/**
		 * Every parcel starts with this token, and enforceInterface checks it, so both sides must
		 * use the identical string.
		 */
		private static final String DESCRIPTOR = "com.velvevo.updater.service.IRemoteCallback";

		/**
		 * The codes are offsets from FIRST_CALL_TRANSACTION and are shared by Proxy and onTransact
		 * to pick the method.
		 */
		static final int TRANSACTION_valueChanged = (IBinder.FIRST_CALL_TRANSACTION + 0);
		static final int TRANSACTION_progressUpdate = (IBinder.FIRST_CALL_TRANSACTION + 1);
		
		public Stub() {
            // Registering the descriptor lets queryLocalInterface return this very object when
            // caller and implementation share a process.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder, the stub itself when it is local (so calls skip
         * parceling), otherwise a Proxy that transacts.
         */
        public static IRemoteCallback asInterface(IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof IRemoteCallback))) {
                return ((IRemoteCallback) iin);
            }
            return new Stub.Proxy(obj);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }
		
        @Override
        public boolean onTransact(int code, android.os.Parcel data,
                android.os.Parcel reply, int flags)
                throws android.os.RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    // Answers the framework's descriptor query so callers can check which
                    // interface the binder implements.
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_valueChanged: {
                    data.enforceInterface(DESCRIPTOR);
                    java.lang.String _arg0;
                    _arg0 = data.readString();
                    // The boolean travels as an int, non-zero meaning true, matching the 0/1
                    // written by Proxy.valueChanged.
                    boolean result = (data.readInt() != 0);
                    this.valueChanged(_arg0, result);
                    return true;
                }
                case TRANSACTION_progressUpdate: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg1;
                    // Reads the int before the string because Proxy.progressUpdate writes them in
                    // that order; swapping either side would misread the parcel.
                    _arg1 = data.readInt();
                    java.lang.String _arg0;
                    _arg0 = data.readString();
                    this.progressUpdate(_arg1, _arg0);
                   return true; 
                }
            }
            // Unknown codes fall through to the Binder default handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IRemoteCallback {
            private android.os.IBinder mRemote;

            Proxy(android.os.IBinder remote) {
                mRemote = remote;
            }

            @Override
            public android.os.IBinder asBinder() {
                return mRemote;
            }

            public java.lang.String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }
            
            @Override
        	public void valueChanged(String filename, boolean result)
        			throws RemoteException {
            	android.os.Parcel _data = android.os.Parcel.obtain();
            	try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(filename);
                    _data.writeInt(((result == false) ? (0) : (1)));
                    // FLAG_ONEWAY with a null reply parcel means the caller does not wait for the
                    // listener to run and reads nothing back.
                    mRemote.transact(Stub.TRANSACTION_valueChanged, _data, null,
                            android.os.IBinder.FLAG_ONEWAY);
                } finally {
                    // Recycling in finally returns the parcel to the pool even when transact
                    // throws.
                    _data.recycle();
                }
        	}
            
            @Override
        	public void progressUpdate(int progress, String filename)
        			throws RemoteException {
            	android.os.Parcel _data = android.os.Parcel.obtain();
            	try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(progress);
                    _data.writeString(filename);
                    mRemote.transact(Stub.TRANSACTION_progressUpdate, _data, null,
                            android.os.IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
        	}
		}
    }

	/**
     * Called when loading of the file has finished, successfully or not.
     */
    public void valueChanged(String filename, boolean result) throws RemoteException;
    
    /**
     * Called with the current loading progress in percent, -1 on error.
     */
    public void progressUpdate(int progress, String filename) throws RemoteException;
}

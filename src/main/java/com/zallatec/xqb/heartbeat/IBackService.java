/*
 * Defines a Binder interface with one call, sendHeartbeat, which carries two strings across
 * processes and returns a boolean. Stub is the receiving side: a service subclasses it and
 * implements sendHeartbeat, and onTransact unpacks incoming parcels into that call. Proxy is the
 * calling side: it packs the same two strings in the same order, sends them under the shared
 * transaction code and reads back the result. asInterface chooses between the two, so callers in
 * the service's own process skip parceling entirely.
 */
package com.zallatec.xqb.heartbeat;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IBackService extends IInterface {
    static abstract class Stub extends Binder implements IBackService{

        private static final String DESCRIPTOR="com.zallatec.xqb.heartbeat.IBackService";

        public Stub(){
            // Registering the descriptor is what lets queryLocalInterface in asInterface hand back
            // this object directly to same-process callers.
            this.attachInterface(this,DESCRIPTOR);
        }

        public static IBackService asInterface(IBinder obj){
            if((obj==null)){
                return null;
            }
            IInterface iin=obj.queryLocalInterface(DESCRIPTOR);
            if(((iin!=null)&&(iin instanceof IBackService))){
                return ((IBackService)iin);
            }
            // A remote binder gets a new Proxy on every call; nothing is cached.
            return new IBackService.Stub.Proxy(obj);
        }

        public IBinder asBinder(){
            return this;
        }

        @Override
        public boolean onTransact(int code,Parcel data,Parcel reply,int flags) throws RemoteException{
            switch(code){

                case INTERFACE_TRANSACTION:{
                    reply.writeString(DESCRIPTOR);
                    return true;
                }

                case 1:{
                    // The two readString calls must match the Proxy's write order: data first,
                    // then type.
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result=this.sendHeartbeat(data.readString(),data.readString());
                    reply.writeNoException();
                    // The boolean travels as an int, 1 or 0, and Proxy treats any non-zero value
                    // as true.
                    reply.writeInt(((_result)?(1):(0)));
                    return true;
                }

                default:{
                    return super.onTransact(code,data,reply,flags);
                }
            }
        }

        private static class Proxy implements IBackService{
            private IBinder mRemote;

            Proxy(IBinder remote){
                mRemote=remote;
            }

            public IBinder asBinder(){
                return mRemote;
            }

            public boolean sendHeartbeat(String data,String type) throws RemoteException{
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;
                try{
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(data);
                    _data.writeString(type);
                    mRemote.transact(Stub.TRANSACTION_sendHeartbeat, _data, _reply, 0);
                    // Consumes the no-exception header written by writeNoException, or rethrows an
                    // exception reported by the remote side, before the result int is read.
                    _reply.readException();
                    _result=((0!=_reply.readInt())?(true):(false));
                }finally{
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
        }
        /**
         * FIRST_CALL_TRANSACTION is 1, so this equals the literal case 1 in onTransact, and the
         * two must stay equal.
         */
        static final int TRANSACTION_sendHeartbeat=(IBinder.FIRST_CALL_TRANSACTION+0);
    }
    public boolean sendHeartbeat(String data,String type) throws RemoteException;
}

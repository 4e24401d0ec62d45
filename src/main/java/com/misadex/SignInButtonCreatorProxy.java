/*
 * Client-side binder proxy for the sign-in button creator interface. It writes a wrapper and a
 * config into a parcel, sends transaction code 2, and converts the binder in the reply to an
 * ObjectWrapper.
 */
package com.misadex;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.common.internal.zax;

public final class SignInButtonCreatorProxy extends ProxyBase implements IInterface {
    public SignInButtonCreatorProxy(IBinder iBinder) {
        super(iBinder, "com.google.android.gms.common.internal.ISignInButtonCreator");
    }

    public final ObjectWrapper createSignInButton(ObjectWrapper objectWrapper, zax config) throws RemoteException {
        Parcel data = obtainAndWriteInterfaceToken();
        ParcelWriter.writeStrongInterface(data, objectWrapper);
        // Arguments are written in the order the remote side must read them: wrapper first, then
        // config.
        ParcelWriter.writeParcelable(data, config);
        Parcel reply = transactAndReadException(2, data);
        // The reply is read only after the transaction returns.
        ObjectWrapper result = ObjectWrapper.Stub.asInterface(reply.readStrongBinder());
        // The reply is recycled only after the binder is read, and must not be used afterward.
        reply.recycle();
        return result;
    }
}

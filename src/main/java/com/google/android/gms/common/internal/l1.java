/*
 * Client-side binder proxy for the IAccountAccessor interface. o() sends transaction 2 with the
 * request parcel from e(), then reads an Account from the reply through its Parcelable CREATOR.
 */
package com.google.android.gms.common.internal;

import android.accounts.Account;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public final class l1 extends d.a.a.a.c.b.a implements i
{
    l1(final IBinder binder) {
        super(binder, "com.google.android.gms.common.internal.IAccountAccessor");
    }
    
    @Override
    public final Account o() throws RemoteException {
        final Parcel reply = this.d(2, this.e());
        final Account account = d.a.a.a.c.b.c_2.a(reply, Account.CREATOR);
        // The reply is recycled only after the Account has been read out of it.
        reply.recycle();
        return account;
    }
}

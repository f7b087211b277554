package com.google.android.gms.common.internal;

import android.accounts.Account;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Stand-in for Google Play services' interface of this name, written from its callers: the
 * account accessor, which gives the account to use.
 */
public interface i extends IInterface
{
    Account o() throws RemoteException;
}

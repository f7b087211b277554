/*
 * A local binder answers the accessor transaction, and the test expects the account from its reply
 * to be what o() returns.
 */
package com.google.android.gms.common.internal;

import static org.junit.Assert.assertEquals;

import android.accounts.Account;
import android.os.Binder;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AccountAccessorTest {
    @Test
    public void returnsTheAccountThatTheBinderReplies() throws Exception {
        final Account account = new Account("a@b.c", "com.google");
        Binder accessor = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
                // Asserting here fails the test if any transaction other than 2 arrives.
                assertEquals(2, code);
                data.enforceInterface("com.google.android.gms.common.internal.IAccountAccessor");
                // The reply carries the no-exception header first and then the account, in the
                // order AIDL replies use.
                reply.writeNoException();
                d.a.a.a.c.a.c_2.b(reply, account);
                return true;
            }
        };
        assertEquals(account, new l1(accessor).o());
    }
}

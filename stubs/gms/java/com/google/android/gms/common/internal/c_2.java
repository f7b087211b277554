package com.google.android.gms.common.internal;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;

import com.google.android.gms.common.api.internal.j;

/**
 * Stand-in for Google Play services' class of this name, written from its callers: the client of a
 * Play services service. It binds the service that E() names in Play services' package, with the
 * extras z(), and keeps the interface that r() makes of its binder for C().
 */
public abstract class c_2
{
    private final Context a;
    private final com.google.android.gms.common.api.internal.d_2 b;
    private final j c;
    private IInterface e;
    private final ServiceConnection f = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder binder) {
            c_2.this.e = c_2.this.r(binder);
            c_2.this.b.a();
        }
        
        @Override
        public void onServiceDisconnected(final ComponentName name) {
            c_2.this.e = null;
        }
    };
    
    protected c_2(final Context context, final com.google.android.gms.common.api.internal.d_2 callbacks, final j listener) {
        this.a = context;
        this.b = callbacks;
        this.c = listener;
    }
    
    // The action that starts the service
    protected abstract String E();
    
    // The service interface made of its binder
    protected abstract IInterface r(IBinder binder);
    
    // The extras of the service binding
    protected abstract Bundle z();
    
    // Connects: binds the service; the callbacks hear when it is connected, the listener when it cannot be bound
    public final void a() {
        final Intent intent = new Intent(this.E()).setPackage("com.google.android.gms").putExtras(this.z());
        if (!this.a.bindService(intent, this.f, Context.BIND_AUTO_CREATE)) {
            this.c.a();
        }
    }
    
    // The service interface, once connected
    public final IInterface C() {
        return this.e;
    }
}

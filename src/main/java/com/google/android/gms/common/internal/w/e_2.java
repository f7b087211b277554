/*
 * Service client for the client telemetry service. The d_2 API creates it through its builder. D
 * gives the binder interface descriptor and E the action used to start the service. r turns the
 * returned binder into the proxy a that b_2 later calls. z supplies the bundle taken from the
 * clientSettings held since construction.
 */
package com.google.android.gms.common.internal.w;

import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import com.google.android.gms.common.Feature;
import com.google.android.gms.common.api.internal.j;
import com.google.android.gms.common.internal.g;
import com.google.android.gms.common.internal.u;

public final class e_2 extends g
{
    private final u clientSettings;
    
    public e_2(final Context context, final Looper looper, final com.google.android.gms.common.internal.d_2 settings, final u clientSettings, final com.google.android.gms.common.api.internal.d_2 callbacks, final j listener) {
        // The clientSettings are kept only so that z() can read their bundle.
        super(context, looper, 270, settings, callbacks, listener);
        this.clientSettings = clientSettings;
    }
    
    @Override
    protected final String D() {
        return "com.google.android.gms.common.internal.service.IClientTelemetryService";
    }
    
    @Override
    protected final String E() {
        return "com.google.android.gms.common.telemetry.service.START";
    }
    
    @Override
    protected final boolean H() {
        return true;
    }
    
    @Override
    public final int p() {
        return 203400000;
    }
    
    @Override
    protected final IInterface r(final IBinder binder) {
        // A null binder yields no interface.
        if (binder == null) {
            return null;
        }
        // When the binder lives in this process and its local interface is already a proxy a, that
        // object is reused. Otherwise a new proxy wraps the binder.
        final IInterface queryLocalInterface = binder.queryLocalInterface("com.google.android.gms.common.internal.service.IClientTelemetryService");
        IInterface service;
        // The check uses proxy a because b_2 casts C() to it.
        if (queryLocalInterface instanceof com.google.android.gms.common.internal.w.a) {
            service = queryLocalInterface;
        }
        else {
            service = new com.google.android.gms.common.internal.w.a(binder);
        }
        return service;
    }
    
    @Override
    public final Feature[] u() {
        return d.a.a.a.c.a.d_2.b;
    }
    
    @Override
    protected final Bundle z() {
        // The bundle is fetched from clientSettings on every call rather than cached.
        return this.clientSettings.d();
    }
}

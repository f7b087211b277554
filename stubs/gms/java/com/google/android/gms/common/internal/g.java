package com.google.android.gms.common.internal;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.common.Feature;
import com.google.android.gms.common.api.internal.j;

/**
 * Stand-in for Google Play services' class of this name, written from its callers: the client of a
 * Play services service with what a subclass tells of it. The looper, the service id and the
 * settings are taken as given; nothing here reads them, nor D(), H(), p() or u().
 */
public abstract class g extends c_2
{
    protected g(final Context context, final Looper looper, final int serviceId, final d_2 settings, final com.google.android.gms.common.api.internal.d_2 callbacks, final j listener) {
        super(context, callbacks, listener);
    }
    
    // The descriptor of the service interface
    protected abstract String D();
    
    protected abstract boolean H();
    
    public abstract int p();
    
    // The features that the client offers
    public abstract Feature[] u();
}

/*
 * Client-side binder proxy for the IClientTelemetryService interface. D writes the request r into
 * a parcel obtained from d() and sends it as transaction 1 through g().
 */
package com.google.android.gms.common.internal.w;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;

import com.google.android.gms.common.internal.r;

public final class a extends d.a.a.a.c.a.a implements IInterface
{
    a(final IBinder binder) {
        super(binder, "com.google.android.gms.common.internal.service.IClientTelemetryService");
    }
    
    public final void D(final r request) {
        final Parcel data = this.d();
        d.a.a.a.c.a.c_2.b(data, request);
        this.g(1, data);
    }
}

package com.google.android.gms.common.internal.w;

import com.google.android.gms.common.api.internal.l;
import com.google.android.gms.common.internal.r;

// Sends the request through the bound telemetry service and completes the task
public final class b_2 implements l
{
    public final r a;
    
    public b_2(final r request) {
        this.a = request;
    }
    
    @Override
    public final void a(final Object client, final Object result) {
        final r request = this.a;
        // The client must be an e_2, whose binder wrapper from r() is always an a.
        final com.google.android.gms.common.internal.c_2 serviceClient = (e_2)client;
        final d.a.a.a.e.e_2 taskSource = (d.a.a.a.e.e_2)result;
        final int flags = d_2.n_3;
        ((a)serviceClient.C()).D(request);
        taskSource.c(null);
    }
}

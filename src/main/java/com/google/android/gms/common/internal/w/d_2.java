/*
 * Public entry point for client telemetry. The static block builds the API descriptor from a fresh
 * client key and the c_2 builder. a(r) packages the request into a call that runs b_2 on the
 * connected e_2 client and submits it through c(). The returned task completes once b_2 has sent
 * the request.
 */
package com.google.android.gms.common.internal.w;

import android.content.Context;

import com.google.android.gms.common.api.internal.n;
import com.google.android.gms.common.internal.r;
import com.google.android.gms.common.internal.t;
import com.google.android.gms.common.internal.u;
import com.google.android.gms.tasks.Task;

public final class d_2 extends com.google.android.gms.common.api.e_2<u> implements t
{
    public static final int n_3;
    private static final com.google.android.gms.common.api.a.g<e_2> CLIENT_KEY;
    private static final com.google.android.gms.common.api.a.a_2<e_2, u> CLIENT_BUILDER;
    private static final com.google.android.gms.common.api.a<u> API;
    
    static {
        n_3 = 0;
        CLIENT_KEY = new com.google.android.gms.common.api.a.g<>();
        CLIENT_BUILDER = new c_2();
        // The API is registered as "ClientTelemetry.API" with builder c_2 and client key CLIENT_KEY.
        API = new com.google.android.gms.common.api.a<>("ClientTelemetry.API", CLIENT_BUILDER, CLIENT_KEY);
    }
    
    public d_2(final Context context, final u clientSettings) {
        // Every instance shares the single static API descriptor and passes the clientSettings
        // through to the base class.
        super(context, API, clientSettings, com.google.android.gms.common.api.e_2.a.a);
    }
    
    @Override
    public final Task<Void> a(final r request) {
        // The call passes d_2.a, false and a b_2 holding the request to the builder, and builds it
        // with a().
        final n.a builder = n.a();
        builder.d(d.a.a.a.c.a.d_2.a);
        builder.c(false);
        builder.b(new b_2(request));
        return this.c(builder.a());
    }
}

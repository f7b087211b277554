package com.google.android.gms.common.internal.w;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.common.api.internal.j;
import com.google.android.gms.common.internal.u;

/**
 * Stand-in for Google Play services' class of this name, written from its callers: the builder of
 * the client telemetry API's client (e_2).
 */
final class c_2 extends com.google.android.gms.common.api.a.a_2<e_2, u>
{
    @Override
    public final e_2 a(final Context context, final Looper looper, final com.google.android.gms.common.internal.d_2 settings, final u options, final com.google.android.gms.common.api.internal.d_2 callbacks, final j listener) {
        return new e_2(context, looper, settings, options, callbacks, listener);
    }
}

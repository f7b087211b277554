package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.common.api.internal.j;

/**
 * Stand-in for Google Play services' class of this name, written from its callers: an API, named,
 * with the builder of its client (a_2) and the key of that client (g).
 */
public final class a<O>
{
    private final String a;
    private final a_2<?, O> b;
    private final g<?> c;
    
    public <C extends com.google.android.gms.common.internal.c_2> a(final String name, final a_2<C, O> builder, final g<C> key) {
        this.a = name;
        this.b = builder;
        this.c = key;
    }
    
    final a_2<?, O> b() {
        return this.b;
    }
    
    // Builds the API's client from its options and the callbacks of its connection
    public abstract static class a_2<T extends com.google.android.gms.common.internal.c_2, O>
    {
        public abstract T a(Context context, Looper looper, com.google.android.gms.common.internal.d_2 settings, O options, com.google.android.gms.common.api.internal.d_2 callbacks, j listener);
    }
    
    // The key of an API's client
    public static final class g<C>
    {
    }
}

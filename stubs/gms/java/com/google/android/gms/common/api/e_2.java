package com.google.android.gms.common.api;

import android.content.Context;

import com.google.android.gms.common.api.internal.n;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

/**
 * Stand-in for Google Play services' class of this name, written from its callers: the client of an
 * API, which runs the API's calls on a client of its service.
 */
public class e_2<O>
{
    private final Context a;
    private final com.google.android.gms.common.api.a<O> b;
    private final O c;
    
    protected e_2(final Context context, final com.google.android.gms.common.api.a<O> api, final O options, final e_2.a settings) {
        this.a = context;
        this.b = api;
        this.c = options;
    }
    
    /**
     * Builds the API's client through the API's builder and connects it; once connected, the call
     * runs with the client and the completion source of the returned task. Throws
     * IllegalStateException when the service cannot be bound.
     */
    protected final <T> Task<T> c(final n call) {
        final TaskCompletionSource<T> source = new TaskCompletionSource<>();
        final com.google.android.gms.common.internal.c_2[] client = new com.google.android.gms.common.internal.c_2[1];
        client[0] = this.b.b().a(this.a, this.a.getMainLooper(), new com.google.android.gms.common.internal.d_2(), this.c,
                () -> call.b().a(client[0], source),
                () -> {
                    throw new IllegalStateException("The service could not be bound");
                });
        client[0].a();
        return source.getTask();
    }
    
    // The settings of an API client; its callers use only the default
    public static final class a
    {
        public static final a a = new a();
    }
}

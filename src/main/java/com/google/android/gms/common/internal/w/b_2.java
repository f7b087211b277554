/*
 * Wraps one telemetry request for the API call built in d_2.a. When invoked with the connected
 * client and a task source, it sends the request through the client's service proxy.
 */
package com.google.android.gms.common.internal.w;

import com.google.android.gms.common.api.internal.l;
import com.google.android.gms.common.internal.r;
import com.google.android.gms.tasks.TaskCompletionSource;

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
        // The client is an e_2, and its C() result is cast to proxy a, which is the type e_2.r
        // returns for a remote binder.
        final com.google.android.gms.common.internal.c_2 serviceClient = (e_2)client;
        final TaskCompletionSource<Void> taskSource = (TaskCompletionSource<Void>)result;
        ((a)serviceClient.C()).D(request);
        // The task gets a null result as soon as D returns. Nothing from the service is read back.
        taskSource.setResult(null);
    }
}

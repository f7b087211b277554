package com.google.android.gms.common.api.internal;

/**
 * Stand-in for Google Play services' interface of this name, written from its callers: a remote
 * call, run with the connected client and the completion source (TaskCompletionSource) of its task.
 */
public interface l
{
    void a(Object client, Object result);
}

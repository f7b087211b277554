package com.google.android.gms.common.internal;

import com.google.android.gms.tasks.Task;

/**
 * Stand-in for Google Play services' interface of this name, written from its callers: the client
 * telemetry API, which sends a request and completes the task once it has been sent.
 */
public interface t
{
    Task<Void> a(r request);
}

package com.google.android.gms.common.internal;

/**
 * Stand-in for Google Play services' interface of this name, written from its callers: the client
 * telemetry API, which sends a request and completes the task once it has been sent.
 */
public interface t
{
    d.a.a.a.e.d_2<Void> a(r request);
}

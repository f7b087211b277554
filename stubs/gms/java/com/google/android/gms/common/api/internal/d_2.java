package com.google.android.gms.common.api.internal;

/**
 * Stand-in for Google Play services' interface of this name, written from its callers: told when a
 * client has connected to its service.
 */
public interface d_2
{
    void a();
}

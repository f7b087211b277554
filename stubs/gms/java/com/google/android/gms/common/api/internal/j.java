package com.google.android.gms.common.api.internal;

/**
 * Stand-in for Google Play services' interface of this name, written from its callers: told when a
 * client cannot connect to its service.
 */
public interface j
{
    void a();
}

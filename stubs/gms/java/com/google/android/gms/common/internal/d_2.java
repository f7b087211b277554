package com.google.android.gms.common.internal;

/**
 * Stand-in for Google Play services' class of this name, written from its callers: the settings
 * that a client is built with. Its callers set nothing in them.
 */
public final class d_2
{
}

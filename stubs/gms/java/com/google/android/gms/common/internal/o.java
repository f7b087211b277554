package com.google.android.gms.common.internal;

/**
 * Stand-in for Google Play services' class of this name, written from its callers: the null check.
 */
public final class o
{
    private o() {
    }
    
    public static void f(final Object reference) {
        if (reference == null) {
            throw new NullPointerException("null reference");
        }
    }
}

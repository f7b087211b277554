package com.google.android.gms.common;

/**
 * Stand-in for Google Play services' class of this name, written from its callers: a feature that
 * a call needs and a client offers, named and versioned.
 */
public final class c_2
{
    private final String a;
    private final long b;
    
    public c_2(final String name, final long version) {
        this.a = name;
        this.b = version;
    }
}

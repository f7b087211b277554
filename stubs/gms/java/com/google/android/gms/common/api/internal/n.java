package com.google.android.gms.common.api.internal;

import com.google.android.gms.common.Feature;

/**
 * Stand-in for Google Play services' class of this name, written from its callers: a call that an
 * API client runs (its l), with the features it needs and the flag it was built with, both kept
 * as given.
 */
public final class n
{
    private final Feature[] a;
    private final boolean b;
    private final l c;
    
    private n(final Feature[] features, final boolean flag, final l call) {
        this.a = features;
        this.b = flag;
        this.c = call;
    }
    
    public static a a() {
        return new a();
    }
    
    // The remote call
    public l b() {
        return this.c;
    }
    
    // Builds an n
    public static final class a
    {
        private Feature[] a;
        private boolean b;
        private l c;
        
        public a d(final Feature... features) {
            this.a = features;
            return this;
        }
        
        public a c(final boolean flag) {
            this.b = flag;
            return this;
        }
        
        public a b(final l call) {
            this.c = call;
            return this;
        }
        
        public n a() {
            return new n(this.a, this.b, this.c);
        }
    }
}

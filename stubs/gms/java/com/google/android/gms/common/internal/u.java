package com.google.android.gms.common.internal;

import android.os.Bundle;

/**
 * Stand-in for Google Play services' class of this name, written from its callers: the options of
 * the client telemetry API, here the name of the API whose calls are reported.
 */
public final class u
{
    private final String a;
    
    public u(final String api) {
        this.a = api;
    }
    
    // The options as the extras of the service binding
    public Bundle d() {
        final Bundle bundle = new Bundle();
        bundle.putString("api", this.a);
        return bundle;
    }
}

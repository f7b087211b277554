package d.a.a.a.c.a;

import com.google.android.gms.common.Feature;

/**
 * Stand-in for Google Play services' class of this name, written from its callers: the features of
 * the client telemetry API, a for the call that sends a request, b for what its client offers.
 */
public final class d_2
{
    public static final Feature a;
    public static final Feature[] b;
    
    static {
        a = new Feature("client_telemetry", 1L);
        b = new Feature[] { a };
    }
    
    private d_2() {
    }
}

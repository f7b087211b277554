package d.a.a.a.c.a;

import com.google.android.gms.common.c_2;

/**
 * Stand-in for Google Play services' class of this name, written from its callers: the features of
 * the client telemetry API, a for the call that sends a request, b for what its client offers.
 */
public final class d_2
{
    public static final c_2 a;
    public static final c_2[] b;
    
    static {
        a = new c_2("client_telemetry", 1L);
        b = new c_2[] { a };
    }
    
    private d_2() {
    }
}

package d.a.a.a.c.a;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Stand-in for Google Play services' class of this name, written from its callers: the base of a
 * binder proxy whose calls are one way (no reply).
 */
public class a implements IInterface
{
    private final IBinder a;
    private final String b;
    
    protected a(final IBinder binder, final String descriptor) {
        this.a = binder;
        this.b = descriptor;
    }
    
    @Override
    public IBinder asBinder() {
        return this.a;
    }
    
    // A parcel that starts with the interface token
    protected final Parcel d() {
        final Parcel data = Parcel.obtain();
        data.writeInterfaceToken(this.b);
        return data;
    }
    
    // Sends the parcel one way as transaction code, then recycles it
    protected final void g(final int code, final Parcel data) {
        try {
            this.a.transact(code, data, null, IBinder.FLAG_ONEWAY);
        }
        catch (RemoteException ex) {
            throw new IllegalStateException(ex);
        }
        finally {
            data.recycle();
        }
    }
}

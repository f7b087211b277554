package d.a.a.a.c.b;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Stand-in for Google Play services' class of this name, written from its callers: the base of a
 * binder proxy whose calls wait for a reply; the one-way proxy's base gives it the binder and the
 * token.
 */
public class a extends d.a.a.a.c.a.a
{
    protected a(final IBinder binder, final String descriptor) {
        super(binder, descriptor);
    }
    
    // A parcel that starts with the interface token
    protected final Parcel e() {
        return this.d();
    }
    
    /**
     * Sends the parcel as transaction code and returns the reply, read past its exception header;
     * throws the exception that the reply carries instead. The caller recycles the reply.
     */
    protected final Parcel d(final int code, final Parcel data) throws RemoteException {
        final Parcel reply = Parcel.obtain();
        try {
            this.asBinder().transact(code, data, reply, 0);
            reply.readException();
            return reply;
        }
        catch (RemoteException | RuntimeException ex) {
            reply.recycle();
            throw ex;
        }
        finally {
            data.recycle();
        }
    }
}

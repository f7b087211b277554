package d.a.a.a.c.a;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Stand-in for Google Play services' class of this name, written from its callers: writes a
 * Parcelable into a parcel, after 1 saying that one follows (d.a.a.a.c.b.c_2.a reads it back).
 */
public final class c_2
{
    private c_2() {
    }
    
    public static void b(final Parcel parcel, final Parcelable value) {
        parcel.writeInt(1);
        value.writeToParcel(parcel, 0);
    }
}

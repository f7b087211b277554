package d.a.a.a.c.b;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Stand-in for Google Play services' class of this name, written from its callers: reads a
 * Parcelable written after 1 (d.a.a.a.c.a.c_2.b writes it), or null where 0 stands instead.
 */
public final class c_2
{
    private c_2() {
    }
    
    public static <T extends Parcelable> T a(final Parcel parcel, final Parcelable.Creator<T> creator) {
        return parcel.readInt() == 0 ? null : creator.createFromParcel(parcel);
    }
}

package com.google.android.gms.common.internal;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Stand-in for Google Play services' class of this name, written from its callers: the telemetry
 * request that the client telemetry API sends, here the name of what was called and the status
 * code that it ended with.
 */
public final class r implements Parcelable
{
    public static final Parcelable.Creator<r> CREATOR = new Parcelable.Creator<r>() {
        @Override
        public r createFromParcel(final Parcel parcel) {
            return new r(parcel.readString(), parcel.readInt());
        }
        
        @Override
        public r[] newArray(final int size) {
            return new r[size];
        }
    };
    private final String a;
    private final int b;
    
    public r(final String method, final int statusCode) {
        this.a = method;
        this.b = statusCode;
    }
    
    // The name of what was called
    public String a() {
        return this.a;
    }
    
    // The status code that it ended with
    public int b() {
        return this.b;
    }
    
    @Override
    public int describeContents() {
        return 0;
    }
    
    @Override
    public void writeToParcel(final Parcel parcel, final int flags) {
        parcel.writeString(this.a);
        parcel.writeInt(this.b);
    }
}

package com.google.android.gms.common.internal;

import android.accounts.Account;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Looper;
import android.os.Parcel;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.Task;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/**
 * Runs the three Play services jobs under Robolectric (scripts/start.sh), doing the caller's part
 * and the Play services app's part: reads back a stored sign-in account, sends a telemetry
 * request to a local service, and asks a local account accessor for its account.
 */
public final class PlayServicesExample
{
    public static void main(final String[] args) throws Exception {
        final Context context = RuntimeEnvironment.getApplication();
        
        // 1. The stored sign-in account
        context.getSharedPreferences("com.google.android.gms.signin", 0).edit()
                .putString("defaultGoogleSignInAccount", "1234")
                .putString("googleSignInAccount:1234", "{\"id\":\"1234\",\"email\":\"someone@example.com\"}")
                .commit();
        final GoogleSignInAccount account = com.google.android.gms.auth.api.signin.a.a.a(context).b();
        System.out.println("stored account: id " + account.a() + ", email " + account.b());
        
        // 2. The telemetry log: a local service in Play services' place gets the request
        final r[] received = new r[1];
        final Binder telemetry = new Binder() {
            @Override
            protected boolean onTransact(final int code, final Parcel data, final Parcel reply, final int flags) {
                if (code != 1) {
                    return false;
                }
                data.enforceInterface("com.google.android.gms.common.internal.service.IClientTelemetryService");
                received[0] = d.a.a.a.c.b.c_2.a(data, r.CREATOR);
                return true;
            }
        };
        final Intent start = new Intent("com.google.android.gms.common.telemetry.service.START").setPackage("com.google.android.gms");
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(start,
                new ComponentName("com.google.android.gms", "TelemetryService"), telemetry);
        final Task<Void> task = new com.google.android.gms.common.internal.w.d_2(context, new u("example")).a(new r("keyer.send", 0));
        System.out.println("telemetry task complete before the service connects: " + task.isComplete());
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        System.out.println("telemetry task complete: " + task.isComplete() + "; service got: " + received[0].a() + ", status " + received[0].b());
        
        // 3. The account accessor: a local binder replies to transaction 2 with an account
        final Binder accessor = new Binder() {
            @Override
            protected boolean onTransact(final int code, final Parcel data, final Parcel reply, final int flags) {
                if (code != 2) {
                    return false;
                }
                data.enforceInterface("com.google.android.gms.common.internal.IAccountAccessor");
                reply.writeNoException();
                d.a.a.a.c.a.c_2.b(reply, new Account("someone@example.com", "com.google"));
                return true;
            }
        };
        final Account accessed = new l1(accessor).o();
        System.out.println("accessor account: " + accessed.name + " (" + accessed.type + ")");
    }
}

/*
 * Checks the telemetry path end to end: a request sent through d_2 must reach a binder that
 * Robolectric binds for the telemetry START intent, and the returned task must then be complete.
 */
package com.google.android.gms.common.internal.w;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.os.Looper;
import android.os.Parcel;

import com.google.android.gms.common.internal.r;
import com.google.android.gms.common.internal.u;
import com.google.android.gms.tasks.Task;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class TelemetryTest {
    @Test
    public void sendsTheRequestToTheBoundService() {
        final r[] received = new r[1];
        // The binder accepts only transaction 1, checks the interface token, and keeps the request
        // it unparcels so the test can read it afterwards.
        Binder service = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
                assertEquals(1, code);
                data.enforceInterface("com.google.android.gms.common.internal.service.IClientTelemetryService");
                received[0] = d.a.a.a.c.b.c_2.a(data, r.CREATOR);
                return true;
            }
        };
        // Any bindService for this action and package now connects to the local binder under the
        // given component name.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.google.android.gms.common.telemetry.service.START").setPackage("com.google.android.gms"),
                new ComponentName("com.google.android.gms", "Telemetry"), service);
        Task<Void> task = new d_2(RuntimeEnvironment.getApplication(), new u("t")).a(new r("send", 3));
        // Robolectric delivers the service connection on the main looper, so idling it is what
        // lets the request reach the binder.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertTrue(task.isComplete());
        assertEquals("send", received[0].a());
        assertEquals(3, received[0].b());
    }
}

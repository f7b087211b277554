/*
 * Checks that a stored sign-in account is read back from the "com.google.android.gms.signin"
 * preferences, where "defaultGoogleSignInAccount" holds an id and "googleSignInAccount:<id>" holds
 * that account as JSON.
 */
package com.google.android.gms.auth.api.signin.a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StoredAccountTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = context.getSharedPreferences("com.google.android.gms.signin", 0);

    @Test
    public void readsTheStoredAccount() {
        // Id 7 points at the JSON entry under the key built from it, and the test expects that
        // entry's id and email back.
        prefs.edit().putString("defaultGoogleSignInAccount", "7")
                .putString("googleSignInAccount:7", "{\"id\":\"7\",\"email\":\"a@b.c\"}").commit();
        GoogleSignInAccount account = a.a(context).b();
        assertEquals("7", account.a());
        assertEquals("a@b.c", account.b());
    }

    @Test
    public void givesNullWithoutIdOrJsonOrForBadJson() {
        // Each step adds one piece and expects null: first nothing stored, then an id with no JSON
        // entry, then an entry that does not parse.
        assertNull(new a(context).b());
        prefs.edit().putString("defaultGoogleSignInAccount", "7").commit();
        assertNull(new a(context).b());
        prefs.edit().putString("googleSignInAccount:7", "{not json").commit();
        assertNull(new a(context).b());
    }
}

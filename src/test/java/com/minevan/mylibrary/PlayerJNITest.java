/*
 * Checks that loadWavResource accepts the app's "morse" raw resource and returns false for the
 * bytes of a drawable.
 */
package com.minevan.mylibrary;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlayerJNITest {
    @Test
    public void loadsTheMorseWavAndRefusesOtherBytes() {
        Context app = RuntimeEnvironment.getApplication();
        PlayerJNI player = new PlayerJNI(app, 2, 1);
        String pkg = app.getPackageName();
        int morse = app.getResources().getIdentifier("morse", "raw", pkg);
        // Both are resolved by name at run time; the drawable is not a WAV, so loading it is
        // expected to fail.
        int png = app.getResources().getIdentifier("gear", "drawable", pkg);
        assertTrue(player.loadWavResource(morse, 1, 0.5f));
        assertFalse(player.loadWavResource(png, 1, 0.5f));
    }
}

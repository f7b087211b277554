package com.minevan.mywear2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.preference.PreferenceManager;

import com.minevan.mylibrary.PlayerJNI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/** MainActivity is never destroyed here: its onDestroy ends the process. */
@RunWith(RobolectricTestRunner.class)
public class SoundTest {
    @Test
    public void startLoadsTheKeySoundAndVolumeReachesThePlayer() throws Exception {
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = screen.get();
        for (int i = 0; i < 500 && main.playerSoundId != 0; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull(MainActivity.player);
        assertEquals(Integer.valueOf(0), MainActivity.assetCache.get("morse"));
        assertEquals(0, main.playerSoundId);

        List<Float> gains = new ArrayList<>();
        MainActivity.player = new PlayerJNI(main, 2, 1) {
            @Override
            public void setGain(int slot, float gain) {
                gains.add(gain);
                super.setGain(slot, gain);
            }
        };
        int volume = MainActivity.soundVolume == 40 ? 60 : 40;
        PreferenceManager.getDefaultSharedPreferences(main).edit()
                .putString("soundvolume", String.valueOf(volume)).commit();
        screen.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(volume / 100f), gains);
    }
}

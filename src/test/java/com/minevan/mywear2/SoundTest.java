/*
 * Checks that start loads the key sound into the static player, and that a changed volume reaches
 * the player when the activity resumes.
 */
package com.minevan.mywear2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.minevan.mylibrary.PlayerJNI;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class SoundTest extends AppTest {
    @Test
    public void startLoadsTheKeySoundAndVolumeReachesThePlayer() throws Exception {
        start();
        await(() -> main.playerSoundId == 0);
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
        // Picks a volume different from the current one, so the resume has a change to pass on.
        int volume = MainActivity.soundVolume == 40 ? 60 : 40;
        prefs().edit()
                .putString("soundvolume", String.valueOf(volume)).commit();
        screen.pause().resume();
        idle();
        // The gain arrives exactly once, as the percentage divided by 100; for example, 60 gives
        // 0.6.
        assertEquals(List.of(volume / 100f), gains);
    }
}

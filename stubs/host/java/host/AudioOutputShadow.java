package host;

import android.media.AudioSystem;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioSystem;

/**
 * The host's part of the device's audio output: Robolectric's AudioSystem reports no primary
 * output, so AudioManager.getProperty gives null for OUTPUT_SAMPLE_RATE and
 * OUTPUT_FRAMES_PER_BUFFER. This shadow of android.media.AudioSystem reports a typical device's
 * figures instead; the rest of Robolectric's own AudioSystem shadow is inherited. Registered in
 * src/test/resources/robolectric.properties.
 */
@Implements(value = AudioSystem.class, isInAndroidSdk = false)
public class AudioOutputShadow extends ShadowAudioSystem {
    @Implementation
    protected static int getPrimaryOutputSamplingRate() {
        return 48000;
    }

    @Implementation
    protected static int getPrimaryOutputFrameCount() {
        return 192;
    }
}

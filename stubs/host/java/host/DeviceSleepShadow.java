package host;

import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

/**
 * The host's part, for the tests and the start alike: on a device SystemClock.sleep blocks the
 * thread that calls it while the clock runs on by itself. Robolectric's paused clock instead jumps
 * ahead at once, so a worker that sleeps in a loop (KeepAliveTask) spins and drags the clock, and
 * every delayed message on the main looper, along with it. This sleep blocks for real and leaves
 * the clock to whoever runs the main looper.
 */
@Implements(value = SystemClock.class, isInAndroidSdk = false)
public class DeviceSleepShadow extends ShadowPausedSystemClock {
    @Implementation
    protected static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}

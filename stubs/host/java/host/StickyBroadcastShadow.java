package host;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * The host's part: a device holds its last connectivity broadcast as sticky and, when a receiver
 * registers for it, delivers it on the main thread after registerReceiver has returned.
 * Robolectric's own sticky broadcasts reach the receiver inside registerReceiver instead, before
 * the registering code goes on. The broadcast that Keyer sends is held here and posted that way;
 * the rest of Robolectric's ContextImpl shadow is inherited. Registered in
 * src/test/resources/robolectric.properties.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
public class StickyBroadcastShadow extends ShadowContextImpl {
    static Intent sticky = null;

    @Implementation
    @Override
    protected Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        Intent registered = super.registerReceiver(receiver, filter);
        final Intent held = sticky;
        if (held == null || !filter.matchAction(held.getAction())) {
            return registered;
        }
        new Handler(Looper.getMainLooper()).post(
                () -> receiver.onReceive(RuntimeEnvironment.getApplication(), held));
        return held;
    }
}

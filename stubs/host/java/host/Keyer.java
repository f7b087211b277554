package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.DialogPreference;
import androidx.preference.EditTextPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.TwoStatePreference;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

/**
 * The device's part for a user: launches the app's launcher activity as Android does, then plays
 * the user's actions read from standard input, one a line, until the input ends; after each, an
 * activity that the app started is shown:
 *   down [view]     touch a view (the key, morsebutton, by default)
 *   up [view]       lift the finger from it
 *   wait N          let N ms pass while the main looper runs
 *   tap view        touch a view and lift the finger
 *   set key value   on the settings screen (opened with the settings button from the main
 *                   screen), click that preference and answer its dialog with the value
 *   back            the back button
 *   allow           answer the permission explanation on the screen with OK and grant what the
 *                   app then asks
 *   show            print the text of each text view on the screen as id: text, then each toast
 *                   shown since the last show as toast: text
 *   pair NAME       switch Bluetooth on and pair a device named NAME
 *   wifi ADDRESS    change the WiFi address and broadcast the change
 * A view is named by its id or, for a button without one, by its text. The device's WiFi address is
 * 127.0.0.1 at launch, and it holds the connectivity broadcast as sticky.
 */
public class Keyer {
    static final Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();
    static final Application app = RuntimeEnvironment.getApplication();
    static final Set<ShadowActivity.PermissionsRequest> answered = new HashSet<>();
    static final Set<BluetoothDevice> paired = new HashSet<>();
    static int toastsShown = 0;
    static View touched = null;
    static long downTime = 0;

    public static void main(String[] args) throws Exception {
        // The device's back camera, with its torch.
        shadowOf(app.getSystemService(CameraManager.class))
                .addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
        wifi("127.0.0.1");
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        open(launch);
        pass(0);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            String[] word = line.trim().split("\\s+", 3);
            String arg = word.length > 1 ? word[1] : "";
            switch (word[0]) {
                case "down": touch(arg, MotionEvent.ACTION_DOWN); break;
                case "up": touch(arg, MotionEvent.ACTION_UP); break;
                case "wait": pass(Long.parseLong(arg)); break;
                case "tap": touch(arg, MotionEvent.ACTION_DOWN); touch(arg, MotionEvent.ACTION_UP); break;
                case "set": set(arg, word.length > 2 ? word[2] : ""); break;
                case "back": back(); break;
                case "allow": allow(); break;
                case "show": show(top().getWindow().getDecorView()); toasts(); break;
                case "pair": pair(arg); break;
                case "wifi": wifi(arg); app.sendBroadcast(StickyBroadcastShadow.sticky); break;
                case "": break;
                default: System.out.println("unknown action: " + line);
            }
            pass(0);
            showStarted();
        }
    }

    static Activity top() {
        return screens.peek().get();
    }

    static void open(Intent intent) throws ClassNotFoundException {
        if (!screens.isEmpty()) {
            screens.peek().pause();
        }
        Class<? extends Activity> type =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        screens.push(Robolectric.buildActivity(type, intent).setup());
    }

    static void back() {
        top().onBackPressed();
        if (top().isFinishing()) {
            screens.pop().pause().stop().destroy();
            if (!screens.isEmpty()) {
                screens.peek().resume();
            }
        }
    }

    static void showStarted() throws ClassNotFoundException {
        // The system's own screens, the permission request among them, are answered elsewhere.
        for (Intent started; (started = shadowOf(top()).getNextStartedActivity()) != null; ) {
            if (started.getComponent() != null) {
                open(started);
            }
        }
    }

    /** The first view, depth first, that matches. */
    static View find(View view, Predicate<View> match) {
        if (match.test(view)) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), match);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    static View view(String name) {
        int id = app.getResources().getIdentifier(name, "id", app.getPackageName());
        View view = id != 0 ? top().findViewById(id) : find(top().getWindow().getDecorView(),
                v -> v instanceof Button && ((Button) v).getText().toString().equals(name));
        if (view == null) {
            throw new IllegalArgumentException("no view " + name);
        }
        return view;
    }

    /** The finger lifts from the view that it went down on, even under a screen opened since. */
    static void touch(String name, int action) {
        long now = SystemClock.uptimeMillis();
        if (action == MotionEvent.ACTION_DOWN || touched == null) {
            touched = view(name.isEmpty() ? "morsebutton" : name);
            downTime = now;
        }
        MotionEvent event = MotionEvent.obtain(downTime, now, action, 1, 1, 0);
        touched.dispatchTouchEvent(event);
        event.recycle();
        if (action == MotionEvent.ACTION_UP) {
            touched = null;
        }
    }

    /** Real time passes, and the looper's clock with it, in steps of 10 ms. */
    static void pass(long ms) throws InterruptedException {
        Looper main = Looper.getMainLooper();
        shadowOf(main).idle();
        for (long done = 0; done < ms; done += 10) {
            Thread.sleep(10);
            shadowOf(main).idleFor(Duration.ofMillis(10));
        }
    }

    static void set(String key, String value) throws Exception {
        if (!(top() instanceof FragmentActivity)) {
            // A long press: it opens the settings whether the button takes a tap or a long press.
            touch("settingsbutton", MotionEvent.ACTION_DOWN);
            pass(ViewConfiguration.getTapTimeout() + ViewConfiguration.getLongPressTimeout() + 100);
            touch("settingsbutton", MotionEvent.ACTION_UP);
            pass(0);
            showStarted();
        }
        Preference p = null;
        for (Fragment f : ((FragmentActivity) top()).getSupportFragmentManager().getFragments()) {
            if (f instanceof PreferenceFragmentCompat) {
                p = ((PreferenceFragmentCompat) f).findPreference(key);
            }
        }
        if (!(p instanceof TwoStatePreference || p instanceof DialogPreference)) {
            System.out.println("no setting " + key);
        } else if (!(p instanceof TwoStatePreference) || ((TwoStatePreference) p).isChecked() != Boolean.parseBoolean(value)) {
            p.performClick();
            pass(0);
            if (p instanceof TwoStatePreference) {
                return;
            }
            View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
            if (p instanceof EditTextPreference) {
                ((EditText) find(dialog, v -> v instanceof EditText)).setText(value);
                dialog.findViewById(android.R.id.button1).performClick();
            } else {
                ListView list = (ListView) find(dialog, v -> v instanceof ListView);
                for (int i = 0; i < list.getCount(); i++) {
                    if (String.valueOf(list.getItemAtPosition(i)).equals(value)) {
                        shadowOf(list).performItemClick(i);
                        return;
                    }
                }
                System.out.println("no " + value + " in " + key);
                dialog.findViewById(android.R.id.button2).performClick();
            }
        }
    }

    /** Whether a dialog belongs to the screen on top. */
    static boolean onTop(Dialog dialog) {
        Context context = dialog.getContext();
        while (context != top() && context instanceof ContextWrapper) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return context == top();
    }

    static void allow() throws InterruptedException {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && dialog.isShowing() && onTop(dialog)) {
                ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                pass(0);
            }
        }
        Activity screen = top();
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        if (request != null && answered.add(request)) {
            shadowOf(app).grantPermissions(request.requestedPermissions);
            int[] granted = new int[request.requestedPermissions.length];
            Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
            screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        }
    }

    static void toasts() {
        List<Toast> shown = shadowOf(app).getShownToasts();
        for (; toastsShown < shown.size(); toastsShown++) {
            System.out.println("toast: " + ReflectionHelpers.getField(shadowOf(shown.get(toastsShown)), "text"));
        }
    }

    static void pair(String name) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(String.format("00:11:22:33:44:%02X", paired.size()));
        shadowOf(device).setName(name);
        paired.add(device);
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setBondedDevices(paired);
    }

    /** The device's WiFi address, and the connectivity broadcast that it holds. */
    static void wifi(String address) throws Exception {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName(address));
        shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(info);
        StickyBroadcastShadow.sticky = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
    }

    static void show(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && view.getId() != View.NO_ID) {
            System.out.println(app.getResources().getResourceEntryName(view.getId()) + ": "
                    + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                show(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}

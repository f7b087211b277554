package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.TwoStatePreference;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowDialog;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashSet;
import java.util.Set;

/**
 * The device's part for a user: launches the app's launcher activity as Android does, then plays
 * the user's actions read from standard input, one a line, until the input ends:
 *   down [id]       touch a view (the key, morsebutton, by default)
 *   up [id]         lift the finger from it
 *   wait N          let N ms pass while the main looper runs
 *   tap id          click a view; an activity it starts is shown
 *   set key value   open the settings, change that preference there, return to the main screen
 *   allow           answer the open permission explanations with OK and grant what the app asks
 *   show            print the text of each text view on the screen as id: text
 */
public class Keyer {
    static final Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();
    static final Application app = RuntimeEnvironment.getApplication();
    static final Set<ShadowActivity.PermissionsRequest> answered = new HashSet<>();

    public static void main(String[] args) throws Exception {
        // The device's back camera, with its torch.
        shadowOf(app.getSystemService(CameraManager.class))
                .addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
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
                case "tap": view(arg).performClick(); showStarted(); break;
                case "set": set(arg, word.length > 2 ? word[2] : ""); break;
                case "allow": allow(); break;
                case "show": show(top().getWindow().getDecorView()); break;
                case "": break;
                default: System.out.println("unknown action: " + line);
            }
            pass(0);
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
        screens.pop().pause().stop().destroy();
        screens.peek().resume();
    }

    static void showStarted() throws ClassNotFoundException {
        Intent started = shadowOf(top()).getNextStartedActivity();
        if (started != null) {
            open(started);
        }
    }

    static View view(String idName) {
        int id = app.getResources().getIdentifier(idName, "id", app.getPackageName());
        View view = top().findViewById(id);
        if (view == null) {
            throw new IllegalArgumentException("no view " + idName);
        }
        return view;
    }

    static void touch(String idName, int action) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, 1, 1, 0);
        view(idName.isEmpty() ? "morsebutton" : idName).dispatchTouchEvent(event);
        event.recycle();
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
            view("settingsbutton").performClick();
            showStarted();
        }
        for (Fragment f : ((FragmentActivity) top()).getSupportFragmentManager().getFragments()) {
            if (f instanceof PreferenceFragmentCompat) {
                Preference p = ((PreferenceFragmentCompat) f).findPreference(key);
                if (p instanceof TwoStatePreference) {
                    boolean on = Boolean.parseBoolean(value);
                    if (p.callChangeListener(on)) ((TwoStatePreference) p).setChecked(on);
                } else if (p instanceof ListPreference) {
                    if (p.callChangeListener(value)) ((ListPreference) p).setValue(value);
                } else if (p instanceof EditTextPreference) {
                    if (p.callChangeListener(value)) ((EditTextPreference) p).setText(value);
                } else {
                    System.out.println("no setting " + key);
                }
            }
        }
        pass(0);
        back();
    }

    static void allow() throws InterruptedException {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && dialog.isShowing()) {
                ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                pass(0);
            }
        }
        for (ActivityController<? extends Activity> screen : screens) {
            ShadowActivity.PermissionsRequest request = shadowOf(screen.get()).getLastRequestedPermission();
            if (request != null && answered.add(request)) {
                shadowOf(app).grantPermissions(request.requestedPermissions);
                int[] granted = new int[request.requestedPermissions.length];
                Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
                screen.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
            }
        }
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

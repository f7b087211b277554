/*
 * Drives MainActivity under Robolectric through the helpers inherited from AppTest, and checks
 * what the screen shows after touches, clicks, key presses and timed pauses. The keying tests read
 * two fields: "settext" holds the dots and dashes keyed so far, and "inputtext" holds the letters
 * decoded from them. Several tests read or replace static fields of MainActivity, such as player,
 * recentDurations, dotMs and keyState, so those values are shared by every activity instance a
 * test starts. Settings are written to the default preferences before start() or between pause and
 * resume, because the tests show the activity picking them up at those steps.
 */
package com.minevan.mywear2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraManager;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Vector;

public class MainActivityTest extends AppTest {
    /**
     * Searches the view tree depth first for the first Button whose text equals the label. It
     * checks a view before its children, and the children in index order. Returns null when
     * nothing matches.
     */
    static Button button(View view, String label) {
        if (view instanceof Button && ((Button) view).getText().toString().equals(label)) {
            return (Button) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button found = button(((ViewGroup) view).getChildAt(i), label);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Clicks the buttons in the order given, finding each one again under "morsescreenmain". A
     * label with no button there ends in a NullPointerException.
     */
    void click(String... labels) {
        for (String label : labels) {
            button(view("morsescreenmain"), label).performClick();
        }
    }

    @Test
    public void startShowsThePhoneScreen() {
        start();
        // The morse hint is the keying of the "ABC" hint below. Both fields start empty, the speed
        // starts at 60, and the sender's name stays hidden.
        assertEquals("·– –··· –·–·", ((TextView) view("settext")).getHint().toString());
        assertEquals("ABC", ((TextView) view("inputtext")).getHint().toString());
        assertEquals("", text("settext") + text("inputtext"));
        assertEquals("60", text("speedtextview"));
        assertEquals(View.GONE, view("whostalking").getVisibility());
        // getInstance returns the very activity that was started.
        assertSame(main, MainActivity.getInstance());
    }

    @Test
    public void keyingClassifiesPressesAndGapsThenDecodesAfterASecond() {
        // With detection off the speed stays at 60, so the durations below are judged against
        // fixed thresholds rather than a speed learnt from them.
        prefs().edit().putBoolean("usedetectedspeed", false).commit();
        start();
        // At speed 60 a 150 ms press reads as a dot and a 250 ms press reads as a dash.
        key(150);
        pass(200);
        key(250);
        assertEquals("·–", text("settext"));
        // A 300 ms gap closes the letter, so the next press first decodes "·–" to "A".
        pass(300);
        key(150);
        assertEquals("A", text("inputtext"));
        // A 600 ms gap closes a word, so "·" becomes "E" followed by a space. The new dash stays
        // pending through 999 ms of silence.
        pass(600);
        key(250);
        pass(999);
        assertEquals("AE ", text("inputtext"));
        // After a full second without keying, the pending dash decodes to "T". The morse field
        // keeps " / " where the word ended.
        pass(1);
        assertEquals("AE T", text("inputtext"));
        assertEquals("·– · / –", text("settext"));
    }

    @Test
    public void buttonsWriteDecodeAndClear() {
        start();
        // "Letter" and "Word" end a letter or a word by button, giving A, then E and a space.
        click("·", "–", "Letter", "·", "Word");
        assertEquals("AE ", text("inputtext"));
        // Demo empties both fields, but the decoded text is not lost: the next Letter shows "AE "
        // again, and only Clear removes it.
        click("Demo");
        assertEquals("", text("settext") + text("inputtext"));
        click("Letter");
        assertEquals("AE ", text("inputtext"));
        click("Clear", "Letter");
        assertEquals("", text("inputtext"));
        // The settings button launches SettingsActivity2.
        view("settingsbutton").performClick();
        assertEquals(SettingsActivity2.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void detectedSpeedFollowsTheKeyingOnEveryFifthSample() throws Exception {
        start();
        // Eight presses alternate between 135 and 435 ms, each followed by a 135 ms gap. Detection
        // is on by default, and the shown speed changes only later, hence the await.
        for (int i = 0; i < 8; i++) {
            key(i % 2 == 0 ? 135 : 435);
            pass(135);
        }
        await(() -> text("speedtextview").equals("40"));
        // The shown speed is 40 while dotMs is 150.
        assertEquals(150, MainActivity.dotMs);
    }

    @Test
    public void speedScoresFitDotsAndDashes() {
        start();
        // At speed 60, durations of exactly 100 and 300 ms score 0. Durations of 110 and 330, each
        // ten percent long, score 20, so a lower score means a better fit.
        assertEquals(0, main.scoreDotSpeed(new ArrayList<>(Arrays.asList(100, 300)), 60), 1e-9);
        assertEquals(20, main.scoreDotSpeed(new ArrayList<>(Arrays.asList(110, 330)), 60), 1e-9);
        // No dash among them: 10 more a duration; outside both windows: 50.
        assertEquals(10, main.scoreDotSpeed(new ArrayList<>(Arrays.asList(100)), 60), 1e-9);
        // 170 ms is no dash, which adds 10, and falls outside both windows, which adds 50, for a
        // total of 60.
        assertEquals(60, main.scoreDotSpeed(new ArrayList<>(Arrays.asList(170)), 60), 1e-9);

        // recentDurations is static, so the test sets it directly. These five samples, with dashes
        // near 450 and dots near 150, give a speed of 40 and a 150 ms dot.
        MainActivity.recentDurations = new Vector<>(Arrays.asList(450, 150, 160, 440, 150));
        main.estimateDotSpeed();
        assertEquals(40, MainActivity.detectedSpeed);
        assertEquals(150, MainActivity.dotMs);
    }

    @Test
    public void lookupFiltersByAlphabetAndDecodeSplitsWords() {
        start();
        // The same code maps to a different letter in each alphabet: "A" in Latin and U+0410 in
        // Cyrillic.
        assertEquals("A", main.lookupCharacter("·–", "Latin"));
        assertEquals("\u0410", main.lookupCharacter("·–", "Cyrillic"));
        // A digit is still found with Greek chosen.
        assertEquals("1", main.lookupCharacter("·––––", "Greek"));
        // "·–·–" is Ä in Latin. It has no Greek entry, so it comes back as "*", and an empty code
        // gives an empty string.
        assertEquals("\u00c4", main.lookupCharacter("·–·–", "Latin"));
        assertEquals("*", main.lookupCharacter("·–·–", "Greek"));
        assertEquals("", main.lookupCharacter("", "Latin"));

        // Runs of spaces of any length split letters, "/" becomes a space between words, and the
        // unknown six-dash code becomes "*".
        main.decodeAndShow("·   ·/–  ––– ––––––");
        assertEquals("EE TO*", text("inputtext"));
    }

    @Test
    public void screenVibrationAndTorchFollowTheKey() throws Exception {
        // Adds a camera with id "0" and turns its torch off, so the test can watch the torch
        // switch on and off.
        CameraManager cameras = app.getSystemService(CameraManager.class);
        shadowOf(cameras).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
        cameras.setTorchMode("0", false);
        start();
        Vibrator vibrator = app.getSystemService(Vibrator.class);
        // A press shows modeBackground and starts vibration. The torch follows later, hence the
        // await.
        touch("morsebutton", MotionEvent.ACTION_DOWN);
        assertSame(main.modeBackground, view("morsescreenmain").getBackground());
        assertTrue(shadowOf(vibrator).isVibrating());
        await(() -> shadowOf(cameras).getTorchMode("0"));
        // The release restores keyBackground and stops the vibration and the torch.
        touch("morsebutton", MotionEvent.ACTION_UP);
        assertSame(main.keyBackground, view("morsescreenmain").getBackground());
        assertFalse(shadowOf(vibrator).isVibrating());
        await(() -> !shadowOf(cameras).getTorchMode("0"));

        // A touch that the system cancels ends the press as a release does.
        touch("morsebutton", MotionEvent.ACTION_DOWN);
        touch("morsebutton", MotionEvent.ACTION_CANCEL);
        assertEquals(0, MainActivity.keyState);
        assertFalse(shadowOf(vibrator).isVibrating());
    }

    @Test
    public void notificationsFollowTheKeyByMethod() {
        // The permission is granted up front, so no dialog appears. Method "1" posts a
        // notification on channel "-" for as long as the key is held.
        shadowOf(app).grantPermissions("android.permission.POST_NOTIFICATIONS");
        prefs().edit().putBoolean("usenotification", true).putString("notificationmethod", "1").commit();
        start();
        NotificationManager notifications = main.getSystemService(NotificationManager.class);
        assertNotNull(notifications.getNotificationChannel("-"));
        touch("morsebutton", MotionEvent.ACTION_DOWN);
        assertEquals(1, shadowOf(notifications).size());
        touch("morsebutton", MotionEvent.ACTION_UP);
        assertEquals(0, shadowOf(notifications).size());

        // Pausing and resuming makes the activity take up method "2", which adds the DOT and DASH
        // channels.
        screen.pause();
        prefs().edit().putString("notificationmethod", "2").commit();
        screen.resume();
        assertNotNull(notifications.getNotificationChannel("DOT"));
        assertNotNull(notifications.getNotificationChannel("DASH"));
        // A 300 ms press at speed 60 posts a notification titled "Dash".
        key(300);
        assertEquals("Dash", shadowOf(notifications.getActiveNotifications()[0].getNotification())
                .getContentTitle());
    }

    @Test
    public void pauseStoresTheSpeedAndResumeAppliesChangedSettings() {
        start();
        // Pausing saves the current speed under "speed", here the default "60".
        screen.pause();
        assertEquals("60", prefs().getString("speed", ""));
        prefs().edit().putString("inputtextsize", "30").putString("morsetextsize", "40")
                .putString("morsetextspacing", "20").putBoolean("usedetectedspeed", false)
                .putString("manualspeed", "25").putBoolean("longpresstoactivatesettings", true).commit();
        // Resume applies the new settings: text sizes 30 and 40, a spacing of 20 read as letter
        // spacing 0.2, and a manual speed of 25.
        screen.resume();
        assertEquals(30, ((TextView) view("inputtext")).getTextSize(), 0.01);
        assertEquals(40, ((TextView) view("settext")).getTextSize(), 0.01);
        assertEquals(0.2f, ((TextView) view("settext")).getLetterSpacing(), 1e-6);
        assertEquals("25", text("speedtextview"));
        // At speed 25 a 300 ms press is a dot, whereas at 60 it was a dash.
        key(300);
        assertEquals("·", text("settext"));
        // With long press required, a short tap only shows a toast and starts nothing.
        touch("settingsbutton", MotionEvent.ACTION_DOWN);
        touch("settingsbutton", MotionEvent.ACTION_UP);
        assertEquals("Long press for SETTINGS", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());

        screen.pause();
        prefs().edit().putBoolean("longpresstoactivatesettings", false).commit();
        screen.resume();
        touch("settingsbutton", MotionEvent.ACTION_DOWN);
        touch("settingsbutton", MotionEvent.ACTION_UP);
        // A tap now starts the settings screen exactly once, and the second check finds no further
        // start.
        assertNotNull(shadowOf(main).getNextStartedActivity());
        assertNull(shadowOf(main).getNextStartedActivity());

        // The sizes set stay when the app starts again.
        start();
        assertEquals(30, ((TextView) view("inputtext")).getTextSize(), 0.01);
    }

    @Test
    public void aSecondLauncherCopyFinishesAndLeavesTheRunningOne() {
        start();
        // A second launcher copy that is not the task root finishes during create.
        ActivityController<MainActivity> copy = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        shadowOf(copy.get()).setIsTaskRoot(false);
        copy.create();
        assertTrue(copy.get().isFinishing());
        // Destroying the copy leaves the static player in place for the running activity.
        copy.destroy();
        assertNotNull(MainActivity.player);
    }

    @Test
    public void permissionsAreExplainedThenAskedAndTheirResultsActedOn() {
        prefs().edit().putBoolean("usenotification", true).commit();
        start();
        // With notifications on and no permission, start first explains the permission in a
        // dialog. Its positive button makes the request with code 21.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().startsWith("Notification permission"));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(21, shadowOf(main).getLastRequestedPermission().requestCode);
        NotificationManager notifications = main.getSystemService(NotificationManager.class);
        // No channel exists until the result arrives.
        assertNull(notifications.getNotificationChannel("-"));
        shadowOf(app).grantPermissions("android.permission.POST_NOTIFICATIONS");
        // The result is delivered by hand; a grant for code 21 creates the "-" channel.
        main.onRequestPermissionsResult(21, new String[] {"android.permission.POST_NOTIFICATIONS"},
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertNotNull(notifications.getNotificationChannel("-"));

        // A denial for code 20, the bluetooth request, shows a toast.
        main.onRequestPermissionsResult(20, new String[] {"android.permission.BLUETOOTH_CONNECT"},
                new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals("You must allow bluetooth transmission to use bluetooth.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void firstPressOfAStemKeyIsConsumed() {
        start();
        // A stem key down with repeat count 0 is consumed and returns true, while the repeat with
        // count 1 returns false.
        assertTrue(main.onKeyDown(KeyEvent.KEYCODE_STEM_1, new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_STEM_1, 0)));
        assertTrue(main.onKeyDown(KeyEvent.KEYCODE_STEM_3, new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_STEM_3, 0)));
        assertFalse(main.onKeyDown(KeyEvent.KEYCODE_STEM_1, new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_STEM_1, 1)));
    }
}

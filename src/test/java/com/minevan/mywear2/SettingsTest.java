/*
 * Opens SettingsActivity2 and works the dialogs of its SettingsFragment as a user would, then
 * checks what lands in the default preferences. The custom edit and list preferences expose their
 * dialogs, so the test types into one and picks from the other. AppTest.idle() lets queued work
 * finish before any value is read.
 */
package com.minevan.mywear2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Searches depth first for the first EditText, starting with the view itself. Returns null
     * when the tree holds none.
     */
    static EditText editText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = editText(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void settingsScreenStoresTypedAndChosenValues() {
        SettingsActivity2 settings = Robolectric.buildActivity(SettingsActivity2.class).setup().get();
        SettingsFragment fragment = (SettingsFragment) settings.getSupportFragmentManager()
                .findFragmentById(android.R.id.content);
        // The "myip" summary is filled in only after queued work runs.
        AppTest.idle();
        assertTrue(fragment.findPreference("myip").getSummary().toString().startsWith("My IP: "));

        CustomEditPreference speed = fragment.findPreference("manualspeed");
        // Typing "25" and pressing OK stores it as a string under "manualspeed".
        speed.onClick();
        editText(speed.dialog.getWindow().getDecorView()).setText("25");
        speed.dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTest.idle();

        CustomListPreference alphabet = fragment.findPreference("selectedtyp");
        alphabet.onClick();
        ListView list = alphabet.dialog.getListView();
        // The third entry in the list is Greek.
        shadowOf(list).performItemClick(2);
        AppTest.idle();

        // Turning the Bluetooth client on first explains the permission in a dialog.
        fragment.findPreference("bluetoothclient").callChangeListener(true);
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
                .startsWith("Bluetooth permission"));

        assertEquals("25", PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .getString("manualspeed", ""));
        assertEquals("Greek", alphabet.getValue());
    }
}

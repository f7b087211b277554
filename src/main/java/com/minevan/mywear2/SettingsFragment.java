/*
 * Builds the settings screen and wires its Bluetooth, permission and IP entries.
 * onCreatePreferences picks the round-screen or phone preference XML and fills the Bluetooth
 * device list from MainActivity.pairedDeviceNames. It also shows the local IP and makes switching
 * the Bluetooth client on run requestPermission for BLUETOOTH_CONNECT. requestPermission only
 * checks the grant and may start a system request. The outcome arrives later in
 * onRequestPermissionsResult, which for request code 20 reloads the paired devices into
 * MainActivity and into the list. Round screens also get vertical margins and list focus.
 */
package com.minevan.mywear2;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.minevan.morsecodeengineerlite.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class SettingsFragment extends PreferenceFragmentCompat {
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Round screens use their own preference layout. Every other screen uses the phone layout.
        setPreferencesFromResource(MainActivity.isRoundScreen ? R.xml.preferences : R.xml.preferences_phone, rootKey);
        try {
            // Entries and values are both the device name, so the stored selection is a name. That
            // is what onRequestPermissionsResult compares against selectedBluetoothDevice. With no
            // names, the list keeps the entries from the XML.
            if (MainActivity.pairedDeviceNames.length > 0) {
                ListPreference listPref = findPreference("selectedbluetoothdevice");
                listPref.setEntries(MainActivity.pairedDeviceNames);
                listPref.setEntryValues(MainActivity.pairedDeviceNames);
            }
        } catch (Exception e) {}
        try {
            if (MainActivity.isRoundScreen) {
            }
        } catch (Exception e){}

        try {

            Preference myPref = findPreference("bluetoothclient");
            myPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // String.valueOf followed by parseBoolean accepts either a Boolean or a String
                    // value. Anything other than "true" (in any case) counts as off, so no
                    // permission is asked for.
                    boolean isOn = Boolean.parseBoolean(String.valueOf(newValue));
                    if (isOn) {
                        try {
                            // The check runs only on Android 12 or newer, with the app targeting
                            // API 23 or higher. requestPermission itself also needs a target above
                            // 23, so with a target of exactly 23 both calls return false and
                            // nothing is requested.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && MainActivity.targetSdk >= Build.VERSION_CODES.M) {
                                //on android 12, connect needs a special bt permission
                                boolean status = requestPermission("BLUETOOTH_CONNECT",false,false);
                                if (!status) {
                                    status = requestPermission("BLUETOOTH_CONNECT", true, true);
                                }
                            }
                        } catch (Exception e) {}
                    }
                    // Returning true saves the switch value at once, whatever the permission
                    // outcome turns out to be.
                    return true;

                }
            });
        } catch (Exception e){}
        try {
            // If reading the IP fails, ipAddress keeps its previous value. With the initial "",
            // the summary reads "My IP: ".
            loadIpAddress();
            Preference myPref = findPreference("myip");
            myPref.setSummary("My IP: " + ipAddress);
        } catch (Exception e) {}
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        try {
            if (MainActivity.isRoundScreen) {
                if (MainActivity.isRoundScreen) {
                    if (view != null) {
                        // Converts 25 dp to pixels, rounding to the nearest pixel. For example,
                        // density 2.0 gives 25*2.0+0.5 = 50.5, which becomes 50 px.
                        int pix = (int) (25 * getResources().getDisplayMetrics().density + 0.5f);
                        // This cast expects the parent to supply margin layout params. If they are
                        // of another type or null, the exception is caught and no margin is
                        // applied.
                        ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
                        mlp.setMargins(0, pix, 0, pix);
                        view.setLayoutParams(mlp);
                    }

                }
            }
        } catch (Exception e){}
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        try {
            if (MainActivity.isRoundScreen) {
                // On round screens the preference list takes focus as soon as the view exists.
                getListView().setFocusable(true);
                getListView().setFocusableInTouchMode(true);
                getListView().requestFocus();
            }
        } catch (Exception e){}
    }

    SharedPreferences.OnSharedPreferenceChangeListener preferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener() {

        @Override
        public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
            if (key.equals("bluetoothclient")) {
            }
        }
    };
    /**
     * Set just before each request. The dialog button listeners read this field when they are
     * clicked, not when the dialog is built.
     */
    int permissionRequestCode = 0;

    //Request for android6+ permissions
    boolean requestPermission(String permission, boolean request, boolean showInfo) {
        // Returns whether the permission was granted at the moment of the check, not the result of
        // any request started here. That result comes back through onRequestPermissionsResult with
        // permissionRequestCode.
        FragmentActivity thisActivity = getActivity();
        boolean granted = false;
        try {
            // On Android below 6, or when the app targets API 23 or lower, nothing is checked or
            // requested and the method returns false.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && MainActivity.targetSdk > Build.VERSION_CODES.M) {
                // On Android 13 or newer, WRITE_EXTERNAL_STORAGE is reported as granted without
                // any check.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && permission.equals("WRITE_EXTERNAL_STORAGE")) return true;
                // Short names get the platform prefix, so "CAMERA" becomes
                // "android.permission.CAMERA".
                granted = (ContextCompat.checkSelfPermission(thisActivity, "android.permission." + permission)==PackageManager.PERMISSION_GRANTED);
                if (!granted) {
                    if (request) {
                        String explanation = "";
                        // Each known permission gets its own explanation and request code. A name
                        // not in this chain keeps the previous request code and an empty
                        // explanation.
                        if (permission.equals("ACCESS_FINE_LOCATION")) {
                            explanation = "Access to device location is needed in order app to show serving and neighbor cells. Please grant the permission in the following request.";
                            permissionRequestCode=1;
                        } else if (permission.equals("ACCESS_COARSE_LOCATION")) {
                            explanation = "Access to device location is needed in order app to show serving and neighbor cells. Please grant the permission in the following request.";
                            permissionRequestCode=2;
                        } else if (permission.equals("WRITE_EXTERNAL_STORAGE")) {
                            explanation = "Access to files on the device is needed for writing midi files. Please grant the permission in the following request and then try again.";
                            permissionRequestCode=3;
                        } else if (permission.equals("READ_PHONE_STATE")) {
                            explanation = "Access to phone call state is needed in order app to make voice call sequence. Please grant the permission and then start the sequence.";
                            permissionRequestCode=4;
                        } else if (permission.equals("CALL_PHONE")) {
                            explanation = "Access to phone call state is needed in order app to make voice call sequence. Please grant the permission and then start the sequence.";
                            permissionRequestCode=5;
                        } else if (permission.equals("SEND_SMS")) {
                            explanation = "Access to SMS is needed in order app to make SMS sequence. Please grant the permission in the following request.";
                            permissionRequestCode=6;
                        } else if (permission.equals("RECEIVE_SMS")) {
                            explanation = "Access to SMS is needed in order app to use SMS control. Please grant the permission in the following request.";
                            permissionRequestCode=7;
                        } else if (permission.equals("RECORD_AUDIO")) {
                            explanation = "Permission to record audio is needed in order to be able to use microphone to listen to morse code transmission.";
                            permissionRequestCode=10;
                        } else if (permission.equals("CAMERA")) {
                            explanation = "Permission to use camera is needed in order to be able to use camera to watch for morse code transmission.";
                            permissionRequestCode=11;
                        } else if (permission.equals("READ_MEDIA_AUDIO")) {
                            explanation = "Access to photos is needed in order app to load audio files. Please grant the permission and then try again";
                            permissionRequestCode=14;
                        } else if (permission.equals("BLUETOOTH_CONNECT")) {
                            explanation = "Bluetooth permission is needed in order app to use bluetooth connection. Please grant the permission and then try again";
                            permissionRequestCode=20;
                        } else if (permission.equals("POST_NOTIFICATIONS")) {
                            explanation = "Notification permission is needed in order app to show notifications. Please grant the permission and then try again";
                            permissionRequestCode=21;
                        }
                        // The dialog cannot be dismissed by tapping outside it, and both OK and
                        // CANCEL start the same system request. The dialog only delays the request
                        // until the user has read the explanation.
                        if (showInfo) {
                            // The title is the app name with underscores shown as spaces.
                            AlertDialog alertDialog = new AlertDialog.Builder(thisActivity)
                                    .setTitle(MainActivity.appName.replace("_"," "))
                                    .setMessage(explanation)
                                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            requestPermissions(new String[]{"android.permission." + permission}, permissionRequestCode);
                                        }})
                                    .setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            requestPermissions(new String[]{"android.permission." + permission}, permissionRequestCode);
                                        }})
                                    .setCancelable(false).show();
                        } else {
                            requestPermissions(new String[]{"android.permission." + permission}, permissionRequestCode);
                        }
                    }
                }
            }
        } catch(Exception e) {

        }
        return granted;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Only request code 20 (BLUETOOTH_CONNECT) is handled here. Results for every other code
        // are ignored by this fragment.
        switch (requestCode)
        {
            case 20:
                try {
                // An empty grantResults array, as with a cancelled request, is treated the same as
                // a denial and shows the denial toast.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    BluetoothController ctrl = new BluetoothController(getActivity());


                    try {
                        // getDefaultAdapter returns null on a device without Bluetooth. In that
                        // case getBondedDevices throws, the inner catch swallows it, and
                        // pairedDeviceNames keeps its old contents.
                        BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
                        {
                            List<String> listOfAddresses = new ArrayList<String>();
                            String info = "";
                            Set<BluetoothDevice> pairedDevices = bluetooth.getBondedDevices();

                            if (pairedDevices.size() > 0) {
                                // The array is replaced only when at least one device is bonded.
                                // deviceIndex fills it in the set's iteration order, so three
                                // bonded devices give indexes 0, 1 and 2. With zero bonded devices
                                // the earlier names remain.
                                MainActivity.pairedDeviceNames =  new String[pairedDevices.size()];
                                int deviceIndex = 0;
                                for (BluetoothDevice device : pairedDevices) {
                                    info += (device.getName() + " - " + device.getAddress() +
                                            "\n");
                                    listOfAddresses.add(device.getName());
                                    MainActivity.pairedDeviceNames[deviceIndex] = device.getName();
                                    if (MainActivity.selectedBluetoothDevice.equals(device.getName())) {
                                    }
                                    deviceIndex++;
                                }
                                Toast.makeText(getActivity(),
                                        "Select bluetooth device to use as aserver.",
                                        Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(getActivity(),
                                        "Pair bluetooth device to use as aserver.",
                                        Toast.LENGTH_SHORT).show();
                            }
                        }

                    } catch (Exception e) {
                    }
                    // The list is refilled even when nothing new was loaded, so it always mirrors
                    // whatever pairedDeviceNames holds now.
                    ListPreference listPref = findPreference("selectedbluetoothdevice");
                    listPref.setEntries(MainActivity.pairedDeviceNames);
                    listPref.setEntryValues(MainActivity.pairedDeviceNames);
                } else {
                    Toast.makeText(getActivity(), "You must allow bluetooth transmission to use bluetooth.", Toast.LENGTH_SHORT).show();
                }

                } catch (Exception e) {}
        }

    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * Holds the IP shown in the myip summary. It is filled by loadIpAddress.
     */
    String  ipAddress = "";
    public void loadIpAddress() {
        try {
            // Reads the localIp field directly, whereas IpChangeReceiver calls getLocalIp. If
            // wifiLink is null, the exception is caught and ipAddress is left unchanged.
            ipAddress = MainActivity.wifiLink.localIp;
        } catch (Exception e) {}
    }
}

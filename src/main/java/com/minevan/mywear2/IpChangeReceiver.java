/*
 * Restarts the WiFi morse server when any broadcast reaches this receiver and the local IP differs
 * from the one last stored on the activity; the new IP is then stored.
 */
package com.minevan.mywear2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class IpChangeReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            MainActivity activity = MainActivity.getInstance();
            //restart the server if the local IP changed
            if (!activity.lastLocalIp.equals(MainActivity.wifiLink.getLocalIp())) {
                if (activity.wifiActive && MainActivity.wifiLink!=null){
                    // Restart only a server that is not connected and has an IP, and only when the
                    // stored IP is not "-".
                    if (MainActivity.wifiLink.isServer && !MainActivity.wifiLink.connected && !MainActivity.wifiLink.getLocalIp().equals("") && !activity.lastLocalIp.equals("-")) {
                        MainActivity.wifiLink.startServer();
                    }
                }
                activity.lastLocalIp = MainActivity.wifiLink.getLocalIp();
            }
        } catch (Exception e){}
    }
}

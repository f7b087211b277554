package com.minevan.mywear2;

import android.os.AsyncTask;
import android.os.SystemClock;

//Keeps the WiFi link alive: pings the server or checks client timeouts
class KeepAliveTask extends AsyncTask<Void, Integer, String> {
    boolean stopped=false;

    double progress = 0;
    WifiConnection server = null;
    public KeepAliveTask(WifiConnection server){
        this.server=server;
    }

    //ping interval in seconds
    int pingIntervalSeconds=10;
    //interval in seconds between client timeout checks
    int clientCheckIntervalSeconds = 30;

    @Override
    protected String doInBackground(Void... voids) {
        try {
            progress=0;
            // stopped is only seen after a sleep, so stopping can take up to 30 s on the server
            // side or 10 s on the client side.
            while (!stopped) {
                // The role is read on every pass, so a change takes effect on the next iteration.
                if (server.isServer) {
                    //I am the server side
                    SystemClock.sleep(clientCheckIntervalSeconds*1000);
                    //Check all clients for timeout
                    for (ClientHandler client : WifiConnection.clients) {
                        try {
                            client.checkTimeout();
                        } catch (Exception  e){}
                    }
                } else {
                    //I am on client side
                    //sends keepalive event
                    server.send("P");
                    //wait until the next ping
                    SystemClock.sleep(pingIntervalSeconds*1000);
                }
            }
        } catch (Exception e) {}
        return null;
    }

    @Override
    protected void onPostExecute(final String result) {
        try {
            progress=0;
        } catch (Exception e) {}

    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        try {
            if (values[0] == 0) {
            } else if  (values[0] == 1) {
            } else {
            }
        } catch (Exception e) {}
    }

    @Override
    protected void onPreExecute() {


    }

}

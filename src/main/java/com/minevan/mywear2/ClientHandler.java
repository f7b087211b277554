package com.minevan.mywear2;

import android.os.Looper;
import android.widget.TextView;

import com.minevan.morsecodeengineerlite.R;

import java.io.DataInputStream;
import java.io.EOFException;
import java.net.Socket;
import java.net.SocketException;

//This class handles a single WiFi client connection on the morse code server
class ClientHandler {
    /**
     * Registers this handler in the shared client list and starts its reader thread.
     * connectionIndex is the list size on arrival, taken before any stale entry is removed.
     */
    public ClientHandler(WifiConnection server, Socket s){
        this.server=server;
        //save the client socket handle
        this.socket=s;
        //get my connection index
        this.connectionIndex=WifiConnection.clients.size();
        this.ipAddress = this.socket.getInetAddress().toString().replace("/","");
        //prepare to check if that client is connecting the second time
        try {
            // Matching is by address only, so a second connection from the same device replaces
            // the earlier handler instead of adding another.
            for (ClientHandler client : WifiConnection.clients) {
                if (this.socket.getInetAddress().equals(client.socket.getInetAddress())) {
                    try {
                        //remove the duplicate and close its connection
                        WifiConnection.clients.remove(client);
                        client.stopped = true;
                        client.socket.close();
                    } catch (Exception e) {}
                }
            }
        } catch (Exception e) {}
        //add myself to the clients array
        WifiConnection.clients.add(this);
        //set the initial ping time
        this.lastPingTime=System.currentTimeMillis();
        //start the receiver method
        startReader(this.socket);
        this.server.updateStatus("New client",true);
    }

    //-------------------------------------- VARIABLES-----------------------------
    String label="";
    String pendingText="";
    String lastMessage="";
    String clientName = "";
    //The host server
    WifiConnection server = null;
    //Ends the reader loop when set
    boolean stopped = false;
    //Client socket
    Socket socket = null;
    //Currently held status
    String statusMessage="";
    //The last registered ping time from this client
    long lastPingTime=0;
    //Index assigned to the client
    int connectionIndex=0;
    //Client IP
    String ipAddress="";

//---------------------------------------METHODS--------------------------------
    //Checks if connection timeout and closes the client
    void checkTimeout(){
        // Drops this client when more than 30 whole seconds have passed since the last "P".
        // Integer division means 30999 ms gives 30 and is kept, while 31000 ms gives 31 and is
        // dropped.
        long nowTime = System.currentTimeMillis();
        long diff = (nowTime-lastPingTime)/1000;
        if (diff>30){
            try {
                WifiConnection.clients.remove(this);
                try {
                    this.server.showToast("Client disconnected\nIP: " + this.socket.getInetAddress().toString().replace("/",""));
                } catch (Exception ez) {}
                this.server.updateStatus("Client disconnected",true);
                this.stopped = true;
                this.socket.close();

            } catch (Exception e){}
        }
    }

    //callback for incoming data
    void handleMessage(String message){
        //forward key events to the activity
        if (message.contains("EVENTDOWN")) {
            // Matching uses contains, so the message only has to include the keyword. DOWN is
            // tested first.
            server.activity.onMorseKeyDown(false);
        } else if (message.contains("EVENTUP")) {
            server.activity.onMorseKeyUp(false);
        }
        try {
            //extract the author name and display it
            if (message.contains("EVENT")) {
                // The sender name is the text after the first ';', e.g. "EVENTDOWN;name" shows
                // "name". Without a ';' the split throws, and useDetectedSpeed below is left
                // unchanged.
                showWhoIsTalking(message.split(";")[1]);
                // After any EVENT message, later SPEED messages are applied.
                MainActivity.useDetectedSpeed=false;
            }
        } catch (Exception e) {}
        if (message.contains("SPEED")) {
            try {
                if (!MainActivity.useDetectedSpeed) {
                    int newSpeed;
                    // "SPEED 20" gives 20. A missing or non-numeric second word is ignored.
                    newSpeed = Integer.parseInt(message.split(" ")[1]);
                    //adjust the client playback speed
                    this.server.activity.updateSpeed(newSpeed);
                }
            } catch (Exception bb) {
            }
        }
        //remember last ping time
        if (message.equals("P")) {
            try {
                // Only the exact text "P" refreshes the ping time. Other traffic does not keep the
                // client alive.
                this.lastPingTime = System.currentTimeMillis();
            } catch (Exception e) {}
        }
        //check if idle
        checkTimeout();
    }

    //displays who is playing the morse code
    void showWhoIsTalking(String whotalks){
        try {
            final String text = whotalks;
            // Called from the reader thread, so the view update is posted to the UI thread.
            this.server.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        TextView tv = server.activity.findViewById(R.id.whostalking);
                        tv.setText(text);
                    } catch (Exception e) {}
                }
            });

        } catch (Exception w) {}

    }

    //the internal main receive method that receives client messages
    void startReader(final Socket s){
        Thread reader = new Thread(new Runnable() {
            @Override
            public void run(){
                // Lets code on this worker thread that needs a Looper run there. prepare may only
                // be called once per thread, which holds because the thread is new.
                Looper.prepare();
                //end the loop
                boolean done=false;
                while (!done) {
                    try {
                        try {
                            //capture incoming message
                            String message=new DataInputStream(s.getInputStream()).readUTF();
                            //submit it for analysis
                            handleMessage(message);
                            //check if received is to be resent
                            if (MainActivity.wifiRetranslate) {
                                //broadcast the received
                                server.broadcastExcept(message,s.getInetAddress().toString());
                            }
                            //end the loop when stopped
                            if (stopped) { done=true;}
                        } catch (EOFException o){
                            //connection closed
                            statusMessage = "Connection lost";
                            onError(statusMessage);
                            done=true;
                        } catch (SocketException t){
                            //No WiFi
                            statusMessage = "No WiFI";
                            onError(statusMessage);
                            done=true;
                        } catch (Exception q){
                            //General exception
                            server.showToast(q.toString());
                            statusMessage = q.toString();
                            onError(statusMessage);
                        }
                    } catch (Exception x) {
                        //stop reading when the error handling itself fails
                        break;
                    }
                }


            }
        });
        reader.start();

    }
    /**
     * Has no body, so read failures are recorded only in statusMessage.
     */
    void onError(String message){

    }

//-------------------------------------------------------------------------------



}

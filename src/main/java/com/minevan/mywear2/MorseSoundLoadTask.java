/*
 * Loads the morse tone into the shared player on a background thread, after an optional three
 * second wait. Then, on the UI thread, it picks the activity's sound id from whether the key is
 * held and applies the stored volume. pendingUpdate is false while loading runs and true once it
 * has finished.
 */
package com.minevan.mywear2;

import android.os.AsyncTask;
import android.os.SystemClock;

import com.minevan.morsecodeengineerlite.R;

//Loads the morse sound in the background
class MorseSoundLoadTask extends AsyncTask<Void, Integer, String> {
    private MainActivity activity=null;
    int sequenceId = 1;
    public MorseSoundLoadTask(MainActivity activity){
        this.activity=activity;
    }

    boolean delayStart = false;
     /**
      * Returns the player's result. If loading throws, it still returns true and the name is not
      * cached.
      */
     boolean loadSound(String name,int id,int sequenceId,float gain){
        boolean loaded = true;
        try {
            loaded = MainActivity.player.loadWavResource(id,sequenceId,gain);
            MainActivity.assetCache.put(name,sequenceId);
        } catch (Exception e){
        }
        return loaded;
    }

    @Override
    protected String doInBackground(Void... voids) {
        try {
            if (delayStart) {
                SystemClock.sleep(3000);
            }
            loadSound("morse",R.raw.morse,0,0f);
        } catch (final Exception e){
        }
        return null;
    }

    @Override
    protected void onPostExecute(final String result) {
        try {
            MainActivity.pendingUpdate = true;
            if (!MainActivity.keyHeld) {
                this.activity.playerSoundId = 0;
            } else {
                this.activity.playerSoundId = 1;
            }
            // soundVolume is a percentage, so 80 gives slot 0 a gain of 0.8.
            MainActivity.player.setGain(0, MainActivity.soundVolume/100f);
        } catch (Exception e){}
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
    }

    @Override
    protected void onPreExecute() {
        MainActivity.pendingUpdate = false;
    }

}

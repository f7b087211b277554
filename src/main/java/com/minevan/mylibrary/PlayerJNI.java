/*
 * Java front end for a native audio player in the "libraryplayer" library, addressed by numbered
 * sample slots. The constructor loads the library and, on API 17 and up, passes the device's
 * output sample rate and frames per buffer to the native side. It then sets up a stream with the
 * channel count and starts it. WAV data is loaded per slot from raw resources, and play and stop
 * trigger those slots natively.
 */
package com.minevan.mylibrary;

import android.content.Context;
import android.media.AudioManager;
import android.os.Build;

import java.io.InputStream;

public class PlayerJNI
{
    /**
     * Both defaults are overwritten by the constructor arguments.
     */
    int channelCount = 2;
    int bufferCount = 1;
    Context context;

    public PlayerJNI(Context context, int channelCount, int bufferCount) {
        this.context = context;
        // The library must be loaded before any native method below is called, including the ones
        // later in this constructor.
        System.loadLibrary("libraryplayer");
        this.channelCount = channelCount;
        this.bufferCount = bufferCount;
        // Use the device's native output sample rate and buffer size where available
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            final AudioManager audioManager = (AudioManager)this.context.getSystemService(Context.AUDIO_SERVICE);
            this.setDefaultStreamValues(Integer.parseInt(audioManager.getProperty("android.media.property.OUTPUT_SAMPLE_RATE")), Integer.parseInt(audioManager.getProperty("android.media.property.OUTPUT_FRAMES_PER_BUFFER")));
        }
        // Stream defaults are set before setup, so setup can use them.
        this.setupAudioStreamNative(this.channelCount);
        this.startAudioStreamNative();
    }

    public void play(int slot) {
        this.trigger(slot);
    }

    public void stop(int slot) {
        triggerStop(slot);
    }

    public boolean loadWavResource(int id, int slot, float gain) {
        boolean loaded = false;
        try {
            final InputStream stream = this.context.getResources().openRawResource(id);
            // The array is sized from available() and filled by one read() call.
            final int available = stream.available();
            byte[] array = new byte[available];
            stream.read(array, 0, available);
            stream.close();
            // The stored bufferCount from construction is passed with every load.
            loaded = this.loadWavAssetNative(array, slot, gain, this.bufferCount);
            return loaded;
        } catch (Exception ex) {}
        return loaded;
    }

    public native void setupAudioStreamNative(int channelCount);

    public native void trigger(int slot);

    public native void triggerStop(int slot);

    public native void startAudioStreamNative();

    public native void setDefaultStreamValues(int sampleRate, int framesPerBuffer);

    public native boolean loadWavAssetNative(byte[] wav, int slot, float gain, int bufferCount);

    public native void unloadWavAssetsNative();

    public native void setGain(int slot, float gain);
}

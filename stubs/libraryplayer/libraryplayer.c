/*
 * libraryplayer: the native library of com.minevan.mylibrary.PlayerJNI, written from its Java
 * callers. It holds sound slots, each a PCM WAV file's frames with a gain, and mixes the slots
 * that play, looping each, at the output's rate, channel count and buffer size.
 *
 * The audio output is a stand-in, not a device: a thread takes one buffer of mixed frames from
 * the playing slots every buffer period and the frames go nowhere. Loads, starts and stops are
 * told on stdout, one line each.
 */
#include <jni.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define SLOTS 8

struct slot {
    float *samples;     /* frames * channels, -1..1 */
    int frames;
    int channels;
    int rate;
    float gain;
    double position;    /* in source frames */
    int playing;
};

static struct slot slots[SLOTS];
static int out_rate = 48000;
static int out_frames = 192;
static int out_channels = 2;
static float *out_buffer;
static int out_capacity;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_t output_thread;
static volatile int running;

static struct slot *slot_at(int index)
{
    return index >= 0 && index < SLOTS && slots[index].samples ? &slots[index] : NULL;
}

/* One buffer of the playing slots' frames, mixed; called with the lock held. */
static void mix(void)
{
    if (out_frames * out_channels > out_capacity) {
        out_capacity = out_frames * out_channels;
        free(out_buffer);
        out_buffer = malloc(sizeof(float) * out_capacity);
    }
    memset(out_buffer, 0, sizeof(float) * out_frames * out_channels);
    for (int s = 0; s < SLOTS; s++) {
        struct slot *sl = &slots[s];
        if (!sl->samples || !sl->playing) {
            continue;
        }
        double step = (double) sl->rate / out_rate;
        for (int f = 0; f < out_frames; f++) {
            const float *frame = sl->samples + (int) sl->position * sl->channels;
            for (int c = 0; c < out_channels; c++) {
                out_buffer[f * out_channels + c] += sl->gain * frame[c % sl->channels];
            }
            sl->position += step;
            while (sl->position >= sl->frames) {
                sl->position -= sl->frames;
            }
        }
    }
}

static void *output_loop(void *unused)
{
    (void) unused;
    while (running) {
        pthread_mutex_lock(&lock);
        mix();
        long period = 1000000000L * out_frames / out_rate;
        pthread_mutex_unlock(&lock);
        struct timespec wait = { period / 1000000000L, period % 1000000000L };
        nanosleep(&wait, NULL);
    }
    return NULL;
}

/* Stops the output thread when the process exits or the library is unloaded. */
__attribute__((destructor)) static void close_output(void)
{
    if (running) {
        running = 0;
        pthread_join(output_thread, NULL);
    }
}

JNIEXPORT void JNICALL Java_com_minevan_mylibrary_PlayerJNI_setDefaultStreamValues(
        JNIEnv *env, jobject self, jint rate, jint frames)
{
    pthread_mutex_lock(&lock);
    out_rate = rate;
    out_frames = frames;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_minevan_mylibrary_PlayerJNI_setupAudioStreamNative(
        JNIEnv *env, jobject self, jint channels)
{
    pthread_mutex_lock(&lock);
    out_channels = channels;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_minevan_mylibrary_PlayerJNI_startAudioStreamNative(
        JNIEnv *env, jobject self)
{
    if (!running) {
        running = 1;
        if (pthread_create(&output_thread, NULL, output_loop, NULL) != 0) {
            running = 0;
            return;
        }
    }
    printf("player: output %d Hz, %d frames a buffer, %d channels\n",
           out_rate, out_frames, out_channels);
    fflush(stdout);
}

static uint32_t le(const unsigned char *p, int bytes)
{
    uint32_t v = 0;
    for (int i = bytes - 1; i >= 0; i--) {
        v = v << 8 | p[i];
    }
    return v;
}

/* A little-endian integer PCM sample of 1 to 4 bytes as -1..1; 8-bit samples are unsigned. */
static float sample(const unsigned char *p, int bytes)
{
    if (bytes == 1) {
        return (p[0] - 128) / 128.0f;
    }
    return (int32_t) (le(p, bytes) << (32 - 8 * bytes)) / 2147483648.0f;
}

/* The slot is the caller's channel argument; its buffer count is taken and not needed here. */
JNIEXPORT jboolean JNICALL Java_com_minevan_mylibrary_PlayerJNI_loadWavAssetNative(
        JNIEnv *env, jobject self, jbyteArray data, jint index, jfloat gain, jint buffers)
{
    if (index < 0 || index >= SLOTS) {
        return JNI_FALSE;
    }
    jsize size = (*env)->GetArrayLength(env, data);
    unsigned char *wav = malloc(size > 0 ? size : 1);
    (*env)->GetByteArrayRegion(env, data, 0, size, (jbyte *) wav);

    int format = 0, channels = 0, rate = 0, bits = 0;
    const unsigned char *pcm = NULL;
    uint32_t pcm_size = 0;
    if (size >= 12 && !memcmp(wav, "RIFF", 4) && !memcmp(wav + 8, "WAVE", 4)) {
        uint32_t at = 12;
        while (at + 8 <= (uint32_t) size) {
            uint32_t length = le(wav + at + 4, 4);
            const unsigned char *body = wav + at + 8;
            if (length > size - at - 8) {
                length = size - at - 8;
            }
            if (!memcmp(wav + at, "fmt ", 4) && length >= 16) {
                format = le(body, 2);
                channels = le(body + 2, 2);
                rate = le(body + 4, 4);
                bits = le(body + 14, 2);
                if (format == 0xFFFE && length >= 26) {
                    format = le(body + 24, 2);  /* WAVE_FORMAT_EXTENSIBLE: the subformat's */
                }
            } else if (!memcmp(wav + at, "data", 4)) {
                pcm = body;
                pcm_size = length;
            }
            at += 8 + length + (length & 1);
        }
    }
    int bytes = bits / 8;
    if (format != 1 || channels < 1 || rate < 1 || bits % 8 || bytes < 1 || bytes > 4
            || !pcm || pcm_size / (bytes * channels) == 0) {
        free(wav);
        return JNI_FALSE;
    }

    int frames = pcm_size / (bytes * channels);
    float *samples = malloc(sizeof(float) * frames * channels);
    for (int i = 0; i < frames * channels; i++) {
        samples[i] = sample(pcm + i * bytes, bytes);
    }
    free(wav);

    pthread_mutex_lock(&lock);
    struct slot *sl = &slots[index];
    free(sl->samples);
    *sl = (struct slot) { samples, frames, channels, rate, gain, 0, 0 };
    pthread_mutex_unlock(&lock);
    printf("player: slot %d loaded, %d frames\n", index, frames);
    fflush(stdout);
    return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_minevan_mylibrary_PlayerJNI_trigger(
        JNIEnv *env, jobject self, jint index)
{
    pthread_mutex_lock(&lock);
    struct slot *sl = slot_at(index);
    if (sl) {
        sl->position = 0;
        sl->playing = 1;
    }
    pthread_mutex_unlock(&lock);
    if (sl) {
        printf("player: slot %d playing\n", index);
        fflush(stdout);
    }
}

JNIEXPORT void JNICALL Java_com_minevan_mylibrary_PlayerJNI_triggerStop(
        JNIEnv *env, jobject self, jint index)
{
    pthread_mutex_lock(&lock);
    struct slot *sl = slot_at(index);
    int was_playing = sl && sl->playing;
    if (sl) {
        sl->playing = 0;
    }
    pthread_mutex_unlock(&lock);
    if (was_playing) {
        printf("player: slot %d stopped\n", index);
        fflush(stdout);
    }
}

JNIEXPORT void JNICALL Java_com_minevan_mylibrary_PlayerJNI_setGain(
        JNIEnv *env, jobject self, jint index, jfloat gain)
{
    pthread_mutex_lock(&lock);
    if (index >= 0 && index < SLOTS) {
        slots[index].gain = gain;
    }
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_minevan_mylibrary_PlayerJNI_unloadWavAssetsNative(
        JNIEnv *env, jobject self)
{
    pthread_mutex_lock(&lock);
    for (int s = 0; s < SLOTS; s++) {
        free(slots[s].samples);
        slots[s] = (struct slot) { 0 };
    }
    pthread_mutex_unlock(&lock);
}

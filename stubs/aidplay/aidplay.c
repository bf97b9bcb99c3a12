/*
 * Stand-in for the native hearing-aid engine "aidplay" that Lyraudio loads, which cannot be had.
 * It plays no sound: it keeps what it is told (running state, volume, balance, band gains, WDRC
 * tables, noise-reduction level, echo settings, audio API, devices), reports the running state
 * through status(), gives back the stored gain curves through get_gains(), and measures the level
 * of the samples that Processing() is given, which getdB() returns in dB.
 */
#include <jni.h>
#include <math.h>
#include <string.h>

#define BANDS 32
#define BAND_GAINS 16

static struct {
    int running;
    int device;
    char dump_host[256];
    int band_gains[BAND_GAINS];
    float volume;
    int volume_play;
    float balance;
    int channels_play, channels_record;
    int voice_dump, voice_dump_allskip;
    int echo_delay;
    int noise_level;
    int echo_cancellation;
    int audio_api;
    int playback_device, recording_device;
    float gains[2][3][BANDS];            /* [left/right][curve][band] */
    short start[2][BANDS];
    short input_knee[2][4][BANDS];
    short output_knee[2][4][BANDS];
    short rate[2][5][BANDS];
    int level_db;
} engine;

#define LYRAUDIO(name) Java_com_pelvifen_hearingaid_audio_Lyraudio_##name

JNIEXPORT void JNICALL LYRAUDIO(nativeStartRecPlay)(JNIEnv *env, jobject self, jboolean enable, jint dev, jbyteArray host) {
    engine.running = 1;
    engine.device = dev;
    engine.dump_host[0] = 0;
    if (host != NULL) {
        jsize n = (*env)->GetArrayLength(env, host);
        if (n > (jsize) sizeof(engine.dump_host) - 1) n = sizeof(engine.dump_host) - 1;
        (*env)->GetByteArrayRegion(env, host, 0, n, (jbyte *) engine.dump_host);
        engine.dump_host[n] = 0;
    }
}

JNIEXPORT void JNICALL LYRAUDIO(nativeSetBandGains)(JNIEnv *env, jobject self, jintArray gains) {
    if (gains == NULL) return;
    jsize n = (*env)->GetArrayLength(env, gains);
    if (n > BAND_GAINS) n = BAND_GAINS;
    (*env)->GetIntArrayRegion(env, gains, 0, n, (jint *) engine.band_gains);
}

JNIEXPORT void JNICALL LYRAUDIO(nativeStop)(JNIEnv *env, jobject self, jboolean enable) {
    engine.running = 0;
}

JNIEXPORT jint JNICALL LYRAUDIO(status)(JNIEnv *env, jobject self) {
    return engine.running;
}

JNIEXPORT void JNICALL LYRAUDIO(setVolume)(JNIEnv *env, jobject self, jfloat volume, jboolean is_play) {
    engine.volume = volume;
    engine.volume_play = is_play;
}

JNIEXPORT void JNICALL LYRAUDIO(setBalance)(JNIEnv *env, jobject self, jfloat balance) {
    engine.balance = balance;
}

JNIEXPORT void JNICALL LYRAUDIO(setDefaultStreamValues)(JNIEnv *env, jobject self, jint play, jint record) {
    engine.channels_play = play;
    engine.channels_record = record;
}

JNIEXPORT void JNICALL LYRAUDIO(enableVoiceDump)(JNIEnv *env, jobject self, jboolean enable, jboolean allskip) {
    engine.voice_dump = enable;
    engine.voice_dump_allskip = allskip;
}

JNIEXPORT void JNICALL LYRAUDIO(setEchoDelay)(JNIEnv *env, jobject self, jint delay_ms) {
    engine.echo_delay = delay_ms;
}

JNIEXPORT void JNICALL LYRAUDIO(setNoiseReduceLevel)(JNIEnv *env, jobject self, jint level) {
    engine.noise_level = level;
}

JNIEXPORT void JNICALL LYRAUDIO(enableEchoCancellation)(JNIEnv *env, jobject self, jboolean enable) {
    engine.echo_cancellation = enable;
}

JNIEXPORT void JNICALL LYRAUDIO(setAudioApi)(JNIEnv *env, jobject self, jint type) {
    engine.audio_api = type;
}

JNIEXPORT void JNICALL LYRAUDIO(setPlaybackDeviceId)(JNIEnv *env, jobject self, jint id) {
    engine.playback_device = id;
}

JNIEXPORT void JNICALL LYRAUDIO(setRecordingDeviceId)(JNIEnv *env, jobject self, jint id) {
    engine.recording_device = id;
}

/* Curves 1 to 3 of the left (lr false) or right ear; bands 0 to 31. */
JNIEXPORT void JNICALL LYRAUDIO(set_1gains)(JNIEnv *env, jobject self, jboolean lr, jint type, jint band, jfloat value) {
    if (type < 1 || type > 3 || band < 0 || band >= BANDS) return;
    engine.gains[lr ? 1 : 0][type - 1][band] = value;
}

/* Six arrays: left curves 1 to 3, then right curves 1 to 3. */
JNIEXPORT jobjectArray JNICALL LYRAUDIO(get_1gains)(JNIEnv *env, jobject self) {
    jclass float_array = (*env)->FindClass(env, "[F");
    jobjectArray out = (*env)->NewObjectArray(env, 6, float_array, NULL);
    for (int i = 0; i < 6; i++) {
        jfloatArray curve = (*env)->NewFloatArray(env, BANDS);
        (*env)->SetFloatArrayRegion(env, curve, 0, BANDS, engine.gains[i / 3][i % 3]);
        (*env)->SetObjectArrayElement(env, out, i, curve);
        (*env)->DeleteLocalRef(env, curve);
    }
    return out;
}

static void copy_rows(JNIEnv *env, jobjectArray rows, short *dest, int max_rows) {
    if (rows == NULL) return;
    jsize n = (*env)->GetArrayLength(env, rows);
    for (int i = 0; i < n && i < max_rows; i++) {
        jshortArray row = (jshortArray) (*env)->GetObjectArrayElement(env, rows, i);
        if (row != NULL) {
            jsize m = (*env)->GetArrayLength(env, row);
            (*env)->GetShortArrayRegion(env, row, 0, m < BANDS ? m : BANDS, dest + i * BANDS);
            (*env)->DeleteLocalRef(env, row);
        }
    }
}

JNIEXPORT void JNICALL LYRAUDIO(set_1new_1gains)(JNIEnv *env, jobject self, jshortArray start,
        jobjectArray input_knee, jobjectArray output_knee, jobjectArray rate, jboolean right) {
    int ear = right ? 1 : 0;
    if (start != NULL) {
        jsize n = (*env)->GetArrayLength(env, start);
        (*env)->GetShortArrayRegion(env, start, 0, n < BANDS ? n : BANDS, engine.start[ear]);
    }
    copy_rows(env, input_knee, &engine.input_knee[ear][0][0], 4);
    copy_rows(env, output_knee, &engine.output_knee[ear][0][0], 4);
    copy_rows(env, rate, &engine.rate[ear][0][0], 5);
}

/* Passes the input through and measures its level: 20 log10 of the RMS of the 16-bit samples. */
JNIEXPORT jint JNICALL LYRAUDIO(Processing)(JNIEnv *env, jclass cls, jshortArray in, jshortArray out, jint len) {
    if (in == NULL || out == NULL || len <= 0) return -1;
    jsize n = (*env)->GetArrayLength(env, in);
    jsize m = (*env)->GetArrayLength(env, out);
    if (len > n || len > m) return -1;
    jshort *samples = (*env)->GetShortArrayElements(env, in, NULL);
    double sum = 0;
    for (int i = 0; i < len; i++) sum += (double) samples[i] * samples[i];
    (*env)->SetShortArrayRegion(env, out, 0, len, samples);
    (*env)->ReleaseShortArrayElements(env, in, samples, JNI_ABORT);
    double rms = sqrt(sum / len);
    engine.level_db = rms >= 1.0 ? (int) lround(20.0 * log10(rms)) : 0;
    return 0;
}

JNIEXPORT jint JNICALL LYRAUDIO(getdB)(JNIEnv *env, jclass cls) {
    return engine.level_db;
}

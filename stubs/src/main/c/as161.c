/* Stand-in for the spectrometer library AS161.dll (no registry serves it): the JNI functions that
 * lordano.io.AvantesLib declares and the program calls, answered by the simulated device of
 * as_io.c. One device (id 0), connected over USB. */
#include <jni.h>
#include <string.h>

#include "as_io.h"

#define SUCCESS 0
#define INVALID_PIXEL_RANGE -2
#define DEVICE_NOT_FOUND -1000
#define INVALID_MEAS_DATA -1011
#define INVALID_CHANNEL_ID -1100

static short start_pixel = 0, stop_pixel = ASIO_PIXELS - 1;
static int smooth_pixels = 0;
static int dark_correction = 0;

static int check(jbyte device) {
    if (!asio_is_open())
        return DEVICE_NOT_FOUND;
    return device == 0 ? SUCCESS : INVALID_CHANNEL_ID;
}

/* port 0 is USB */
JNIEXPORT jint JNICALL Java_lordano_io_AvantesLib_AVS_1Init(JNIEnv *env, jobject self, jint port) {
    return port == 0 ? asio_open() : DEVICE_NOT_FOUND;
}

JNIEXPORT jint JNICALL Java_lordano_io_AvantesLib_AVS_1Default_1Init(JNIEnv *env, jobject self) {
    return asio_open();
}

JNIEXPORT jint JNICALL Java_lordano_io_AvantesLib_AVS_1Done(JNIEnv *env, jobject self) {
    asio_close();
    return SUCCESS;
}

/* as the program calls it: integration time in ms and number of averages */
JNIEXPORT jint JNICALL Java_lordano_io_AvantesLib_AVS_1Measure(JNIEnv *env, jobject self, jint tint, jint averages) {
    if (!asio_is_open())
        return DEVICE_NOT_FOUND;
    asio_start(tint, averages);
    return SUCCESS;
}

/* 1 when the last scan is finished */
JNIEXPORT jint JNICALL Java_lordano_io_AvantesLib_AVS_1PollScan(JNIEnv *env, jobject self) {
    if (!asio_is_open())
        return DEVICE_NOT_FOUND;
    return asio_ready();
}

JNIEXPORT jint JNICALL Java_lordano_io_AvantesLib_AVS_1GetScopeData(JNIEnv *env, jobject self, jbyte device, jdoubleArray scope) {
    int err = check(device);
    if (err != SUCCESS)
        return err;
    if (!asio_has_data())
        return INVALID_MEAS_DATA;
    jsize n = (*env)->GetArrayLength(env, scope);
    if (n > ASIO_PIXELS)
        n = ASIO_PIXELS;
    double data[ASIO_PIXELS];
    asio_read(data, n, smooth_pixels, dark_correction);
    (*env)->SetDoubleArrayRegion(env, scope, 0, n, data);
    return SUCCESS;
}

JNIEXPORT jint JNICALL Java_lordano_io_AvantesLib_AVS_1GetNumPixels(JNIEnv *env, jobject self, jshortArray num) {
    if (!asio_is_open())
        return DEVICE_NOT_FOUND;
    jshort v = ASIO_PIXELS;
    (*env)->SetShortArrayRegion(env, num, 0, 1, &v);
    return SUCCESS;
}

JNIEXPORT jint JNICALL Java_lordano_io_AvantesLib_AVS_1GetNumChannels(JNIEnv *env, jobject self, jbyteArray num) {
    if (!asio_is_open())
        return DEVICE_NOT_FOUND;
    jbyte v = 1;
    (*env)->SetByteArrayRegion(env, num, 0, 1, &v);
    return SUCCESS;
}

JNIEXPORT jint JNICALL Java_lordano_io_AvantesLib_AVS_1GetGain(JNIEnv *env, jobject self, jbyte device, jfloatArray gain) {
    int err = check(device);
    if (err != SUCCESS)
        return err;
    jfloat v = 1.0f;
    (*env)->SetFloatArrayRegion(env, gain, 0, 1, &v);
    return SUCCESS;
}

JNIEXPORT jint JNICALL Java_lordano_io_AvantesLib_AVS_1GetWLCoef(JNIEnv *env, jobject self, jbyte device, jfloatArray coef) {
    int err = check(device);
    if (err != SUCCESS)
        return err;
    float c[5];
    asio_coefficients(c);
    jsize n = (*env)->GetArrayLength(env, coef);
    (*env)->SetFloatArrayRegion(env, coef, 0, n < 5 ? n : 5, c);
    return SUCCESS;
}

JNIEXPORT jint JNICALL Java_lordano_io_AvantesLib_AVS_1GetStartStopPixel__B_3S_3S(JNIEnv *env, jobject self, jbyte device, jshortArray start, jshortArray stop) {
    int err = check(device);
    if (err != SUCCESS)
        return err;
    (*env)->SetShortArrayRegion(env, start, 0, 1, &start_pixel);
    (*env)->SetShortArrayRegion(env, stop, 0, 1, &stop_pixel);
    return SUCCESS;
}

JNIEXPORT jint JNICALL Java_lordano_io_AvantesLib_AVS_1SetStartStopPixel(JNIEnv *env, jobject self, jbyte device, jshort start, jshort stop, jstring password) {
    int err = check(device);
    if (err != SUCCESS)
        return err;
    if (start < 0 || stop >= ASIO_PIXELS || start >= stop)
        return INVALID_PIXEL_RANGE;
    start_pixel = start;
    stop_pixel = stop;
    return SUCCESS;
}

JNIEXPORT jint JNICALL Java_lordano_io_AvantesLib_AVS_1SetPixelSelection(JNIEnv *env, jobject self, jbyte device, jshort low, jshort high) {
    int err = check(device);
    if (err != SUCCESS)
        return err;
    return low < 0 || high >= ASIO_PIXELS || low > high ? INVALID_PIXEL_RANGE : SUCCESS;
}

JNIEXPORT jint JNICALL Java_lordano_io_AvantesLib_AVS_1GetDetectorType(JNIEnv *env, jobject self, jbyteArray type, jcharArray name) {
    if (!asio_is_open())
        return DEVICE_NOT_FOUND;
    jbyte t = 2;
    const char *text = "CCD2048";
    jchar chars[20];
    jsize n = (*env)->GetArrayLength(env, name);
    if (n > 20)
        n = 20;
    for (int i = 0; i < n; i++)
        chars[i] = i < (int)strlen(text) ? text[i] : 0;
    (*env)->SetByteArrayRegion(env, type, 0, 1, &t);
    (*env)->SetCharArrayRegion(env, name, 0, n, chars);
    return SUCCESS;
}

JNIEXPORT jint JNICALL Java_lordano_io_AvantesLib_AVS_1GetSerialNumber(JNIEnv *env, jobject self, jbyteArray serial) {
    if (!asio_is_open())
        return DEVICE_NOT_FOUND;
    const char *text = "SIM0000001";
    jsize n = (*env)->GetArrayLength(env, serial);
    (*env)->SetByteArrayRegion(env, serial, 0, n < 10 ? n : 10, (const jbyte *)text);
    return SUCCESS;
}

/* subtracts the dark level of the detector from the scope data */
JNIEXPORT jint JNICALL Java_lordano_io_AvantesLib_AVS_1CorrectDynamicDark(JNIEnv *env, jobject self, jboolean enable, jshort spectra) {
    if (!asio_is_open())
        return DEVICE_NOT_FOUND;
    dark_correction = enable ? 1 : 0;
    return SUCCESS;
}

/* boxcar smoothing over pixels on each side of a pixel (the second argument, as the program calls it) */
JNIEXPORT jint JNICALL Java_lordano_io_AvantesLib_AVS_1SetSmoothing(JNIEnv *env, jobject self, jbyte device, jshort pixels, jbyte saturation) {
    int err = check(device);
    if (err != SUCCESS)
        return err;
    if (pixels < 0 || pixels >= ASIO_PIXELS / 2)
        return -1;
    smooth_pixels = pixels;
    return SUCCESS;
}

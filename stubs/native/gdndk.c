/*
 * Stand-in for the native library "gdndk" (System.loadLibrary at GTInit:41), which can't be had:
 * GTInit's natives. gdndk_test.c, gdwearndk.c and gtgfendk.c, the other names GTInit loads, are
 * this file under their own names. The crypto, event dispatch and logging they would run natively
 * are Java classes in this project (GTContainerCrypto, IccConnection, GTLog), so these natives
 * record that they were started and return normally: initGTCrypto checks that the system's random
 * source, which the crypto needs, can be read, and throws IllegalStateException when it can't.
 */
#include "standin.h"

#ifndef LIB_NAME
#define LIB_NAME "gdndk"
#endif

static int crypto_ready, dispatcher_started, logger_started;

static void note(JNIEnv *env, const char *what) {
    char line[160];
    snprintf(line, sizeof line, "%s (crypto %d, event dispatcher %d, logger %d)", what, crypto_ready, dispatcher_started, logger_started);
    console(env, LIB_NAME, line);
}

JNIEXPORT void JNICALL Java_com_solmetro_gt_ndkproxy_GTInit_initGTCrypto(JNIEnv *env, jclass cls) {
    char probe[33];
    crypto_ready = random_hex(probe, 16);
    if (!crypto_ready) {
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/IllegalStateException"), "no random source");
        return;
    }
    note(env, "crypto ready");
}

JNIEXPORT void JNICALL Java_com_solmetro_gt_ndkproxy_GTInit_startEventDispatcher(JNIEnv *env, jclass cls) {
    dispatcher_started = 1;
    note(env, "event dispatcher started");
}

JNIEXPORT void JNICALL Java_com_solmetro_gt_ndkproxy_GTInit_startSimpleLogger(JNIEnv *env, jclass cls) {
    logger_started = 1;
    note(env, "logger started");
}

/*
 * Helpers shared by the stand-in native libraries in this folder (included, not built alone):
 * strings, randomness, boxing, and posting a Java call to the app's main looper through
 * nativestub.MainLooperCall (stubs/java), so that callbacks run after the native call returns.
 */
#include <jni.h>
#include <fcntl.h>
#include <stdio.h>
#include <string.h>
#include <unistd.h>

/* Copies a Java string into buf ("" for null). */
static inline void cstr(JNIEnv *env, jstring s, char *buf, size_t n) {
    buf[0] = 0;
    if (!s) return;
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    if (c) {
        snprintf(buf, n, "%s", c);
        (*env)->ReleaseStringUTFChars(env, s, c);
    }
}

/* Fills out with 2*bytes random hex digits from the system's random source. */
static inline int random_hex(char *out, int bytes) {
    unsigned char b[64];
    int fd = open("/dev/urandom", O_RDONLY);
    if (fd < 0 || bytes > 64 || read(fd, b, bytes) != bytes) {
        if (fd >= 0) close(fd);
        return 0;
    }
    close(fd);
    for (int i = 0; i < bytes; i++) sprintf(out + 2 * i, "%02x", b[i]);
    return 1;
}

static inline jobject box_int(JNIEnv *env, int v) {
    jclass c = (*env)->FindClass(env, "java/lang/Integer");
    return (*env)->CallStaticObjectMethod(env, c, (*env)->GetStaticMethodID(env, c, "valueOf", "(I)Ljava/lang/Integer;"), v);
}

static inline jobject box_bool(JNIEnv *env, int v) {
    jclass c = (*env)->FindClass(env, "java/lang/Boolean");
    return (*env)->CallStaticObjectMethod(env, c, (*env)->GetStaticMethodID(env, c, "valueOf", "(Z)Ljava/lang/Boolean;"), (jboolean) (v != 0));
}

/* Posts target.name(argv...) to the main looper; returns 0 when the method can't be found. */
static inline int post_call(JNIEnv *env, jobject target, const char *name, const char *sig, int argc, jobject *argv) {
    if (!target) return 0;
    jclass cls = (*env)->GetObjectClass(env, target);
    jmethodID m = (*env)->GetMethodID(env, cls, name, sig);
    jclass pc = m ? (*env)->FindClass(env, "nativestub/MainLooperCall") : NULL;
    if (!pc) {
        (*env)->ExceptionClear(env);
        return 0;
    }
    jobjectArray args = (*env)->NewObjectArray(env, argc, (*env)->FindClass(env, "java/lang/Object"), NULL);
    for (int i = 0; i < argc; i++) (*env)->SetObjectArrayElement(env, args, i, argv[i]);
    jmethodID post = (*env)->GetStaticMethodID(env, pc, "post", "(Ljava/lang/Object;Ljava/lang/reflect/Method;[Ljava/lang/Object;)V");
    (*env)->CallStaticVoidMethod(env, pc, post, target, (*env)->ToReflectedMethod(env, cls, m, JNI_FALSE), args);
    return !(*env)->ExceptionCheck(env);
}

/* Writes a line to android's log (android.util.Log.println), unless a Java exception is pending. */
static inline void console(JNIEnv *env, const char *tag, const char *line) {
    if (!env || (*env)->ExceptionCheck(env)) return;
    jclass c = (*env)->FindClass(env, "android/util/Log");
    if (!c) {
        (*env)->ExceptionClear(env);
        return;
    }
    jmethodID m = (*env)->GetStaticMethodID(env, c, "println", "(ILjava/lang/String;Ljava/lang/String;)I");
    (*env)->CallStaticIntMethod(env, c, m, 4, (*env)->NewStringUTF(env, tag), (*env)->NewStringUTF(env, line));
    (*env)->ExceptionClear(env);
}

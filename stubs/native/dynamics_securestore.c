/*
 * Stand-in for the native library "dynamics_securestore" (System.loadLibrary at ContainerManager:36),
 * which can't be had: the natives of com.fenvera.ndkproxy.ControlInterface.
 *
 * The container is the directory <dir>/<container id> under the directory given to nativeMethodA,
 * with a key file ".container" (id, device, vendor, SDK level, a random key).
 * - nativeMethodC: a new container id, a random (version 4) UUID.
 * - nativeMethodA: creates or opens the container and keeps the ControlInterface; posts
 *   methodE(allowed, code) to the main looper: allowed with code 0 when the key file is there (or
 *   was just made) and names this container id; else not allowed, with errno, or -1 when the key
 *   file names another container.
 * - nativeMethodB: wipes the open container: removes its key file, calls methodD(container
 *   directory) (ContainerManager then deletes the directory) and returns true; false when no
 *   container is open. appkineticsbridge_shared's nativeWipe reaches it through ControlInterface.methodB.
 */
#include <errno.h>
#include <stdlib.h>
#include <sys/stat.h>
#include "standin.h"

static jobject control;
static char container[1200];

static void key_file(char *out, size_t n) { snprintf(out, n, "%s/.container", container); }

JNIEXPORT void JNICALL Java_com_fenvera_ndkproxy_ControlInterface_nativeMethodA(JNIEnv *env, jobject self,
        jstring dir, jstring id, jstring device, jstring vendor, jint sdk) {
    char d[1024], i[128], dev[256], ven[256], key[1300], line[160], want[160], k[65];
    cstr(env, dir, d, sizeof d);
    cstr(env, id, i, sizeof i);
    cstr(env, device, dev, sizeof dev);
    cstr(env, vendor, ven, sizeof ven);
    if (control) (*env)->DeleteGlobalRef(env, control);
    control = (*env)->NewGlobalRef(env, self);
    snprintf(container, sizeof container, "%s/%s", d, i);
    key_file(key, sizeof key);
    snprintf(want, sizeof want, "id=%s\n", i);
    int code = 0;
    FILE *f = fopen(key, "r");
    if (f) {
        if (!fgets(line, sizeof line, f) || strcmp(line, want) != 0) code = -1;
        fclose(f);
    } else if ((mkdir(container, 0700) != 0 && errno != EEXIST) || !random_hex(k, 32) || !(f = fopen(key, "w"))) {
        code = errno ? errno : -1;
    } else {
        fprintf(f, "%sdevice=%s\nvendor=%s\nsdk=%d\nkey=%s\n", want, dev, ven, sdk, k);
        if (fclose(f) != 0) code = errno;
    }
    jobject args[2] = {box_bool(env, code == 0), box_int(env, code)};
    char msg[1400];
    snprintf(msg, sizeof msg, "container %s: %s (%d)", container, code == 0 ? "authorized" : "refused", code);
    console(env, "dynamics_securestore", msg);
    post_call(env, control, "methodE", "(ZI)V", 2, args);
}

JNIEXPORT jboolean JNICALL Java_com_fenvera_ndkproxy_ControlInterface_nativeMethodB(JNIEnv *env, jobject self) {
    char key[1300];
    if (!control || !container[0]) return JNI_FALSE;
    key_file(key, sizeof key);
    unlink(key);
    jstring path = (*env)->NewStringUTF(env, container);
    container[0] = 0;
    console(env, "dynamics_securestore", "container wiped");
    jmethodID d = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, control), "methodD", "(Ljava/lang/String;)V");
    (*env)->CallVoidMethod(env, control, d, path);
    return JNI_TRUE;
}

JNIEXPORT jstring JNICALL Java_com_fenvera_ndkproxy_ControlInterface_nativeMethodC(JNIEnv *env, jobject self) {
    char h[33], uuid[40];
    if (!random_hex(h, 16)) return NULL;
    h[12] = '4';                            /* version 4 */
    h[16] = "89ab"[(h[16] <= '9' ? h[16] - '0' : h[16] - 'a' + 10) & 3]; /* variant 10xx */
    snprintf(uuid, sizeof uuid, "%.8s-%.4s-%.4s-%.4s-%.12s", h, h + 8, h + 12, h + 16, h + 20);
    return (*env)->NewStringUTF(env, uuid);
}

/*
 * Stand-in for the native library "appkineticsbridge_shared" (System.loadLibrary at
 * BBDAppKineticsBridgeLibrary:187), which can't be had: the natives of BBDAppKineticsBridgeLibrary,
 * BBDICCControl and GTDeviceInfo. Because it is loaded first, it also holds the natives whose
 * library the code doesn't name: GTNetworkStateMonitorImpl, ForegroundBackgroundStateListenerImpl,
 * FileObserverListener, GDDeviceInfo, NotifHandler, PrefsConfig and WindowControl.
 *
 * Stored state, in <filesDir>/appkinetics/ (filesDir as GTDeviceInfo.initializeDeviceInfo gives it):
 *   activation   the certificate that activated the library; present = activated
 *   settings     upn=, noc=, delegate= lines (nativeSetUPN, nativeNOCOverride, nativeDelegateOverride)
 *   library.log  the log the library keeps; dumpLogs(path) copies it to path, uploadLogs() to
 *                <cacheDir>/appkinetics-upload.log (there is no log server)
 * Callbacks into Java are posted to the main looper (standin.h), so they come after the call returns.
 *
 * Activation: nativeInitialise posts state 4 when an activation is stored, else 0.
 * nativeUpdateCSRData accepts complete CSR data (all eight values non-empty), builds a CSR from it;
 * when the stored activation already has the CSR's subject it posts 4, else it posts 1, then
 * BBDICCControl.sendCertificateSigningRequest(csr, upn, delegate, Token1) for the delegate that
 * service discovery names: the providers of service CSR_SERVICE (CSR_SERVICE_VERSION, application type), the one whose address is the delegate override, else the first. With none, 5.
 * nativeCertificateSigningResponse posts 2, 3, 4 and stores the activation when the certificate
 * answers the pending CSR; else 9, or the code for the delegate's status (status_code).
 *
 * CSR (aSerializedCSR): Base64 (java.util.Base64) of UTF-8 "key=value\n" lines, in this order:
 *   csr=1
 *   subject=CN=<upn>,OU=<OU>,O=<O>,L=<L>,ST=<ST>,C=<C>
 *   noc=<NOC override, may be empty>
 *   token-time=<Token_Generation_Time>
 *   token=<hex SHA-256 of Token1 "\n" Token2>
 *   nonce=<32 random hex digits>
 * Certificate (aBase64SignedCert): Base64 of UTF-8 "key=value\n" lines. It answers the CSR when it
 * holds subject=<the CSR's subject> and csr-digest=<hex SHA-256 of the CSR text, the bytes inside
 * the Base64>; other lines (issuer=, signature=, ...) are stored with it and not checked here.
 */
#include <errno.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdlib.h>
#include <sys/stat.h>
#include <time.h>
#include "standin.h"

#define VERSION "1.0.0-standin"
#define TAG "appkineticsbridge"
#define CSR_SERVICE "com.solmetro.gdservice.csr-delegation"
#define CSR_SERVICE_VERSION "1.0.0.0"
#define PKG "blackberry/intune/appkineticsbridgelibrary/"
#define S "Ljava/lang/String;"

static pthread_mutex_t mu = PTHREAD_MUTEX_INITIALIZER;
static jobject bridge, icc, netmon, notif;
static char dir[1024], cache[1024], filters[256];
static char upn[512], noc[256], delegate[512], devid[256], appid[256], userid[512], appver[128];
static char csr_text[4096], csr_subject[1200], csr_digest[65]; /* the pending CSR; "" when none */
static int foreground = -1;

static void file_in(char *out, size_t n, const char *name) { snprintf(out, n, "%s/%s", dir, name); }

static void lib_log(JNIEnv *env, const char *fmt, ...) {
    char line[2048], p[1100], ts[32];
    va_list ap;
    va_start(ap, fmt);
    vsnprintf(line, sizeof line, fmt, ap);
    va_end(ap);
    pthread_mutex_lock(&mu);
    FILE *f = NULL;
    if (dir[0]) {
        file_in(p, sizeof p, "library.log");
        f = fopen(p, "a");
    }
    if (f) {
        time_t t = time(NULL);
        struct tm tm;
        strftime(ts, sizeof ts, "%Y-%m-%dT%H:%M:%SZ", gmtime_r(&t, &tm));
        fprintf(f, "%s %s\n", ts, line);
        fclose(f);
    }
    /* The console filters (BBD_CONSOLE_LOGGER_FILTERS) are words; with some, a line reaches
     * android's log only when it contains one of them. */
    int echo = !filters[0];
    char copy[256], *save, *w;
    snprintf(copy, sizeof copy, "%s", filters);
    for (w = strtok_r(copy, ", ;", &save); w && !echo; w = strtok_r(NULL, ", ;", &save))
        echo = strstr(line, w) != NULL;
    pthread_mutex_unlock(&mu);
    if (echo) console(env, TAG, line);
}

static void post_state(JNIEnv *env, int state) {
    jobject arg = box_int(env, state);
    lib_log(env, "state %d", state);
    if (!post_call(env, bridge, "onStateChanged", "(I)V", 1, &arg)) lib_log(env, "state %d not delivered", state);
}

static void save_settings(void) {
    char p[1100];
    file_in(p, sizeof p, "settings");
    FILE *f = dir[0] ? fopen(p, "w") : NULL;
    if (!f) return;
    fprintf(f, "upn=%s\nnoc=%s\ndelegate=%s\n", upn, noc, delegate);
    fclose(f);
}

/* The last value of "key=" in "key=value\n" lines, or 0 when absent. */
static int line_value(const char *text, const char *key, char *out, size_t n) {
    size_t k = strlen(key);
    int found = 0;
    for (const char *l = text; l && *l; l = strchr(l, '\n') ? strchr(l, '\n') + 1 : NULL) {
        if (strncmp(l, key, k) == 0 && l[k] == '=') {
            snprintf(out, n, "%.*s", (int) strcspn(l + k + 1, "\n"), l + k + 1);
            found = 1;
        }
    }
    return found;
}

static void load_settings(void) {
    char p[1100], text[2048] = "";
    file_in(p, sizeof p, "settings");
    FILE *f = fopen(p, "r");
    if (f) {
        text[fread(text, 1, sizeof text - 1, f)] = 0;
        fclose(f);
    }
    if (!line_value(text, "upn", upn, sizeof upn)) upn[0] = 0;
    if (!line_value(text, "noc", noc, sizeof noc)) noc[0] = 0;
    if (!line_value(text, "delegate", delegate, sizeof delegate)) delegate[0] = 0;
}

static int copy_file(const char *from, const char *to) {
    char buf[8192];
    size_t n;
    FILE *in = fopen(from, "r"), *out = in ? fopen(to, "w") : NULL;
    if (out)
        while ((n = fread(buf, 1, sizeof buf, in)) > 0) fwrite(buf, 1, n, out);
    if (in) fclose(in);
    return out && fclose(out) == 0;
}

static void sha256_hex(JNIEnv *env, const char *data, size_t len, char out[65]) {
    jclass c = (*env)->FindClass(env, "java/security/MessageDigest");
    jobject md = (*env)->CallStaticObjectMethod(env, c, (*env)->GetStaticMethodID(env, c, "getInstance",
            "(" S ")Ljava/security/MessageDigest;"), (*env)->NewStringUTF(env, "SHA-256"));
    jbyteArray in = (*env)->NewByteArray(env, (jsize) len);
    (*env)->SetByteArrayRegion(env, in, 0, (jsize) len, (const jbyte *) data);
    jbyteArray d = (*env)->CallObjectMethod(env, md, (*env)->GetMethodID(env, c, "digest", "([B)[B"), in);
    unsigned char b[32];
    (*env)->GetByteArrayRegion(env, d, 0, 32, (jbyte *) b);
    for (int i = 0; i < 32; i++) sprintf(out + 2 * i, "%02x", b[i]);
}

static jstring base64(JNIEnv *env, const char *text) {
    jclass c = (*env)->FindClass(env, "java/util/Base64");
    jobject enc = (*env)->CallStaticObjectMethod(env, c, (*env)->GetStaticMethodID(env, c, "getEncoder", "()Ljava/util/Base64$Encoder;"));
    jbyteArray in = (*env)->NewByteArray(env, (jsize) strlen(text));
    (*env)->SetByteArrayRegion(env, in, 0, (jsize) strlen(text), (const jbyte *) text);
    return (*env)->CallObjectMethod(env, enc, (*env)->GetMethodID(env, (*env)->GetObjectClass(env, enc),
            "encodeToString", "([B)" S), in);
}

/* Decodes Base64 text into out (NUL-terminated); 0 when it isn't Base64 or doesn't fit. */
static int unbase64(JNIEnv *env, jstring s, char *out, size_t n) {
    if (!s) return 0;
    jclass c = (*env)->FindClass(env, "java/util/Base64");
    jobject dec = (*env)->CallStaticObjectMethod(env, c, (*env)->GetStaticMethodID(env, c, "getDecoder", "()Ljava/util/Base64$Decoder;"));
    jbyteArray b = (*env)->CallObjectMethod(env, dec, (*env)->GetMethodID(env, (*env)->GetObjectClass(env, dec),
            "decode", "(" S ")[B"), s);
    if ((*env)->ExceptionCheck(env) || !b || (size_t) (*env)->GetArrayLength(env, b) >= n) {
        (*env)->ExceptionClear(env);
        return 0;
    }
    jsize len = (*env)->GetArrayLength(env, b);
    (*env)->GetByteArrayRegion(env, b, 0, len, (jbyte *) out);
    out[len] = 0;
    return 1;
}

/* The delegate that service discovery names for CSR delegation, into out ("" when none). */
static void find_delegate(JNIEnv *env, char *out, size_t n) {
    char addr[512];
    out[0] = 0;
    jclass sd = (*env)->FindClass(env, PKG "services/BBDServiceDiscovery");
    jclass st = sd ? (*env)->FindClass(env, PKG "services/BBDServiceType") : NULL;
    jclass pc = st ? (*env)->FindClass(env, PKG "services/BBDServiceProvider") : NULL;
    jfieldID f = pc ? (*env)->GetStaticFieldID(env, st, "GD_SERVICE_TYPE_APPLICATION", "L" PKG "services/BBDServiceType;") : NULL;
    jmethodID m = f ? (*env)->GetStaticMethodID(env, sd, "getServiceProvidersFor", "(" S S "L" PKG "services/BBDServiceType;)Ljava/util/Vector;") : NULL;
    jobject type = m ? (*env)->GetStaticObjectField(env, st, f) : NULL;
    jobject v = type ? (*env)->CallStaticObjectMethod(env, sd, m, (*env)->NewStringUTF(env, CSR_SERVICE),
            (*env)->NewStringUTF(env, CSR_SERVICE_VERSION), type) : NULL;
    if ((*env)->ExceptionCheck(env) || !v) goto done;
    jclass vc = (*env)->GetObjectClass(env, v);
    jint size = (*env)->CallIntMethod(env, v, (*env)->GetMethodID(env, vc, "size", "()I"));
    jmethodID get = (*env)->GetMethodID(env, vc, "get", "(I)Ljava/lang/Object;");
    jmethodID address = (*env)->GetMethodID(env, pc, "getAddress", "()" S);
    for (jint i = 0; i < size && !(*env)->ExceptionCheck(env); i++) {
        cstr(env, (*env)->CallObjectMethod(env, (*env)->CallObjectMethod(env, v, get, i), address), addr, sizeof addr);
        if (!out[0] || (delegate[0] && strcmp(addr, delegate) == 0)) snprintf(out, n, "%s", addr);
    }
done:
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        out[0] = 0;
        lib_log(env, "service discovery failed");
    }
}

/* The state for a delegate's failed answer (BBDAppKineticsLibraryState error codes). */
static int status_code(int status) {
    switch (status) {
    case 404: case 503: return 5; /* no delegate reached, or it offers no delegation */
    case 403: return 6;           /* app not allowed */
    case 401: return 7;           /* token check failed */
    case 408: case 504: return 10; /* timed out */
    default: return 9;
    }
}

static jobject app_context(JNIEnv *env) {
    jclass c = (*env)->FindClass(env, "app/context/ContextHolder");
    jmethodID gi = c ? (*env)->GetStaticMethodID(env, c, "getInstance", "()Lapp/context/ContextHolder;") : NULL;
    jobject h = gi ? (*env)->CallStaticObjectMethod(env, c, gi) : NULL;
    jmethodID gc = h ? (*env)->GetMethodID(env, c, "getContext", "()Landroid/content/Context;") : NULL;
    jobject ctx = gc ? (*env)->CallObjectMethod(env, h, gc) : NULL;
    (*env)->ExceptionClear(env);
    return ctx;
}

static void keep(JNIEnv *env, jobject *ref, jobject obj) {
    if (*ref) (*env)->DeleteGlobalRef(env, *ref);
    *ref = obj ? (*env)->NewGlobalRef(env, obj) : NULL;
}

/* ---- BBDAppKineticsBridgeLibrary ---- */
#define BL(name) Java_blackberry_intune_appkineticsbridgelibrary_BBDAppKineticsBridgeLibrary_##name

JNIEXPORT jstring JNICALL BL(nativeVersion)(JNIEnv *env, jobject self) {
    return (*env)->NewStringUTF(env, VERSION);
}

JNIEXPORT void JNICALL BL(ndkInit)(JNIEnv *env, jobject self, jstring logFilters) {
    keep(env, &bridge, self);
    cstr(env, logFilters, filters, sizeof filters);
    lib_log(env, "ndkInit version %s, console filters [%s]", VERSION, filters);
}

static void set_setting(JNIEnv *env, jstring value, char *field, size_t n, const char *name) {
    pthread_mutex_lock(&mu);
    cstr(env, value, field, n);
    save_settings();
    pthread_mutex_unlock(&mu);
    lib_log(env, "%s set", name);
}

JNIEXPORT void JNICALL BL(nativeDelegateOverride)(JNIEnv *env, jobject self, jstring v) {
    set_setting(env, v, delegate, sizeof delegate, "delegate override");
}

JNIEXPORT void JNICALL BL(nativeNOCOverride)(JNIEnv *env, jobject self, jstring v) {
    set_setting(env, v, noc, sizeof noc, "NOC override");
}

JNIEXPORT void JNICALL BL(nativeSetUPN)(JNIEnv *env, jobject self, jstring v) {
    set_setting(env, v, upn, sizeof upn, "UPN");
}

JNIEXPORT void JNICALL BL(nativeSetupDeviceInfo)(JNIEnv *env, jclass cls) {
    lib_log(env, "nativeSetupDeviceInfo: device id [%s], client version [%s]", devid, appver);
}

JNIEXPORT void JNICALL BL(nativeInitialise)(JNIEnv *env, jobject self) {
    char p[1100];
    file_in(p, sizeof p, "activation");
    int activated = dir[0] && access(p, F_OK) == 0;
    lib_log(env, "nativeInitialise: %s", activated ? "activation stored" : "not activated");
    post_state(env, activated ? 4 : 0);
}

JNIEXPORT jboolean JNICALL BL(nativeUpdateCSRData)(JNIEnv *env, jobject self, jstring t1, jstring t2,
        jstring o, jstring ou, jstring l, jstring c, jstring st, jstring time) {
    jstring in[8] = {t1, t2, o, ou, l, c, st, time};
    char v[8][512], tokens[1030], digest[65], nonce[33], text[sizeof csr_text], subject[sizeof csr_subject], addr[512];
    for (int i = 0; i < 8; i++) {
        cstr(env, in[i], v[i], sizeof v[i]);
        if (!v[i][0]) {
            lib_log(env, "nativeUpdateCSRData: CSR data incomplete (value %d empty)", i + 1);
            return JNI_FALSE;
        }
    }
    snprintf(tokens, sizeof tokens, "%s\n%s", v[0], v[1]);
    sha256_hex(env, tokens, strlen(tokens), digest);
    if (!random_hex(nonce, 16)) return JNI_FALSE;
    pthread_mutex_lock(&mu);
    snprintf(subject, sizeof subject, "CN=%s,OU=%s,O=%s,L=%s,ST=%s,C=%s", upn, v[3], v[2], v[4], v[6], v[5]);
    snprintf(text, sizeof text, "csr=1\nsubject=%s\nnoc=%s\ntoken-time=%s\ntoken=%s\nnonce=%s\n", subject, noc, v[7], digest, nonce);
    pthread_mutex_unlock(&mu);
    sha256_hex(env, text, strlen(text), digest);
    pthread_mutex_lock(&mu);
    snprintf(csr_text, sizeof csr_text, "%s", text);
    snprintf(csr_subject, sizeof csr_subject, "%s", subject);
    snprintf(csr_digest, sizeof csr_digest, "%s", digest);
    pthread_mutex_unlock(&mu);
    lib_log(env, "CSR built for [%s], digest %s", subject, digest);

    char p[1100], stored[8192] = "", got[sizeof csr_subject];
    file_in(p, sizeof p, "activation");
    FILE *f = fopen(p, "r");
    if (f) { stored[fread(stored, 1, sizeof stored - 1, f)] = 0; fclose(f); }
    if (line_value(stored, "subject", got, sizeof got) && strcmp(got, subject) == 0) {
        lib_log(env, "already activated for [%s]", subject);
        csr_text[0] = 0;
        post_state(env, 4);
        return JNI_TRUE;
    }
    post_state(env, 1);
    find_delegate(env, addr, sizeof addr);
    jobject args[4] = {base64(env, text), (*env)->NewStringUTF(env, upn), (*env)->NewStringUTF(env, addr), in[0]};
    if (addr[0] && post_call(env, icc, "sendCertificateSigningRequest", "(" S S S S ")V", 4, args)) {
        char csr[sizeof csr_text * 2];
        cstr(env, args[0], csr, sizeof csr);
        lib_log(env, "CSR goes to delegate %s: %s", addr, csr); /* a CSR holds no secret */
    } else {
        lib_log(env, "no CSR delegate");
        csr_text[0] = 0;
        post_state(env, 5);
    }
    return JNI_TRUE;
}

JNIEXPORT void JNICALL BL(nativeWipe)(JNIEnv *env, jobject self) {
    char p[1100];
    pthread_mutex_lock(&mu);
    file_in(p, sizeof p, "activation");
    unlink(p);
    file_in(p, sizeof p, "settings");
    unlink(p);
    upn[0] = noc[0] = delegate[0] = csr_text[0] = 0;
    pthread_mutex_unlock(&mu);
    lib_log(env, "wiped: activation and settings cleared");
    /* The secure container goes too: ContainerManager's ControlInterface.methodB wipes it in
     * dynamics_securestore, which reports the container path through methodD. */
    jclass cm = (*env)->FindClass(env, "container/ContainerManager");
    jmethodID gi = cm ? (*env)->GetStaticMethodID(env, cm, "getInstance", "()Lcontainer/ContainerManager;") : NULL;
    jobject m = gi ? (*env)->CallStaticObjectMethod(env, cm, gi) : NULL;
    jfieldID f = m ? (*env)->GetFieldID(env, cm, "controlInterface", "Lcom/fenvera/ndkproxy/ControlInterface;") : NULL;
    jobject ci = f ? (*env)->GetObjectField(env, m, f) : NULL;
    if ((*env)->ExceptionCheck(env) || !post_call(env, ci, "methodB", "()Z", 0, NULL)) {
        (*env)->ExceptionClear(env);
        lib_log(env, "no container to wipe");
    }
    post_state(env, 0);
}

JNIEXPORT void JNICALL BL(dumpLogs)(JNIEnv *env, jobject self, jstring path) {
    char from[1100], to[1024];
    file_in(from, sizeof from, "library.log");
    cstr(env, path, to, sizeof to);
    lib_log(env, "dumpLogs to %s", to);
    if (!copy_file(from, to)) lib_log(env, "dumpLogs failed: %s", strerror(errno));
}

JNIEXPORT void JNICALL BL(uploadLogs)(JNIEnv *env, jobject self) {
    char from[1100], to[1100];
    file_in(from, sizeof from, "library.log");
    snprintf(to, sizeof to, "%s/appkinetics-upload.log", cache);
    lib_log(env, "uploadLogs to %s", to);
    if (!copy_file(from, to)) lib_log(env, "uploadLogs failed: %s", strerror(errno));
}

/* ---- BBDICCControl ---- */
#define IC(name) Java_blackberry_intune_appkineticsbridgelibrary_icc_BBDICCControl_##name

JNIEXPORT void JNICALL IC(ndkInit)(JNIEnv *env, jobject self) {
    keep(env, &icc, self);
}

JNIEXPORT jboolean JNICALL IC(nativeCertificateSigningResponse)(JNIEnv *env, jobject self, jstring cert,
        jint status, jstring detail, jboolean gotCert) {
    char text[8192], subject[sizeof csr_subject], digest[65], got[1200], why[256], p[1100];
    pthread_mutex_lock(&mu);
    int pending = csr_text[0] != 0;
    snprintf(subject, sizeof subject, "%s", csr_subject);
    snprintf(digest, sizeof digest, "%s", csr_digest);
    csr_text[0] = 0;
    pthread_mutex_unlock(&mu);
    cstr(env, detail, why, sizeof why);
    lib_log(env, "certificate response: status %d [%s], certificate %s", status, why, gotCert ? "given" : "none");
    if (!pending) {
        lib_log(env, "no CSR pending; response dropped");
        return JNI_FALSE;
    }
    if (!gotCert || status < 200 || status > 299) {
        post_state(env, status_code(status));
        return JNI_FALSE;
    }
    if (!unbase64(env, cert, text, sizeof text) || !line_value(text, "subject", got, sizeof got) || strcmp(got, subject) != 0
            || !line_value(text, "csr-digest", got, sizeof got) || strcmp(got, digest) != 0) {
        lib_log(env, "the certificate does not answer the CSR");
        post_state(env, 9);
        return JNI_FALSE;
    }
    pthread_mutex_lock(&mu);
    file_in(p, sizeof p, "activation");
    FILE *f = fopen(p, "w");
    int stored = f && fputs(text, f) >= 0;
    if (f && fclose(f) != 0) stored = 0;
    pthread_mutex_unlock(&mu);
    if (!stored) {
        lib_log(env, "activation not stored: %s", strerror(errno));
        post_state(env, 9);
        return JNI_FALSE;
    }
    post_state(env, 2);
    post_state(env, 3);
    post_state(env, 4);
    return JNI_TRUE;
}

/* ---- GTDeviceInfo ---- */
#define GI(name) Java_blackberry_intune_appkineticsbridgelibrary_icc_GTDeviceInfo_##name

JNIEXPORT void JNICALL GI(ndkInit)(JNIEnv *env, jobject self) {
    lib_log(env, "GTDeviceInfo ndkInit");
}

JNIEXPORT void JNICALL GI(initializeDeviceInfo)(JNIEnv *env, jclass cls, jstring pkg, jstring manufacturer,
        jstring model, jstring brand, jstring subsystem, jstring osName, jstring osVersion, jstring filesDir,
        jstring cacheDir, jstring dataDir, jstring language, jboolean emulator, jstring appName,
        jstring appVersion, jstring entitlementId, jstring entitlementVersion) {
    char files[900], p[64], m[128], e[256];
    cstr(env, filesDir, files, sizeof files);
    pthread_mutex_lock(&mu);
    snprintf(dir, sizeof dir, "%s/appkinetics", files);
    mkdir(dir, 0700);
    cstr(env, cacheDir, cache, sizeof cache);
    cstr(env, appVersion, appver, sizeof appver);
    load_settings();
    csr_text[0] = 0;
    pthread_mutex_unlock(&mu);
    cstr(env, pkg, p, sizeof p);
    cstr(env, model, m, sizeof m);
    cstr(env, entitlementId, e, sizeof e);
    lib_log(env, "device info: package %s, model %s%s, app version %s, entitlement %s", p, m,
            emulator ? " (emulator)" : "", appver, e);
}

JNIEXPORT void JNICALL GI(setProvDeviceId)(JNIEnv *env, jobject self, jstring id) {
    cstr(env, id, devid, sizeof devid);
    lib_log(env, "device id %s", devid);
}

JNIEXPORT jstring JNICALL GI(getDeviceId)(JNIEnv *env, jclass cls) {
    return devid[0] ? (*env)->NewStringUTF(env, devid) : NULL;
}

JNIEXPORT jstring JNICALL GI(getClientVersion)(JNIEnv *env, jclass cls) {
    return appver[0] ? (*env)->NewStringUTF(env, appver) : NULL;
}

/* ---- GTNetworkStateMonitorImpl: the monitor is kept and asked to observe; it reports back ---- */
#define NM(name) Java_com_solmetro_gt_ndkproxy_util_impl_GTNetworkStateMonitorImpl_##name

JNIEXPORT void JNICALL NM(_1initialize)(JNIEnv *env, jobject self) {
    keep(env, &netmon, self);
    post_call(env, netmon, "registerNetworkObserver", "()V", 0, NULL);
}

JNIEXPORT void JNICALL NM(_1updateNetworkStatus)(JNIEnv *env, jobject self, jboolean connected, jboolean wifi, jboolean available) {
    lib_log(env, "network: connected %d, wifi %d, available %d", connected, wifi, available);
}

/* ---- ForegroundBackgroundStateListenerImpl: the scan notification follows the app ---- */
#define FB(name) Java_com_solmetro_gt_ndkproxy_util_impl_ForegroundBackgroundStateListenerImpl_##name

static void app_state(JNIEnv *env, int fg) {
    foreground = fg;
    lib_log(env, "app in %s", fg ? "foreground" : "background");
    jobject ctx = app_context(env);
    post_call(env, notif, fg ? "resume" : "sleep", "(Landroid/content/Context;)V", 1, &ctx);
}

JNIEXPORT void JNICALL FB(nBG)(JNIEnv *env, jobject self) { app_state(env, 0); }
JNIEXPORT void JNICALL FB(nFG)(JNIEnv *env, jobject self) { app_state(env, 1); }

/* ---- FileObserverListener: container paths are kept in clear by the container stand-in ---- */
#define FO(name) Java_com_solmetro_gd_ndkproxy_file_FileObserverListener_##name

JNIEXPORT void JNICALL FO(ndkInit)(JNIEnv *env, jobject self) {}
JNIEXPORT void JNICALL FO(finishNative)(JNIEnv *env, jobject self) {}
JNIEXPORT jstring JNICALL FO(NDK_1decryptPartialPath)(JNIEnv *env, jobject self, jstring path) { return path; }

/* ---- GDDeviceInfo: native pulls the device facts through the private getters ---- */
JNIEXPORT void JNICALL Java_com_solmetro_gd_ndkproxy_util_GDDeviceInfo_initializeDeviceInfo(JNIEnv *env, jobject self) {
    static const char *getters[] = {"getSystemName", "getSystemVersion", "getDeviceModel", "getMemoryInfo",
        "getDeviceLocale", "getNetworkType", "getClientLibraryType", "getClientBundleId", "getNativeBundleDisplayName",
        "getNativeBundleVersion", "getClientLocale", "getNetworkCarrier", "getTime", "getDeviceName", "getDeviceHardware",
        "getSecurityPatch", "getCpuArchitecture", "getManufacturerName", "getBuildNumber", "getApplicationDataDir",
        "getApplicationCacheDir", "getApplicationSaveDir", "getLocalDeviceId", "getNativeBundleVersionCode"};
    static const char *flags[] = {"isSimulator", "isICCSupported", "isWiFiConnected"};
    jclass c = (*env)->GetObjectClass(env, self);
    char v[512];
    for (size_t i = 0; i < sizeof getters / sizeof *getters; i++) {
        jmethodID m = (*env)->GetMethodID(env, c, getters[i], "()" S);
        jstring s = m ? (*env)->CallObjectMethod(env, self, m) : NULL;
        if ((*env)->ExceptionCheck(env)) {
            (*env)->ExceptionClear(env);
            snprintf(v, sizeof v, "(failed)");
        } else cstr(env, s, v, sizeof v);
        lib_log(env, "device %s: %s", getters[i] + (getters[i][0] == 'g' ? 3 : 0), v);
    }
    for (size_t i = 0; i < 3; i++) {
        jmethodID m = (*env)->GetMethodID(env, c, flags[i], "()Z");
        jboolean b = m ? (*env)->CallBooleanMethod(env, self, m) : 0;
        (*env)->ExceptionClear(env);
        lib_log(env, "device %s: %d", flags[i], b);
    }
    jmethodID api = (*env)->GetMethodID(env, c, "getApiLevel", "()I");
    jint level = api ? (*env)->CallIntMethod(env, self, api) : 0;
    (*env)->ExceptionClear(env);
    lib_log(env, "device ApiLevel: %d", level);
}

/* ---- NotifHandler: kept; it is asked to check its configuration, is told the scan status, then
 * follows the app state. The stand-in runs no scanner: APK scanning (ScanType 0) is dormant
 * (ScanLevel 2). ---- */
JNIEXPORT void JNICALL Java_com_solmetro_gd_ndkproxy_util_NotifHandler_init(JNIEnv *env, jobject self) {
    keep(env, &notif, self);
    jobject ctx = app_context(env);
    post_call(env, notif, "checkConfig", "(Landroid/content/Context;)V", 1, &ctx);
    jobject status[] = {ctx, box_int(env, 0), box_int(env, 2)};
    post_call(env, notif, "updateStatusByValues", "(Landroid/content/Context;II)V", 3, status);
    if (foreground >= 0) post_call(env, notif, foreground ? "resume" : "sleep", "(Landroid/content/Context;)V", 1, &ctx);
}

/* ---- PrefsConfig: values given are kept and given back ---- */
#define PC(name) Java_com_solmetro_gd_ndkproxy_util_PrefsConfig_##name

static jstring or_null(JNIEnv *env, const char *v) { return v[0] ? (*env)->NewStringUTF(env, v) : NULL; }

JNIEXPORT jstring JNICALL PC(getApplicationId)(JNIEnv *env, jclass cls) { return or_null(env, appid); }
JNIEXPORT jstring JNICALL PC(getDeviceId)(JNIEnv *env, jclass cls) { return or_null(env, devid); }
JNIEXPORT jstring JNICALL PC(getUserId)(JNIEnv *env, jclass cls) { return or_null(env, userid); }

/* The caller (NdkPrefsBridge.reportDeviceInfo) passes model, hardware, locale, os, os version,
 * build id, build level, security patch, app name, app id, app version, files, cache and data
 * folders, permissions, device class, location enabled. */
JNIEXPORT void JNICALL PC(initDeviceInfo)(JNIEnv *env, jclass cls, jstring model, jstring hardware, jstring locale,
        jstring os, jstring osVersion, jstring buildId, jint buildLevel, jstring secPatch, jstring appName, jstring appId,
        jstring appVersion, jstring filesDir, jstring cacheDir, jstring dataDir, jstring permissions, jstring deviceClass,
        jboolean location) {
    char m[128], o[64], ov[64], cl[64];
    cstr(env, appId, appid, sizeof appid);
    cstr(env, model, m, sizeof m);
    cstr(env, os, o, sizeof o);
    cstr(env, osVersion, ov, sizeof ov);
    cstr(env, deviceClass, cl, sizeof cl);
    lib_log(env, "prefs device info: %s, %s %s (level %d), class %s, app %s, location %d", m, o, ov, buildLevel, cl, appid, location);
}

JNIEXPORT void JNICALL PC(setLegacyProvID)(JNIEnv *env, jclass cls, jstring id) { cstr(env, id, devid, sizeof devid); }
JNIEXPORT void JNICALL PC(finishNative)(JNIEnv *env, jobject self) {}
JNIEXPORT void JNICALL PC(ndkInit)(JNIEnv *env, jobject self) {}
/* The shared user is the one the bridge library was given (nativeSetUPN). */
JNIEXPORT void JNICALL PC(obtainSharedUserId)(JNIEnv *env, jobject self) { snprintf(userid, sizeof userid, "%s", upn); }
JNIEXPORT void JNICALL PC(setProvDeviceId)(JNIEnv *env, jobject self, jstring id) { cstr(env, id, devid, sizeof devid); }
JNIEXPORT void JNICALL PC(setUserId)(JNIEnv *env, jobject self, jstring id) { cstr(env, id, userid, sizeof userid); }

/* ---- WindowControl: self-tests of the secure container through com.solmetro.gd.file ---- */
#define WC(name) Java_com_solmetro_gd_ndkproxy_util_WindowControl_##name
#define FS "com/solmetro/gd/file/GDFileSystem"

static int gd_write(JNIEnv *env, const char *path, int mode, const char *data) {
    jclass fs = (*env)->FindClass(env, FS);
    jmethodID open = fs ? (*env)->GetStaticMethodID(env, fs, "openFileOutput", "(" S "I)Lcom/solmetro/gd/file/FileOutputStream;") : NULL;
    jobject out = open ? (*env)->CallStaticObjectMethod(env, fs, open, (*env)->NewStringUTF(env, path), mode) : NULL;
    if (!out || (*env)->ExceptionCheck(env)) return 0;
    jclass oc = (*env)->GetObjectClass(env, out);
    jbyteArray b = (*env)->NewByteArray(env, (jsize) strlen(data));
    (*env)->SetByteArrayRegion(env, b, 0, (jsize) strlen(data), (const jbyte *) data);
    (*env)->CallVoidMethod(env, out, (*env)->GetMethodID(env, oc, "write", "([B)V"), b);
    if (!(*env)->ExceptionCheck(env)) (*env)->CallVoidMethod(env, out, (*env)->GetMethodID(env, oc, "close", "()V"));
    return !(*env)->ExceptionCheck(env);
}

static int gd_read(JNIEnv *env, const char *path, char *buf, size_t n) {
    jclass fs = (*env)->FindClass(env, FS);
    jmethodID open = fs ? (*env)->GetStaticMethodID(env, fs, "openFileInput", "(" S ")Lcom/solmetro/gd/file/FileInputStream;") : NULL;
    jobject in = open ? (*env)->CallStaticObjectMethod(env, fs, open, (*env)->NewStringUTF(env, path)) : NULL;
    if (!in || (*env)->ExceptionCheck(env)) return 0;
    jclass ic = (*env)->GetObjectClass(env, in);
    jmethodID read = (*env)->GetMethodID(env, ic, "read", "([BII)I");
    jbyteArray b = (*env)->NewByteArray(env, (jsize) n);
    size_t len = 0;
    for (jint r; len < n - 1 && (r = (*env)->CallIntMethod(env, in, read, b, (jint) len, (jint) (n - 1 - len))) > 0;) len += r;
    if ((*env)->ExceptionCheck(env)) return 0;
    (*env)->GetByteArrayRegion(env, b, 0, (jsize) len, (jbyte *) buf);
    buf[len] = 0;
    (*env)->CallVoidMethod(env, in, (*env)->GetMethodID(env, ic, "close", "()V"));
    return !(*env)->ExceptionCheck(env);
}

static void gd_delete(JNIEnv *env, const char *path) {
    char abs[1100];
    jclass fs = (*env)->FindClass(env, FS);
    jmethodID m = fs ? (*env)->GetStaticMethodID(env, fs, "getAbsoluteEncryptedPath", "(" S ")" S) : NULL;
    cstr(env, m ? (*env)->CallStaticObjectMethod(env, fs, m, (*env)->NewStringUTF(env, path)) : NULL, abs, sizeof abs);
    if (!(*env)->ExceptionCheck(env) && abs[0]) unlink(abs);
}

static jboolean self_test(JNIEnv *env, const char *name, int ok) {
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        ok = 0;
    }
    lib_log(env, "%s self-test: %s", name, ok ? "PASS" : "FAIL");
    return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL WC(ndkInit)(JNIEnv *env, jobject self) {}
JNIEXPORT void JNICALL WC(finishNative)(JNIEnv *env, jobject self) {}

/* File storage: random data written into the container reads back the same. */
JNIEXPORT jboolean JNICALL WC(switchWindow1)(JNIEnv *env, jclass cls) {
    char data[80], back[160];
    int ok = random_hex(data, 32) && gd_write(env, "/.selftest-file", 0, data) && gd_read(env, "/.selftest-file", back, sizeof back)
            && strcmp(data, back) == 0;
    (*env)->ExceptionClear(env);
    gd_delete(env, "/.selftest-file");
    return self_test(env, "secure file storage", ok);
}

/* DB storage: keyed records appended to a record file in the container; a lookup gives the latest
 * value of each key. */
JNIEXPORT jboolean JNICALL WC(switchWindow2)(JNIEnv *env, jclass cls) {
    char a1[33], b[33], a2[33], rec[80], text[512], got[64];
    int ok = random_hex(a1, 16) && random_hex(b, 16) && random_hex(a2, 16);
    snprintf(rec, sizeof rec, "a=%s\n", a1);
    ok = ok && gd_write(env, "/.selftest-db", 0, rec);
    snprintf(rec, sizeof rec, "b=%s\n", b);
    ok = ok && gd_write(env, "/.selftest-db", 0x8000, rec);
    snprintf(rec, sizeof rec, "a=%s\n", a2);
    ok = ok && gd_write(env, "/.selftest-db", 0x8000, rec) && gd_read(env, "/.selftest-db", text, sizeof text);
    ok = ok && strstr(text, a1) && line_value(text, "a", got, sizeof got) && strcmp(got, a2) == 0
            && line_value(text, "b", got, sizeof got) && strcmp(got, b) == 0;
    (*env)->ExceptionClear(env);
    gd_delete(env, "/.selftest-db");
    return self_test(env, "secure DB storage", ok);
}

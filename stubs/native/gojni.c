/*
 * Stand-in for "gojni", the native library that gomobile builds from the Go mobile server (which
 * can't be had). Each native method of server.* and native_.* that the app reaches hands the call
 * on to go.server.MobileServer (stubs/go/server/MobileServer.java), which does the server's work.
 * Built by build/prepare.sh with gcc into target/native/libgojni.so.
 */
#include <jni.h>

static jclass mobile_server(JNIEnv *env) {
    return (*env)->FindClass(env, "go/server/MobileServer");
}

/* The reference number a Seq.Proxy (Config, Server_) keeps for its native-side object. */
static jint refnum(JNIEnv *env, jobject proxy) {
    jclass class = (*env)->GetObjectClass(env, proxy);
    return (*env)->GetIntField(env, proxy, (*env)->GetFieldID(env, class, "refnum", "I"));
}

static void set_config(JNIEnv *env, jobject config, const char *name, jobject value) {
    jclass class = mobile_server(env);
    jmethodID method = (*env)->GetStaticMethodID(env, class, "setConfig", "(ILjava/lang/String;Ljava/lang/Object;)V");
    (*env)->CallStaticVoidMethod(env, class, method, refnum(env, config), (*env)->NewStringUTF(env, name), value);
}

static jobject box_long(JNIEnv *env, jlong value) {
    jclass class = (*env)->FindClass(env, "java/lang/Long");
    return (*env)->CallStaticObjectMethod(env, class, (*env)->GetStaticMethodID(env, class, "valueOf", "(J)Ljava/lang/Long;"), value);
}

static jobject box_boolean(JNIEnv *env, jboolean value) {
    jclass class = (*env)->FindClass(env, "java/lang/Boolean");
    return (*env)->CallStaticObjectMethod(env, class, (*env)->GetStaticMethodID(env, class, "valueOf", "(Z)Ljava/lang/Boolean;"), value);
}

/* The packages' _init: the Java side needs no setup. */
JNIEXPORT void JNICALL Java_native_1_Native__1init(JNIEnv *env, jclass class) {}
JNIEXPORT void JNICALL Java_server_Server__1init(JNIEnv *env, jclass class) {}

JNIEXPORT jint JNICALL Java_server_Config__1_1New(JNIEnv *env, jclass class) {
    jclass server = mobile_server(env);
    return (*env)->CallStaticIntMethod(env, server, (*env)->GetStaticMethodID(env, server, "newConfig", "()I"));
}

#define SET_OBJECT(Name) \
    JNIEXPORT void JNICALL Java_server_Config_set##Name(JNIEnv *env, jobject self, jobject value) { \
        set_config(env, self, #Name, value); \
    }
#define SET_LONG(Name) \
    JNIEXPORT void JNICALL Java_server_Config_set##Name(JNIEnv *env, jobject self, jlong value) { \
        set_config(env, self, #Name, box_long(env, value)); \
    }
#define SET_BOOLEAN(Name) \
    JNIEXPORT void JNICALL Java_server_Config_set##Name(JNIEnv *env, jobject self, jboolean value) { \
        set_config(env, self, #Name, box_boolean(env, value)); \
    }

SET_OBJECT(Delegate)
SET_OBJECT(Dir)
SET_OBJECT(LoggerMode)
SET_OBJECT(MobileServerAddr)
SET_OBJECT(MobileServerSessionDomains)
SET_OBJECT(MobileServerKeyPath)
SET_OBJECT(MobileServerCertPath)
SET_OBJECT(ServerHost)
SET_OBJECT(FrontendUpdateServerAddr)
SET_LONG(MobileServerAPIVersion)
SET_LONG(MobileServerCertValidForMinutes)
SET_LONG(MobileServerCertNotAfterBufferMinutes)
SET_BOOLEAN(MobileServerCertGenerate)
SET_BOOLEAN(ServerInsecureSkipVerify)

JNIEXPORT jobject JNICALL Java_server_Server_newMobileServer(JNIEnv *env, jclass class, jobject config) {
    jclass server = mobile_server(env);
    jint ref = (*env)->CallStaticIntMethod(env, server, (*env)->GetStaticMethodID(env, server, "newMobileServer", "(I)I"), refnum(env, config));
    if ((*env)->ExceptionCheck(env)) {
        return NULL;
    }
    jclass proxy = (*env)->FindClass(env, "server/Server_");
    return (*env)->NewObject(env, proxy, (*env)->GetMethodID(env, proxy, "<init>", "(I)V"), ref);
}

static jstring call_string(JNIEnv *env, jobject self, const char *name) {
    jclass server = mobile_server(env);
    jmethodID method = (*env)->GetStaticMethodID(env, server, name, "(I)Ljava/lang/String;");
    return (jstring) (*env)->CallStaticObjectMethod(env, server, method, refnum(env, self));
}

static void call_void(JNIEnv *env, jobject self, const char *name) {
    jclass server = mobile_server(env);
    (*env)->CallStaticVoidMethod(env, server, (*env)->GetStaticMethodID(env, server, name, "(I)V"), refnum(env, self));
}

JNIEXPORT jstring JNICALL Java_server_Server_1_getCertificatePath(JNIEnv *env, jobject self) {
    return call_string(env, self, "certificatePath");
}

JNIEXPORT jstring JNICALL Java_server_Server_1_getCSRFToken(JNIEnv *env, jobject self) {
    return call_string(env, self, "csrfToken");
}

JNIEXPORT void JNICALL Java_server_Server_1_start(JNIEnv *env, jobject self) {
    call_void(env, self, "start");
}

JNIEXPORT void JNICALL Java_server_Server_1_close(JNIEnv *env, jobject self) {
    call_void(env, self, "close");
}

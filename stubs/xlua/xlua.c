/* Stand-in for the xLua script host's native library: implements the four native methods of
 * org.brisarex.lib.CommonUtils and logs what each receives under tag "xlua" through android.util.Log. */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static void log_line(JNIEnv *env, const char *text) {
    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID i = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
    (*env)->CallStaticIntMethod(env, log, i, (*env)->NewStringUTF(env, "xlua"), (*env)->NewStringUTF(env, text));
}

static void log_call(JNIEnv *env, const char *kind, const char *name, jstring json) {
    const char *j = (*env)->GetStringUTFChars(env, json, NULL);
    size_t n = 32 + strlen(kind) + strlen(name) + strlen(j);
    char *text = malloc(n);
    snprintf(text, n, "%s %s %s", kind, name, j);
    (*env)->ReleaseStringUTFChars(env, json, j);
    log_line(env, text);
    free(text);
}

JNIEXPORT void JNICALL Java_org_brisarex_lib_CommonUtils_nativeSetContext(JNIEnv *env, jclass cls, jobject context, jobject assets) {
    log_line(env, "context");
}

JNIEXPORT void JNICALL Java_org_brisarex_lib_CommonUtils_removeLocalFunction(JNIEnv *env, jclass cls, jint id) {
    char text[32];
    snprintf(text, sizeof text, "release %d", (int) id);
    log_line(env, text);
}

JNIEXPORT jboolean JNICALL Java_org_brisarex_lib_CommonUtils_callGlobalFunction(JNIEnv *env, jclass cls, jstring name, jstring json) {
    const char *n = (*env)->GetStringUTFChars(env, name, NULL);
    log_call(env, "global", n, json);
    (*env)->ReleaseStringUTFChars(env, name, n);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_org_brisarex_lib_CommonUtils_callLocalFunction(JNIEnv *env, jclass cls, jint id, jstring json) {
    char n[16];
    snprintf(n, sizeof n, "%d", (int) id);
    log_call(env, "local", n, json);
    return JNI_TRUE;
}

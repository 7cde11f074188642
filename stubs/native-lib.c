/*
 * Stand-in for native-lib, the app's native core, which is not in this repo. Each entry answers
 * from its own arguments, so that the choices of the bridge in MainActivity can be seen.
 * The build compiles it with gcc into libnative-lib.so, which MainActivity loads itself.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define ENTRY(name) Java_info_prireren_iyingyue_MainActivity_##name
#define ARGS JNIEnv *env, jobject thiz, jstring m, jstring a0, jstring a1, jstring a2, jint i0, jint i1, jint i2, jboolean b

static char *app_paths; /* the five paths joined, once setUpAppPaths has run */

/* A malloc'd copy of s, "null" for a null string. */
static char *text(JNIEnv *env, jstring s) {
    const char *chars;
    char *copy;
    if (s == NULL) return strdup("null");
    chars = (*env)->GetStringUTFChars(env, s, NULL);
    copy = strdup(chars);
    (*env)->ReleaseStringUTFChars(env, s, chars);
    return copy;
}

static jint length(JNIEnv *env, jstring s) {
    return s == NULL ? 0 : (*env)->GetStringUTFLength(env, s);
}

/* "m:a0,a1,a2,i0,i1,i2,b", malloc'd. */
static char *describe(ARGS) {
    char *cm = text(env, m), *c0 = text(env, a0), *c1 = text(env, a1), *c2 = text(env, a2), *out;
    if (asprintf(&out, "%s:%s,%s,%s,%d,%d,%d,%s", cm, c0, c1, c2, i0, i1, i2, b ? "true" : "false") < 0) out = NULL;
    free(cm); free(c0); free(c1); free(c2);
    return out;
}

JNIEXPORT jstring JNICALL ENTRY(stringFromJNI)(JNIEnv *env, jobject thiz) {
    char greeting[80];
    jint version = (*env)->GetVersion(env);
    snprintf(greeting, sizeof greeting, "Hello from native-lib (stand-in) on JNI %d.%d", version >> 16, version & 0xffff);
    return (*env)->NewStringUTF(env, greeting);
}

JNIEXPORT jstring JNICALL ENTRY(invokeMethod)(JNIEnv *env, jobject thiz, jstring m, jstring a) {
    char *cm = text(env, m), *ca = text(env, a), *out;
    jstring reply;
    if (asprintf(&out, "%s(%s)", cm, ca) < 0) out = NULL;
    reply = (*env)->NewStringUTF(env, out);
    free(cm); free(ca); free(out);
    return reply;
}

JNIEXPORT jstring JNICALL ENTRY(invokeMethodReturnString)(ARGS) {
    char *out = text(env, m);
    jstring reply;
    int setting = strcmp(out, "getSetting") == 0;
    free(out);
    if (setting) {
        /* The core reads the settings that the Dart side keeps, through the activity. */
        jmethodID get = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, thiz),
                "getPreferencesValue", "(Ljava/lang/String;)Ljava/lang/String;");
        return (*env)->CallObjectMethod(env, thiz, get, a0);
    }
    out = describe(env, thiz, m, a0, a1, a2, i0, i1, i2, b);
    reply = (*env)->NewStringUTF(env, out);
    free(out);
    return reply;
}

JNIEXPORT jint JNICALL ENTRY(invokeMethodReturnInt)(ARGS) {
    return length(env, m) + length(env, a0) + i0 + i1 + i2;
}

JNIEXPORT jboolean JNICALL ENTRY(invokeMethodReturnBool)(ARGS) {
    return b || length(env, a0) > 0;
}

JNIEXPORT void JNICALL ENTRY(invokeMethodReturnVoid)(ARGS) {
    char *out = describe(env, thiz, m, a0, a1, a2, i0, i1, i2, b);
    fprintf(stderr, "native-lib: void %s\n", out);
    free(out);
}

JNIEXPORT jstring JNICALL ENTRY(setUpAppPaths)(JNIEnv *env, jobject thiz, jstring cacheDir, jstring assetsDir,
        jstring userDocumentsDir, jstring extraDirA, jstring extraDirB) {
    char *c = text(env, cacheDir), *a = text(env, assetsDir), *d = text(env, userDocumentsDir),
         *x = text(env, extraDirA), *y = text(env, extraDirB);
    free(app_paths);
    if (asprintf(&app_paths, "%s;%s;%s;%s;%s", c, a, d, x, y) < 0) app_paths = NULL;
    free(c); free(a); free(d); free(x); free(y);
    return (*env)->NewStringUTF(env, app_paths);
}

JNIEXPORT jboolean JNICALL ENTRY(initApp)(JNIEnv *env, jobject thiz) {
    return app_paths != NULL;
}

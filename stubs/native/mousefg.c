/*
 * Stand-in for libmousefg, the frame generation and pacing bridge behind FrameGen's natives. It
 * hooks nothing into the engine: preloadEngine and installPacing only answer true, and install
 * writes one status line from what it was given into the status file (the launcher shows it as
 * "Last run") and answers true.
 */
#include <jni.h>
#include <stdio.h>

JNIEXPORT jboolean JNICALL Java_dev_valledex_shell_FrameGen_preloadEngine(JNIEnv *env, jclass cls,
        jstring libraryPath) {
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_dev_valledex_shell_FrameGen_installPacing(JNIEnv *env, jclass cls) {
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_dev_valledex_shell_FrameGen_install(JNIEnv *env, jclass cls,
        jstring dll, jstring statusFile, jint multiplier, jfloat flow, jboolean performance,
        jboolean fp16) {
    const char *status = (*env)->GetStringUTFChars(env, statusFile, NULL);
    if (status == NULL) return JNI_FALSE;
    FILE *out = fopen(status, "w");
    (*env)->ReleaseStringUTFChars(env, statusFile, status);
    if (out == NULL) return JNI_FALSE;
    /* The multiplier, the flow as a percentage, and the two modes, in one line. */
    fprintf(out, "x%d, flow %d%%, %s, %s\n", (int) multiplier, (int) (flow * 100 + 0.5f),
            performance ? "performance" : "quality", fp16 ? "FP16" : "FP32");
    fclose(out);
    return JNI_TRUE;
}

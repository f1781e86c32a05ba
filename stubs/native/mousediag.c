/*
 * Stand-in for libmousediag, the native thread dumper behind Diag.dumpThreads: instead of the
 * process's native stacks it writes one line naming the request into the path it is given.
 */
#include <jni.h>
#include <stdio.h>
#include <time.h>
#include <unistd.h>

JNIEXPORT void JNICALL Java_dev_valledex_shell_Diag_dumpThreads(JNIEnv *env, jclass cls, jstring path) {
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    if (p == NULL) return;
    /* An empty or unwritable path (the request file could not be read) writes nothing. */
    FILE *out = p[0] ? fopen(p, "a") : NULL;
    if (out != NULL) {
        fprintf(out, "thread dump of process %d at %ld: stacks are not available in this build\n",
                (int) getpid(), (long) time(NULL));
        fclose(out);
    }
    (*env)->ReleaseStringUTFChars(env, path, p);
}

/*
 * Stand-in for the mono bridge (libmonojni.so): instead of running a .NET assembly under mono,
 * nativeRun runs the "assembly" as a program with the arguments, working folder and environment
 * given, writes its output (stdout and stderr) to outPath and its exit code to resultPath.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <fcntl.h>
#include <spawn.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/wait.h>

extern char **environ;

static char *str(JNIEnv *env, jstring s) {
    if (s == NULL) return NULL;
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    char *copy = strdup(c);
    (*env)->ReleaseStringUTFChars(env, s, c);
    return copy;
}

/* Sets NAME=VALUE in envp (of n entries), replacing an entry of the same name. */
static int put(char **envp, int n, const char *name, const char *value) {
    size_t len = strlen(name);
    char *entry = malloc(len + strlen(value) + 2);
    sprintf(entry, "%s=%s", name, value);
    for (int i = 0; i < n; i++)
        if (strncmp(envp[i], name, len) == 0 && envp[i][len] == '=') { envp[i] = entry; return n; }
    envp[n] = entry;
    return n + 1;
}

JNIEXPORT jint JNICALL Java_dev_valledex_build_MonoBridge_nativeRun(
        JNIEnv *env, jobject self, jstring assembly, jobjectArray args, jstring cwd, jstring bcl,
        jstring runtimeDir, jobjectArray envPairs, jstring outPath, jstring resultPath) {
    int nargs = (*env)->GetArrayLength(env, args);
    char **argv = calloc(nargs + 2, sizeof(char *));
    argv[0] = str(env, assembly);
    for (int i = 0; i < nargs; i++) argv[i + 1] = str(env, (*env)->GetObjectArrayElement(env, args, i));

    /* This process's environment, then the pairs given (key, value, key, value...). */
    int have = 0;
    while (environ[have]) have++;
    int npairs = (*env)->GetArrayLength(env, envPairs) / 2;
    char **envp = calloc(have + npairs + 1, sizeof(char *));
    memcpy(envp, environ, have * sizeof(char *));
    int n = have;
    for (int i = 0; i < npairs; i++) {
        char *k = str(env, (*env)->GetObjectArrayElement(env, envPairs, 2 * i));
        char *v = str(env, (*env)->GetObjectArrayElement(env, envPairs, 2 * i + 1));
        n = put(envp, n, k, v);
    }
    envp[n] = NULL;

    posix_spawn_file_actions_t actions;
    posix_spawn_file_actions_init(&actions);
    char *dir = str(env, cwd);
    if (dir) posix_spawn_file_actions_addchdir_np(&actions, dir);
    char *out = str(env, outPath);
    posix_spawn_file_actions_addopen(&actions, 1, out ? out : "/dev/null", O_WRONLY | O_CREAT | O_APPEND, 0644);
    posix_spawn_file_actions_adddup2(&actions, 1, 2);

    pid_t pid;
    int code;
    if (posix_spawn(&pid, argv[0], &actions, NULL, argv, envp) != 0) {
        code = 127;
    } else {
        int status = 0;
        waitpid(pid, &status, 0);
        code = WIFEXITED(status) ? WEXITSTATUS(status) : 128 + WTERMSIG(status);
    }
    posix_spawn_file_actions_destroy(&actions);

    /* The exit code through a part file, so a reader never sees half of it. */
    char *result = str(env, resultPath);
    char part[4096];
    snprintf(part, sizeof part, "%s.part", result);
    FILE *f = fopen(part, "w");
    if (f == NULL) return 1;
    fprintf(f, "%d\n", code);
    fclose(f);
    rename(part, result);
    return 0;
}

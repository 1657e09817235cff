/*
 * stubutil.h - helpers shared by the C stand-ins under stubs/: whole-file reads and Java string
 * conversion. Not a library of its own: the build compiles each stand-in with it and skips it.
 */
#ifndef STUBUTIL_H
#define STUBUTIL_H

#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

/* Reads the whole file into a NUL-terminated buffer (free it); len may be NULL. 0 ok, -1 failed. */
static inline int readFile(const char *path, char **data, size_t *len)
{
    FILE *f = fopen(path, "rb");
    size_t cap = 4096, n = 0, r;
    char *buf;
    if (!f) return -1;
    buf = malloc(cap + 1);
    while ((r = fread(buf + n, 1, cap - n, f)) > 0) {
        n += r;
        if (n == cap) buf = realloc(buf, (cap *= 2) + 1);
    }
    if (ferror(f)) { fclose(f); free(buf); return -1; }
    fclose(f);
    buf[n] = 0;
    *data = buf;
    if (len) *len = n;
    return 0;
}

/* A C copy of the Java string in UTF-8 ("" for null or a pending exception); free it. */
static inline char *jdup(JNIEnv *env, jstring s)
{
    char *out = NULL;
    if (s && !(*env)->ExceptionCheck(env)) {
        jclass cls = (*env)->GetObjectClass(env, s);
        jmethodID mid = (*env)->GetMethodID(env, cls, "getBytes", "(Ljava/lang/String;)[B");
        jstring cs = (*env)->NewStringUTF(env, "UTF-8");
        jbyteArray a = (jbyteArray)(*env)->CallObjectMethod(env, s, mid, cs);
        if (!(*env)->ExceptionCheck(env) && a) {
            jsize n = (*env)->GetArrayLength(env, a);
            out = malloc(n + 1);
            (*env)->GetByteArrayRegion(env, a, 0, n, (jbyte *)out);
            out[n] = 0;
            (*env)->DeleteLocalRef(env, a);
        }
        (*env)->DeleteLocalRef(env, cs);
        (*env)->DeleteLocalRef(env, cls);
    }
    return out ? out : strdup("");
}

/* Java String from UTF-8 bytes (not modified UTF-8; "" for NULL), never null. */
static inline jstring newStr(JNIEnv *env, const char *s)
{
    jsize len = s ? (jsize)strlen(s) : 0;
    jbyteArray b = (*env)->NewByteArray(env, len);
    jclass cls = (*env)->FindClass(env, "java/lang/String");
    jmethodID ctor = (*env)->GetMethodID(env, cls, "<init>", "([BLjava/lang/String;)V");
    jstring cs = (*env)->NewStringUTF(env, "UTF-8");
    jstring res;
    if (len) (*env)->SetByteArrayRegion(env, b, 0, len, (const jbyte *)s);
    res = (*env)->NewObject(env, cls, ctor, b, cs);
    (*env)->DeleteLocalRef(env, cs);
    (*env)->DeleteLocalRef(env, b);
    (*env)->DeleteLocalRef(env, cls);
    return res;
}

#endif

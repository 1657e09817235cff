/*
 * stubutil.h - helpers shared by the C stand-ins under stubs/ (ncpcfgdljni, ini2phonejni,
 * rsuclientjni): whole-file reads and Java string conversion. Not a library of its own: the build
 * compiles each stand-in with it and skips it.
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

/* A C copy of the Java string ("" for null); free it. */
static inline char *jdup(JNIEnv *env, jstring s)
{
    const char *c;
    char *r;
    if (!s) return strdup("");
    c = (*env)->GetStringUTFChars(env, s, NULL);
    r = strdup(c);
    (*env)->ReleaseStringUTFChars(env, s, c);
    return r;
}

/* Java String from UTF-8 bytes (not modified UTF-8), never null. */
static inline jstring newStr(JNIEnv *env, const char *s)
{
    jsize len = (jsize)strlen(s);
    jbyteArray b = (*env)->NewByteArray(env, len);
    jclass cls = (*env)->FindClass(env, "java/lang/String");
    jmethodID ctor = (*env)->GetMethodID(env, cls, "<init>", "([BLjava/lang/String;)V");
    jstring res;
    (*env)->SetByteArrayRegion(env, b, 0, len, (const jbyte *)s);
    res = (*env)->NewObject(env, cls, ctor, b, (*env)->NewStringUTF(env, "UTF-8"));
    (*env)->DeleteLocalRef(env, b);
    (*env)->DeleteLocalRef(env, cls);
    return res;
}

#endif

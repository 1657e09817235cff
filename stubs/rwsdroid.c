/*
 * Stand-in for librwsdroid, the VPN driver behind service/rwsga, which can't be had here.
 * It keeps the driver's state: the connection brought up by mif32Connect until mif32Disconnect,
 * a MIB store per connection (mif32UpdMib / GetMib / DelMib), trace levels per connection id
 * (mif32SetTrace) and the trace text of what the driver did since the last mif32GetTrace.
 * The virtual adapter itself is Java's: the engine calls rwsga's StartVirtualAdapter /
 * StopVirtualAdapter / PrepareVpnApi upcalls, then hands the driver the tunnel under MIB 1
 * (text) and its status items under MIB 2.
 *
 * mif32GetLogMon gives the driver's monitor packet, the form RwsrsuService.readUpdateState
 * reads: items of a 2-byte op code, a 2-byte length and the data, all little endian. The driver
 * adds 'a' (connection status: 0 none, 1 link up, 2 tunnel up) and 'q' (1 while the tunnel is
 * up); the engine's MIB 2 of the connection adds 'I' (product state), 'g' and 'h' (management
 * server addresses), 0xc9 (connection medium) and 0xd6 (user id).
 *
 * Trace levels: 0 off, 1 driver start/stop, connect, disconnect, tunnel and settings (the
 * default), 2 also MIB calls and the read thread, 3 also every monitor packet read.
 */
#define _GNU_SOURCE
#include <jni.h>
#include "stubutil.h"

#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/time.h>
#include <time.h>

#define F(name) Java_de_eldavik_vpn_service_rwsga_##name
#define MAX_TRACE (64 * 1024)
#define MIB_TUNNEL 1
#define MIB_STATUS 2

typedef struct { int id, code, len; unsigned char *data; } mib_t;

static struct {
    char *workDir;
    int inited, fips, readMs, connId, connects;
    struct { int id, level, flags; } levels[16];
    int nlevels;
    char *trace;
    size_t traceLen;
    mib_t *mib;
    int nmib;
} drv;

static int level_of(int id)
{
    int def = 1;
    for (int i = 0; i < drv.nlevels; i++) {
        if (drv.levels[i].id == id) return drv.levels[i].level;
        if (drv.levels[i].id == 0) def = drv.levels[i].level;
    }
    return def;
}

static void trace(int level, int id, const char *fmt, ...)
{
    if (level > level_of(id)) return;
    va_list ap;
    va_start(ap, fmt);
    char *text = NULL;
    if (vasprintf(&text, fmt, ap) < 0) abort();
    va_end(ap);
    struct timeval tv;
    gettimeofday(&tv, NULL);
    char ts[16];
    strftime(ts, sizeof(ts), "%H:%M:%S", localtime(&tv.tv_sec));
    char *line = NULL;
    if (asprintf(&line, "%s.%03d mif: %s\n", ts, (int)(tv.tv_usec / 1000), text) < 0) abort();
    free(text);
    size_t l = strlen(line);
    if (drv.traceLen + l > MAX_TRACE) {     /* an unread trace keeps its newer half */
        size_t drop = drv.traceLen / 2;
        memmove(drv.trace, drv.trace + drop, drv.traceLen - drop);
        drv.traceLen -= drop;
    }
    drv.trace = realloc(drv.trace, drv.traceLen + l + 1);
    memcpy(drv.trace + drv.traceLen, line, l + 1);
    drv.traceLen += l;
    free(line);
}

static mib_t *mib_find(int id, int code)
{
    for (int i = 0; i < drv.nmib; i++)
        if (drv.mib[i].id == id && drv.mib[i].code == code) return &drv.mib[i];
    return NULL;
}

static void mib_clear(void)
{
    for (int i = 0; i < drv.nmib; i++) free(drv.mib[i].data);
    free(drv.mib);
    drv.mib = NULL;
    drv.nmib = 0;
}

JNIEXPORT void JNICALL F(SetWorkingDirJni)(JNIEnv *env, jobject thiz, jstring dir)
{
    free(drv.workDir);
    drv.workDir = jdup(env, dir);
    trace(1, 0, "working directory %s", drv.workDir);
}

/* creates the database file unless it exists */
JNIEXPORT void JNICALL F(CreateNcpDbJni)(JNIEnv *env, jobject thiz, jboolean ext, jboolean wine, jint mask, jstring jfile)
{
    char *file = jdup(env, jfile);
    FILE *f = fopen(file, "r");
    int existed = f != NULL;
    if (!f && (f = fopen(file, "w")) != NULL)
        fprintf(f, "ncpdb extensions=%d wine=%d access=0x%x\n", ext ? 1 : 0, wine ? 1 : 0, (unsigned)mask);
    trace(1, 0, "database %s %s", file, existed ? "opened" : f ? "created" : "could not be created");
    if (f) fclose(f);
    free(file);
}

/* 0: the driver runs; reads the FIPS mode through the ReadRegFipsMode upcall */
JNIEXPORT jint JNICALL F(InitJni)(JNIEnv *env, jobject thiz)
{
    jclass cls = (*env)->GetObjectClass(env, thiz);
    jmethodID mid = (*env)->GetMethodID(env, cls, "ReadRegFipsMode", "()I");
    (*env)->DeleteLocalRef(env, cls);
    drv.fips = mid ? (*env)->CallIntMethod(env, thiz, mid) == 1 : 0;
    if ((*env)->ExceptionCheck(env)) return -1;
    drv.inited = 1;
    trace(1, 0, "driver started, FIPS mode %s", drv.fips ? "on" : "off");
    return 0;
}

JNIEXPORT void JNICALL F(CloseJni)(JNIEnv *env, jobject thiz)
{
    if (drv.connId) trace(1, drv.connId, "connection %d: link down (driver closed)", drv.connId);
    drv.connId = 0;
    drv.inited = 0;
    drv.readMs = 0;
    mib_clear();
    trace(1, 0, "driver closed");
}

JNIEXPORT void JNICALL F(CreateReadThreadJni)(JNIEnv *env, jobject thiz, jint ms)
{
    drv.readMs = ms;
    trace(2, 0, "read thread started, interval %d ms", (int)ms);
}

JNIEXPORT void JNICALL F(CloseReadThreadJni)(JNIEnv *env, jobject thiz)
{
    trace(2, 0, "read thread stopped");
    drv.readMs = 0;
}

JNIEXPORT void JNICALL F(mif32ConnectJni)(JNIEnv *env, jobject thiz, jint id)
{
    if (drv.connId && drv.connId != id) trace(1, drv.connId, "connection %d: link down (replaced)", drv.connId);
    drv.connId = id;
    drv.connects++;
    trace(1, id, "connection %d: link up (%d since start)", (int)id, drv.connects);
}

JNIEXPORT void JNICALL F(mif32DisconnectJni)(JNIEnv *env, jobject thiz, jint flag)
{
    if (!drv.connId) {
        trace(1, 0, "disconnect (flag %d): no connection", (int)flag);
        return;
    }
    trace(1, drv.connId, "connection %d: link down (flag %d)", drv.connId, (int)flag);
    drv.connId = 0;
}

/* copies the stored entry into buf; returns the bytes copied, 0 when there is none */
JNIEXPORT jint JNICALL F(mif32GetMibJni)(JNIEnv *env, jobject thiz, jint id, jint code, jbyteArray buf, jint len)
{
    mib_t *e = mib_find(id, code);
    int n = 0;
    if (e && buf) {
        n = e->len;
        if (n > len) n = len;
        if (n > (*env)->GetArrayLength(env, buf)) n = (*env)->GetArrayLength(env, buf);
        if (n > 0) (*env)->SetByteArrayRegion(env, buf, 0, n, (const jbyte *)e->data);
    }
    trace(2, id, "get MIB %d of connection %d: %d byte(s)", (int)code, (int)id, n);
    return n < 0 ? 0 : n;
}

/* stores the first size bytes of buf; returns the bytes stored, -1 for a bad size */
JNIEXPORT jint JNICALL F(mif32UpdMibJni)(JNIEnv *env, jobject thiz, jint id, jint code, jbyteArray buf, jint size)
{
    if (!buf || size < 0 || size > (*env)->GetArrayLength(env, buf)) return -1;
    mib_t *e = mib_find(id, code);
    if (!e) {
        drv.mib = realloc(drv.mib, (drv.nmib + 1) * sizeof(mib_t));
        e = &drv.mib[drv.nmib++];
        e->id = id;
        e->code = code;
        e->data = NULL;
    }
    e->data = realloc(e->data, size + 1);
    (*env)->GetByteArrayRegion(env, buf, 0, size, (jbyte *)e->data);
    e->data[size] = 0;
    e->len = size;
    int text = 1;
    for (int i = 0; i < size; i++)
        if (e->data[i] < 0x20 || e->data[i] == 0x7f) text = 0;
    if (text && size)
        trace(1, id, "MIB %d of connection %d set: %s", (int)code, (int)id, (char *)e->data);
    else
        trace(2, id, "MIB %d of connection %d set: %d byte(s)", (int)code, (int)id, (int)size);
    return size;
}

/* 1 when the entry was there */
JNIEXPORT jint JNICALL F(mif32DelMibJni)(JNIEnv *env, jobject thiz, jint id, jint code, jbyteArray buf, jint len)
{
    mib_t *e = mib_find(id, code);
    if (!e) return 0;
    free(e->data);
    *e = drv.mib[--drv.nmib];
    trace(2, id, "MIB %d of connection %d deleted", (int)code, (int)id);
    return 1;
}

/* appends the trace text since the last call; returns its length in chars, 0 for none */
JNIEXPORT jint JNICALL F(mif32GetTraceJni)(JNIEnv *env, jobject thiz, jobject sb)
{
    if (!sb || !drv.traceLen) return 0;
    jclass cls = (*env)->GetObjectClass(env, sb);
    jmethodID append = (*env)->GetMethodID(env, cls, "append", "(Ljava/lang/String;)Ljava/lang/StringBuffer;");
    (*env)->DeleteLocalRef(env, cls);
    jstring s = newStr(env, drv.trace);
    jint n = s ? (*env)->GetStringLength(env, s) : 0;
    jobject r = (append && s) ? (*env)->CallObjectMethod(env, sb, append, s) : NULL;
    if ((*env)->ExceptionCheck(env)) return 0;
    if (r) (*env)->DeleteLocalRef(env, r);
    if (s) (*env)->DeleteLocalRef(env, s);
    drv.traceLen = 0;
    drv.trace[0] = 0;
    return n;
}

/* the level for a connection id (0: the default for all); returns the level it had */
JNIEXPORT jint JNICALL F(mif32SetTraceJni)(JNIEnv *env, jobject thiz, jint id, jint level, jint flags)
{
    int old = level_of(id), i;
    for (i = 0; i < drv.nlevels && drv.levels[i].id != id; i++)
        ;
    if (i == drv.nlevels) {
        if (drv.nlevels == 16) return -1;
        drv.nlevels++;
    }
    drv.levels[i].id = id;
    drv.levels[i].level = level;
    drv.levels[i].flags = flags;
    trace(1, id, "trace level of connection %d: %d (was %d), flags 0x%x", (int)id, (int)level, old, (unsigned)flags);
    return old;
}

static int put_item(unsigned char *p, int at, int max, int op, const void *data, int len)
{
    if (at + 4 + len > max) return at;
    p[at] = op & 255; p[at + 1] = op >> 8 & 255;
    p[at + 2] = len & 255; p[at + 3] = len >> 8 & 255;
    memcpy(p + at + 4, data, len);
    return at + 4 + len;
}

/* the monitor packet into buf (see the top); returns its length */
JNIEXPORT jint JNICALL F(mif32GetLogMonJni)(JNIEnv *env, jobject thiz, jbyteArray buf, jint len)
{
    if (!buf) return 0;
    if (len > (*env)->GetArrayLength(env, buf)) len = (*env)->GetArrayLength(env, buf);
    if (len <= 0) return 0;
    unsigned char *p = malloc(len);
    int tunnel = drv.connId && mib_find(drv.connId, MIB_TUNNEL);
    unsigned char st[4] = { (unsigned char)(tunnel ? 2 : drv.connId ? 1 : 0), 0, 0, 0 };
    unsigned char ready[4] = { (unsigned char)tunnel, 0, 0, 0 };
    int n = put_item(p, 0, len, 'a', st, 4);
    n = put_item(p, n, len, 'q', ready, 4);
    mib_t *e = drv.connId ? mib_find(drv.connId, MIB_STATUS) : NULL;
    if (e && n + e->len <= len) {
        memcpy(p + n, e->data, e->len);
        n += e->len;
    }
    (*env)->SetByteArrayRegion(env, buf, 0, n, (const jbyte *)p);
    free(p);
    trace(3, drv.connId, "monitor packet read: %d byte(s), status %d", n, st[0]);
    return n;
}

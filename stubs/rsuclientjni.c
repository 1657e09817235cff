/*
 * rsuclientjni - plain C stand-in for the VPN client's management-server client library
 * (librsuclientjni.so), used by de.eldavik.vpn.rsu.rsuclient (rsu/RwsrsuService, enterprise edition).
 *
 * It stands for the client of the management server, a server that hands configurations,
 * certificates and software to the machines it manages. That server cannot be had here, so a folder
 * on this machine plays it: the Java system property "ncp.rsu.server.dir", or else the environment
 * variable NCP_RSU_SERVER_DIR, names a folder of servers, and the server at address <host> is its
 * subfolder <host>. Without the setting, or without that subfolder, the server is unreachable:
 * ConnectRsuClientJni returns false (GetLastErrIdJni 10060) and nothing else reaches a server.
 * A server folder holds
 *   server.conf    optional "Key=value" lines (no blanks before "="): UserId / Password (logon
 *                  asked through PasswordFunc when UserId is set), DebugLevel (2), CheckInterval
 *                  (3600), CheckIntervalLan (3600), ServerVersion (400), InitialUser (0),
 *                  LogMask (0) (defaults in brackets)
 *   <PACKAGE>/     one folder a package it offers (RWSCFG, RWSP12CFG, CACERTSRWS, ...); its files
 *                  are copied into the rsu data folder when the package is requested
 *   uploads/       where UploadFileJni puts the uploaded (log) files.
 *
 * Configuration values (CfRead* / CfWrite* / CfDelValue, and the LLS and product data) persist as
 * INI text in <folder given to CreateRsuClientConfigObjectJni>/rsudata/rsuclient.conf; a missing
 * value reads as -1 or "". Licence requests (RequestLicenseJni, RequestLicenseEpJni) always fail,
 * WriteEpLicInfoJni and SendNewLicSecretOkMsgJni refuse, and WriteLicFileDataToNcpDbJni never
 * accepts a licence file: -2 missing, -3 cannot be opened, -6 read error, -4 no key line
 * ("...Key=<value>"), otherwise -8.
 * LogonExJni: true when the server wants no logon (no UserId) or the access data match; otherwise it
 * asks through PasswordFunc(user, password, 0, 0, 0) and, after a wrong answer, asks whether to try
 * again through PasswordFunc(..., 0, 0, n) for the n-th failure; a false answer ends it: false,
 * logon data's OutCancel = true, GetLastErrIdJni 12001 (10060 when not connected).
 * The server's update list is the client's entries from index 1 on whose package folder it holds.
 * Package requests return 0 (ret.newFiles tells whether a file changed), 3 when the server has no
 * such package, 8 when not logged on, 1006 when a copy fails. The received PKCS#12 file goes to
 * <config folder>/certs/<name> through CopyRenameRsuP12sJni.
 */
#include <jni.h>
#include "stubutil.h"
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <stdint.h>
#include <ctype.h>
#include <dirent.h>
#include <pthread.h>
#include <unistd.h>
#include <sys/stat.h>

#define ERR_NO_CONNECTION 10060
#define ERR_LOGON_CANCELLED 12001
#define ERR_LICENSE_REFUSED 3001

typedef struct { char name[64], disp[128]; int mask, used; } Pkg;

typedef struct {
    int created, connected, loggedOn, lastErr;
    int debugLevel, checkInterval;
    int verMajor, verMinor, verUpdate, verFlag;
    char server[2100];
    Pkg list[64];
    int listCount;
} Client;

static Client client;
static char cfgBase[1024];
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

/* ---- small INI files: [section] and key=value lines; section "" is the part before the first one ---- */

typedef struct { char **l; int n; } Lines;

static void linesRead(const char *path, Lines *ls)
{
    char *data, *p;
    ls->l = NULL;
    ls->n = 0;
    if (readFile(path, &data, NULL) != 0) return;
    for (p = data; *p; ) {
        size_t len = strcspn(p, "\n"), l2 = len;
        if (l2 && p[l2 - 1] == '\r') l2--;
        ls->l = realloc(ls->l, (ls->n + 1) * sizeof(char *));
        ls->l[ls->n++] = strndup(p, l2);
        p += len;
        if (*p) p++;
    }
    free(data);
}

static void linesFree(Lines *ls)
{
    int i;
    for (i = 0; i < ls->n; i++) free(ls->l[i]);
    free(ls->l);
}

static int isHeader(const char *l) { return l[0] == '['; }

/* Finds key in section: returns the line index, or -1 and *insertAt = where a new line goes. */
static int linesFind(const Lines *ls, const char *sec, const char *key, int *insertAt, int *haveSec)
{
    int i, in = (*sec == 0);
    size_t sl = strlen(sec), kl = strlen(key);
    *haveSec = in;
    *insertAt = in ? 0 : ls->n;
    for (i = 0; i < ls->n; i++) {
        const char *l = ls->l[i];
        if (isHeader(l)) {
            if (in) break;
            in = strncasecmp(l + 1, sec, sl) == 0 && l[1 + sl] == ']';
            if (in) { *haveSec = 1; *insertAt = i + 1; }
            continue;
        }
        if (!in) continue;
        if (*l) *insertAt = i + 1;
        if (strncasecmp(l, key, kl) == 0 && l[kl] == '=') return i;
    }
    return -1;
}

/* Copies the value of sec/key into out; returns 0 when there is none. */
static int iniGet(const char *path, const char *sec, const char *key, char *out, size_t cap)
{
    Lines ls;
    int at, have, i;
    linesRead(path, &ls);
    i = linesFind(&ls, sec, key, &at, &have);
    if (i >= 0) snprintf(out, cap, "%s", ls.l[i] + strlen(key) + 1);
    linesFree(&ls);
    return i >= 0;
}

/* Sets sec/key to value, or removes it when value is NULL; returns 1 when the file was written. */
static int iniPut(const char *path, const char *sec, const char *key, const char *value)
{
    Lines ls;
    int at, have, i, ok;
    char tmp[1100];
    FILE *f;
    linesRead(path, &ls);
    i = linesFind(&ls, sec, key, &at, &have);
    if (i >= 0) {
        free(ls.l[i]);
        memmove(ls.l + i, ls.l + i + 1, (ls.n - i - 1) * sizeof(char *));
        ls.n--;
        at = i;
    }
    if (value) {
        char *line = malloc(strlen(key) + strlen(value) + 2);
        sprintf(line, "%s=%s", key, value);
        ls.l = realloc(ls.l, (ls.n + 2) * sizeof(char *));
        if (!have) {
            char *h = malloc(strlen(sec) + 3);
            sprintf(h, "[%s]", sec);
            ls.l[ls.n++] = h;
            at = ls.n;
        }
        memmove(ls.l + at + 1, ls.l + at, (ls.n - at) * sizeof(char *));
        ls.l[at] = line;
        ls.n++;
    }
    snprintf(tmp, sizeof(tmp), "%s.tmp", path);
    f = fopen(tmp, "w");
    ok = f != NULL;
    for (i = 0; ok && i < ls.n; i++) ok = fprintf(f, "%s\n", ls.l[i]) >= 0;
    if (f && fclose(f) != 0) ok = 0;
    ok = ok && rename(tmp, path) == 0;
    linesFree(&ls);
    return ok;
}

/* ---- paths, settings and Java helpers ---- */

static int isDir(const char *p)
{
    struct stat st;
    return stat(p, &st) == 0 && S_ISDIR(st.st_mode);
}

static int cfgPath(char *out, size_t cap)
{
    if (!cfgBase[0]) return 0;
    snprintf(out, cap, "%s/rsudata/rsuclient.conf", cfgBase);
    return 1;
}

static void sbSet(JNIEnv *env, jobject sb, const char *s)
{
    jclass cls = (*env)->GetObjectClass(env, sb);
    jstring js = newStr(env, s);
    (*env)->CallVoidMethod(env, sb, (*env)->GetMethodID(env, cls, "setLength", "(I)V"), 0);
    if (!(*env)->ExceptionCheck(env))
        (*env)->DeleteLocalRef(env, (*env)->CallObjectMethod(env, sb,
                (*env)->GetMethodID(env, cls, "append", "(Ljava/lang/String;)Ljava/lang/StringBuffer;"), js));
    (*env)->ExceptionCheck(env);
    (*env)->DeleteLocalRef(env, js);
    (*env)->DeleteLocalRef(env, cls);
}

static char *sbGet(JNIEnv *env, jobject sb)
{
    jclass cls = (*env)->GetObjectClass(env, sb);
    jstring s = (jstring)(*env)->CallObjectMethod(env, sb, (*env)->GetMethodID(env, cls, "toString", "()Ljava/lang/String;"));
    char *r = (*env)->ExceptionCheck(env) ? strdup("") : jdup(env, s);
    (*env)->DeleteLocalRef(env, s);
    (*env)->DeleteLocalRef(env, cls);
    return r;
}

static void setField(JNIEnv *env, jobject o, const char *name, const char *sig, const char *sval, int ival)
{
    jclass cls = (*env)->GetObjectClass(env, o);
    jfieldID f = (*env)->GetFieldID(env, cls, name, sig);
    if (sig[0] == 'L') {
        jstring s = newStr(env, sval);
        (*env)->SetObjectField(env, o, f, s);
        (*env)->DeleteLocalRef(env, s);
    } else if (sig[0] == 'Z') (*env)->SetBooleanField(env, o, f, ival != 0);
    else (*env)->SetIntField(env, o, f, ival);
    (*env)->DeleteLocalRef(env, cls);
}

static char *getStrField(JNIEnv *env, jobject o, const char *name)
{
    jclass cls = (*env)->GetObjectClass(env, o);
    jstring s = (jstring)(*env)->GetObjectField(env, o, (*env)->GetFieldID(env, cls, name, "Ljava/lang/String;"));
    char *r = jdup(env, s);
    (*env)->DeleteLocalRef(env, s);
    (*env)->DeleteLocalRef(env, cls);
    return r;
}

static int getIntField(JNIEnv *env, jobject o, const char *name)
{
    jclass cls = (*env)->GetObjectClass(env, o);
    int v = (*env)->GetIntField(env, o, (*env)->GetFieldID(env, cls, name, "I"));
    (*env)->DeleteLocalRef(env, cls);
    return v;
}

/* System property ncp.rsu.server.dir, else environment NCP_RSU_SERVER_DIR; "" when neither is set. */
static void serverRoot(JNIEnv *env, char *out, size_t cap)
{
    jclass sys = (*env)->FindClass(env, "java/lang/System");
    jmethodID gp = (*env)->GetStaticMethodID(env, sys, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
    jstring v = (jstring)(*env)->CallStaticObjectMethod(env, sys, gp, (*env)->NewStringUTF(env, "ncp.rsu.server.dir"));
    const char *e = getenv("NCP_RSU_SERVER_DIR");
    char *p = (*env)->ExceptionCheck(env) ? strdup("") : jdup(env, v);
    snprintf(out, cap, "%s", *p ? p : (e ? e : ""));
    free(p);
}

static int serverInt(const char *key, int def)
{
    char path[1100], v[64];
    snprintf(path, sizeof(path), "%s/server.conf", client.server);
    return iniGet(path, "", key, v, sizeof(v)) ? atoi(v) : def;
}

static void serverStr(const char *key, char *out, size_t cap)
{
    char path[1100];
    snprintf(path, sizeof(path), "%s/server.conf", client.server);
    if (!iniGet(path, "", key, out, cap)) out[0] = 0;
}

static Client *cl(jlong h)
{
    return (h == (jlong)(intptr_t)&client && client.created) ? &client : NULL;
}

static int copyFile(const char *src, const char *dst, int *changed)
{
    char *a, *b;
    size_t al, bl;
    FILE *f;
    int ok;
    if (readFile(src, &a, &al) != 0) return 0;
    if (readFile(dst, &b, &bl) == 0) {
        int same = al == bl && memcmp(a, b, al) == 0;
        free(b);
        if (same) { free(a); return 1; }
    }
    f = fopen(dst, "wb");
    ok = f && fwrite(a, 1, al, f) == al;
    if (f && fclose(f) != 0) ok = 0;
    free(a);
    if (ok && changed) *changed = 1;
    return ok;
}

/* ---- JNI ---- */

JNIEXPORT jboolean JNICALL Java_de_eldavik_vpn_rsu_rsuclient_Init(JNIEnv *env, jobject thiz)
{
    return JNI_TRUE;
}

JNIEXPORT jint JNICALL Java_de_eldavik_vpn_rsu_rsuclient_Exit(JNIEnv *env, jobject thiz)
{
    memset(&client, 0, sizeof(client));
    return 0;
}

JNIEXPORT jint JNICALL Java_de_eldavik_vpn_rsu_rsuclient_PrintMessage(JNIEnv *env, jobject thiz)
{
    return fprintf(stderr, "rsuclient stand-in: management server %s\n", client.connected ? client.server : "not connected");
}

JNIEXPORT jboolean JNICALL Java_de_eldavik_vpn_rsu_rsuclient_CreateRsuClientConfigObjectJni(JNIEnv *env, jobject thiz, jstring path)
{
    char *p = jdup(env, path), data[1100];
    int ok = isDir(p);
    pthread_mutex_lock(&lock);
    snprintf(cfgBase, sizeof(cfgBase), "%s", ok ? p : "");
    if (ok) {
        snprintf(data, sizeof(data), "%s/rsudata", p);
        mkdir(data, 0700);
    }
    pthread_mutex_unlock(&lock);
    free(p);
    return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL Java_de_eldavik_vpn_rsu_rsuclient_DeleteRsuClientConfigObjectJni(JNIEnv *env, jobject thiz)
{
    pthread_mutex_lock(&lock);
    cfgBase[0] = 0;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jlong JNICALL Java_de_eldavik_vpn_rsu_rsuclient_CreateRsuClientObjectJni(JNIEnv *env, jobject thiz, jint a, jint b)
{
    memset(&client, 0, sizeof(client));
    client.created = 1;
    client.debugLevel = a;
    client.checkInterval = b;
    return (jlong)(intptr_t)&client;
}

JNIEXPORT void JNICALL Java_de_eldavik_vpn_rsu_rsuclient_DeleteRsuClientObjectJni(JNIEnv *env, jobject thiz, jlong h)
{
    if (cl(h)) memset(&client, 0, sizeof(client));
}

JNIEXPORT jboolean JNICALL Java_de_eldavik_vpn_rsu_rsuclient_ConnectRsuClientJni(JNIEnv *env, jobject thiz, jlong h,
        jstring server, jint port, jboolean ssl)
{
    Client *c = cl(h);
    char root[1024], *host = jdup(env, server), path[2100];
    if (!c) { free(host); return JNI_FALSE; }
    serverRoot(env, root, sizeof(root));
    snprintf(path, sizeof(path), "%s/%s", root, host);
    c->connected = root[0] && host[0] && host[0] != '.' && !strchr(host, '/') && isDir(path);
    c->loggedOn = 0;
    c->lastErr = c->connected ? 0 : ERR_NO_CONNECTION;
    snprintf(c->server, sizeof(c->server), "%s", c->connected ? path : "");
    free(host);
    return c->connected ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_de_eldavik_vpn_rsu_rsuclient_DisconnectRsuClientJni(JNIEnv *env, jobject thiz, jlong h, jboolean urgent)
{
    Client *c = cl(h);
    int was = c && c->connected;
    if (c) { c->connected = c->loggedOn = 0; c->server[0] = 0; }
    return was ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_de_eldavik_vpn_rsu_rsuclient_LogonExJni(JNIEnv *env, jobject thiz, jlong h,
        jstring user, jstring password, jint mode, jstring additional, jobject cb, jstring profileName)
{
    Client *c = cl(h);
    char wantUser[256], wantPw[256], *u = jdup(env, user), *p = jdup(env, password);
    int ok, retry = 0, cancelled = 0;
    jclass cls = (*env)->GetObjectClass(env, thiz);
    jmethodID pf = (*env)->GetMethodID(env, cls, "PasswordFunc", "(Ljava/lang/StringBuffer;Ljava/lang/StringBuffer;III)Z");
    jclass sbc = (*env)->FindClass(env, "java/lang/StringBuffer");
    jmethodID sbNew = (*env)->GetMethodID(env, sbc, "<init>", "()V");
    jobject ub = (*env)->NewObject(env, sbc, sbNew), pb = (*env)->NewObject(env, sbc, sbNew);

    if (!c || !c->connected) {
        if (c) c->lastErr = ERR_NO_CONNECTION;
        ok = 0;
        cancelled = 1;
    } else {
        serverStr("UserId", wantUser, sizeof(wantUser));
        serverStr("Password", wantPw, sizeof(wantPw));
        ok = !wantUser[0] || (strcmp(u, wantUser) == 0 && strcmp(p, wantPw) == 0);
        /* Ask for the access data (retry 0); after a wrong answer ask whether to try again (retry n). */
        while (!ok && !cancelled) {
            sbSet(env, ub, "");
            sbSet(env, pb, "");
            if (!(*env)->CallBooleanMethod(env, thiz, pf, ub, pb, 0, 0, 0) || (*env)->ExceptionCheck(env)) {
                cancelled = 1;
                break;
            }
            free(u);
            free(p);
            u = sbGet(env, ub);
            p = sbGet(env, pb);
            ok = strcmp(u, wantUser) == 0 && strcmp(p, wantPw) == 0;
            if (!ok) {
                retry++;
                if (!(*env)->CallBooleanMethod(env, thiz, pf, ub, pb, 0, 0, retry) || (*env)->ExceptionCheck(env))
                    cancelled = 1;
            }
        }
        c->loggedOn = ok;
        c->lastErr = ok ? 0 : ERR_LOGON_CANCELLED;
    }
    if (cb && !(*env)->ExceptionCheck(env)) setField(env, cb, "OutCancel", "Z", NULL, cancelled);
    free(u);
    free(p);
    return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jint JNICALL Java_de_eldavik_vpn_rsu_rsuclient_GetDebugLevelJni(JNIEnv *env, jobject thiz, jlong h)
{
    Client *c = cl(h);
    return c && c->loggedOn ? serverInt("DebugLevel", 2) : 2;
}

JNIEXPORT jint JNICALL Java_de_eldavik_vpn_rsu_rsuclient_GetCheckIntervalJni(JNIEnv *env, jobject thiz, jlong h)
{
    Client *c = cl(h);
    return c && c->loggedOn ? serverInt("CheckInterval", 3600) : 3600;
}

JNIEXPORT jint JNICALL Java_de_eldavik_vpn_rsu_rsuclient_GetCheckIntervalLanJni(JNIEnv *env, jobject thiz, jlong h)
{
    Client *c = cl(h);
    return c && c->loggedOn ? serverInt("CheckIntervalLan", 3600) : 3600;
}

JNIEXPORT jboolean JNICALL Java_de_eldavik_vpn_rsu_rsuclient_SendPackageReturnMessagesFromFileJni(JNIEnv *env, jobject thiz, jlong h)
{
    Client *c = cl(h);
    return c && c->loggedOn ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jint JNICALL Java_de_eldavik_vpn_rsu_rsuclient_GetLastErrIdJni(JNIEnv *env, jobject thiz, jlong h)
{
    Client *c = cl(h);
    return c ? c->lastErr : ERR_NO_CONNECTION;
}

JNIEXPORT jint JNICALL Java_de_eldavik_vpn_rsu_rsuclient_GetServerVersionJni(JNIEnv *env, jobject thiz, jlong h)
{
    Client *c = cl(h);
    return c && c->loggedOn ? serverInt("ServerVersion", 400) : 0;
}

JNIEXPORT jboolean JNICALL Java_de_eldavik_vpn_rsu_rsuclient_GetIsInitialUserJni(JNIEnv *env, jobject thiz, jlong h)
{
    Client *c = cl(h);
    return c && c->loggedOn && serverInt("InitialUser", 0) != 0 ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jint JNICALL Java_de_eldavik_vpn_rsu_rsuclient_GetReqMaskLogFileJni(JNIEnv *env, jobject thiz, jlong h)
{
    Client *c = cl(h);
    return c && c->loggedOn ? serverInt("LogMask", 0) : 0;
}

JNIEXPORT void JNICALL Java_de_eldavik_vpn_rsu_rsuclient_SetInstalledVerNrJni(JNIEnv *env, jobject thiz, jlong h,
        jint major, jint minor, jint update, jint flag)
{
    Client *c = cl(h);
    if (!c) return;
    c->verMajor = major;
    c->verMinor = minor;
    c->verUpdate = update;
    c->verFlag = flag;
}

JNIEXPORT void JNICALL Java_de_eldavik_vpn_rsu_rsuclient_ResetLastErrIdJni(JNIEnv *env, jobject thiz, jlong h)
{
    Client *c = cl(h);
    if (c) c->lastErr = 0;
}

JNIEXPORT jboolean JNICALL Java_de_eldavik_vpn_rsu_rsuclient_UploadFileJni(JNIEnv *env, jobject thiz, jlong h,
        jstring localFile, jstring downloadFile, jint mask)
{
    Client *c = cl(h);
    char *src = jdup(env, localFile), dst[2100], *base = strrchr(src, '/');
    int ok = 0;
    if (c && c->loggedOn) {
        snprintf(dst, sizeof(dst), "%s/uploads", c->server);
        mkdir(dst, 0700);
        snprintf(dst, sizeof(dst), "%s/uploads/%s", c->server, base ? base + 1 : src);
        ok = copyFile(src, dst, NULL);
    }
    free(src);
    return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_de_eldavik_vpn_rsu_rsuclient_SendUploadFileFinishJni(JNIEnv *env, jobject thiz, jlong h)
{
    Client *c = cl(h);
    return c && c->loggedOn ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_de_eldavik_vpn_rsu_rsuclient_ClearAndCreateEmptyUpdateListJni(JNIEnv *env, jobject thiz, jlong h, jint count)
{
    Client *c = cl(h);
    if (!c || count < 0 || count > 64) return JNI_FALSE;
    memset(c->list, 0, sizeof(c->list));
    c->listCount = count;
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_de_eldavik_vpn_rsu_rsuclient_AddPackageToUpdateListJni(JNIEnv *env, jobject thiz, jlong h,
        jint index, jstring name, jstring disp, jint mask)
{
    Client *c = cl(h);
    char *n, *d;
    if (!c || index < 0 || index >= c->listCount) return JNI_FALSE;
    n = jdup(env, name);
    d = jdup(env, disp);
    snprintf(c->list[index].name, sizeof(c->list[index].name), "%s", n);
    snprintf(c->list[index].disp, sizeof(c->list[index].disp), "%s", d);
    c->list[index].mask = mask;
    c->list[index].used = 1;
    free(n);
    free(d);
    return JNI_TRUE;
}

/* The server's update list: the client's entries from index 1 on whose package the server holds; num counts from 1. */
JNIEXPORT jboolean JNICALL Java_de_eldavik_vpn_rsu_rsuclient_RequestPackageFromUpdateListJni(JNIEnv *env, jobject thiz, jlong h,
        jint num, jobject name, jobject disp)
{
    Client *c = cl(h);
    int i, k = 0;
    char path[2200];
    if (!c || !c->loggedOn) return JNI_FALSE;
    for (i = 1; i < c->listCount; i++) {
        if (!c->list[i].used || !c->list[i].name[0]) continue;
        snprintf(path, sizeof(path), "%s/%s", c->server, c->list[i].name);
        if (isDir(path) && ++k == num) {
            sbSet(env, name, c->list[i].name);
            sbSet(env, disp, c->list[i].disp);
            return JNI_TRUE;
        }
    }
    return JNI_FALSE;
}

static jint requestPackage(JNIEnv *env, jlong h, jstring pkg, jobject ret)
{
    Client *c = cl(h);
    char *name = jdup(env, pkg), src[2200], dst[2400];
    int changed = 0, rc = 0;
    DIR *d;
    struct dirent *e;
    if (!c || !c->loggedOn) { free(name); return 8; }
    snprintf(src, sizeof(src), "%s/%s", c->server, name);
    d = (name[0] && !strchr(name, '/') && name[0] != '.') ? opendir(src) : NULL;
    if (!d) {
        c->lastErr = 3;
        free(name);
        return 3;
    }
    while (rc == 0 && (e = readdir(d)) != NULL) {
        snprintf(src, sizeof(src), "%s/%s/%s", c->server, name, e->d_name);
        if (e->d_name[0] == '.' || isDir(src)) continue;
        snprintf(dst, sizeof(dst), "%s/rsudata/%s", cfgBase, e->d_name);
        if (!cfgBase[0] || !copyFile(src, dst, &changed)) rc = 1006;
    }
    closedir(d);
    if (ret) setField(env, ret, "newFiles", "Z", NULL, changed);
    free(name);
    return rc;
}

JNIEXPORT jint JNICALL Java_de_eldavik_vpn_rsu_rsuclient_RequestPackageJni(JNIEnv *env, jobject thiz, jlong h,
        jstring pkgName, jint mask, jobject data, jboolean newClient)
{
    return requestPackage(env, h, pkgName, data);
}

JNIEXPORT jint JNICALL Java_de_eldavik_vpn_rsu_rsuclient_RequestPackageExJni(JNIEnv *env, jobject thiz, jlong h,
        jstring pkgName, jint mask, jstring serverName, jobject data, jboolean newClient)
{
    return requestPackage(env, h, pkgName, data);
}

JNIEXPORT jboolean JNICALL Java_de_eldavik_vpn_rsu_rsuclient_RequestLicenseEpJni(JNIEnv *env, jobject thiz, jlong h,
        jstring serial, jint renew, jstring oldSerial, jstring oldKey, jobject data)
{
    Client *c = cl(h);
    if (c) c->lastErr = c->loggedOn ? ERR_LICENSE_REFUSED : ERR_NO_CONNECTION;
    return JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_de_eldavik_vpn_rsu_rsuclient_WriteEpLicInfoJni(JNIEnv *env, jobject thiz, jobject data)
{
    return JNI_FALSE;
}

static const char *llsStr[] = {"llsAddress", "serialNumber", "llsAuthCode", "llsSecret1", "llsSecret2", "llsSecret3",
                               "llsSecret4", "llsSecret5", "bundleSerialNumber"};
static const char *llsInt[] = {"llsLastCheck", "llsPort", "llsCheckIntervalFailed", "llsCheckIntervalSuccess",
                               "llsNextCheck", "llsState"};

JNIEXPORT jboolean JNICALL Java_de_eldavik_vpn_rsu_rsuclient_ReadLlsInfoJni(JNIEnv *env, jobject thiz, jobject data)
{
    char path[1100], v[512];
    size_t i;
    pthread_mutex_lock(&lock);
    if (!data || !cfgPath(path, sizeof(path))) { pthread_mutex_unlock(&lock); return JNI_FALSE; }
    for (i = 0; i < sizeof(llsStr) / sizeof(*llsStr); i++)
        setField(env, data, llsStr[i], "Ljava/lang/String;", iniGet(path, "LLS", llsStr[i], v, sizeof(v)) ? v : "", 0);
    for (i = 0; i < sizeof(llsInt) / sizeof(*llsInt); i++)
        setField(env, data, llsInt[i], "I", NULL, iniGet(path, "LLS", llsInt[i], v, sizeof(v)) ? atoi(v) : 0);
    pthread_mutex_unlock(&lock);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_de_eldavik_vpn_rsu_rsuclient_WriteLlsInfoJni(JNIEnv *env, jobject thiz, jobject data, jint nextCheck)
{
    char path[1100], v[32];
    size_t i;
    int ok = 1;
    pthread_mutex_lock(&lock);
    if (!data || !cfgPath(path, sizeof(path))) { pthread_mutex_unlock(&lock); return JNI_FALSE; }
    for (i = 0; ok && i < sizeof(llsStr) / sizeof(*llsStr); i++) {
        char *s = getStrField(env, data, llsStr[i]);
        ok = iniPut(path, "LLS", llsStr[i], s);
        free(s);
    }
    for (i = 0; ok && i < sizeof(llsInt) / sizeof(*llsInt); i++) {
        snprintf(v, sizeof(v), "%d", strcmp(llsInt[i], "llsNextCheck") == 0 ? nextCheck : getIntField(env, data, llsInt[i]));
        ok = iniPut(path, "LLS", llsInt[i], v);
    }
    pthread_mutex_unlock(&lock);
    return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_de_eldavik_vpn_rsu_rsuclient_RequestLicenseJni(JNIEnv *env, jobject thiz, jlong h,
        jstring t1, jstring t2, jstring t3, jstring t4, jstring t5, jobject data)
{
    Client *c = cl(h);
    if (c) c->lastErr = c->loggedOn ? ERR_LICENSE_REFUSED : ERR_NO_CONNECTION;
    return JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_de_eldavik_vpn_rsu_rsuclient_SendNewLicSecretOkMsgJni(JNIEnv *env, jobject thiz, jlong h)
{
    return JNI_FALSE;
}

/* Product data as stored under [PRODUCT] in the configuration file (empty / 0 when not stored). */
JNIEXPORT jboolean JNICALL Java_de_eldavik_vpn_rsu_rsuclient_ReadProductInfoJni(JNIEnv *env, jobject thiz, jlong h, jobject data)
{
    static const char *strs[] = {"semId", "swVersion", "buildNr", "serial", "key"};
    static const char *ints[] = {"oemNr", "swVerNr", "ProdVerNr", "ServicePackNr", "LicVer", "AddProdInfo", "LicSrvState"};
    char path[1100], v[512];
    size_t i;
    pthread_mutex_lock(&lock);
    if (!data || !cfgPath(path, sizeof(path))) { pthread_mutex_unlock(&lock); return JNI_FALSE; }
    for (i = 0; i < sizeof(strs) / sizeof(*strs); i++)
        setField(env, data, strs[i], "Ljava/lang/String;", iniGet(path, "PRODUCT", strs[i], v, sizeof(v)) ? v : "", 0);
    for (i = 0; i < sizeof(ints) / sizeof(*ints); i++)
        setField(env, data, ints[i], "I", NULL, iniGet(path, "PRODUCT", ints[i], v, sizeof(v)) ? atoi(v) : 0);
    setField(env, data, "fullSoftwareUpdate", "Z", NULL, iniGet(path, "PRODUCT", "fullSoftwareUpdate", v, sizeof(v)) && atoi(v));
    pthread_mutex_unlock(&lock);
    return JNI_TRUE;
}

/* Checks a licence file (first argument) and never accepts it: the stand-in validates no licence key. */
JNIEXPORT jint JNICALL Java_de_eldavik_vpn_rsu_rsuclient_WriteLicFileDataToNcpDbJni(JNIEnv *env, jobject thiz, jlong h,
        jstring licFile, jstring licData)
{
    char *path = jdup(env, licFile), *data, *line, *save;
    struct stat st;
    FILE *f;
    int rc = -4;
    if (stat(path, &st) != 0) { free(path); return -2; }
    f = fopen(path, "rb");
    if (!f || S_ISDIR(st.st_mode)) { if (f) fclose(f); free(path); return -3; }
    fclose(f);
    if (readFile(path, &data, NULL) != 0) { free(path); return -6; }
    for (line = strtok_r(data, "\r\n", &save); line; line = strtok_r(NULL, "\r\n", &save)) {
        char *eq = strchr(line, '='), *v;
        if (!eq || eq - line < 3) continue;
        for (v = eq + 1; *v == ' ' || *v == '\t'; v++);
        while (eq > line && (eq[-1] == ' ' || eq[-1] == '\t')) eq--;
        if (eq - line >= 3 && strncasecmp(eq - 3, "key", 3) == 0 && *v) rc = -8;
    }
    free(data);
    free(path);
    return rc;
}

JNIEXPORT jstring JNICALL Java_de_eldavik_vpn_rsu_rsuclient_GetPhonebookPathJni(JNIEnv *env, jobject thiz, jlong h)
{
    return newStr(env, cfgBase);
}

JNIEXPORT jstring JNICALL Java_de_eldavik_vpn_rsu_rsuclient_GetRsuDataPathJni(JNIEnv *env, jobject thiz, jlong h)
{
    char p[1100];
    snprintf(p, sizeof(p), "%s/rsudata", cfgBase);
    return newStr(env, cfgBase[0] ? p : "");
}

/*
 * Copies the PKCS#12 file received into the rsu data folder (the one named <first argument>, or
 * else any *.p12 there) to <config folder>/certs/<second argument>; removes the received file
 * when the flag is set. True when a file was copied.
 */
JNIEXPORT jboolean JNICALL Java_de_eldavik_vpn_rsu_rsuclient_CopyRenameRsuP12sJni(JNIEnv *env, jobject thiz, jlong h,
        jstring first, jstring second, jboolean removeOld)
{
    char *src = jdup(env, first), *dst = jdup(env, second), from[2200], to[2200];
    int ok = 0;
    DIR *d;
    struct dirent *e;
    if (cfgBase[0] && dst[0] && !strchr(dst, '/')) {
        snprintf(to, sizeof(to), "%s/certs", cfgBase);
        mkdir(to, 0700);
        snprintf(to, sizeof(to), "%s/certs/%s", cfgBase, dst);
        snprintf(from, sizeof(from), "%s/rsudata", cfgBase);
        d = opendir(from);
        while (d && !ok && (e = readdir(d)) != NULL) {
            size_t l = strlen(e->d_name);
            if (src[0] ? strcmp(e->d_name, src) != 0 : (l < 4 || strcasecmp(e->d_name + l - 4, ".p12") != 0)) continue;
            snprintf(from, sizeof(from), "%s/rsudata/%s", cfgBase, e->d_name);
            ok = copyFile(from, to, NULL);
            if (ok && removeOld) unlink(from);
        }
        if (d) closedir(d);
    }
    free(src);
    free(dst);
    return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jint JNICALL Java_de_eldavik_vpn_rsu_rsuclient_CfReadIntJni(JNIEnv *env, jobject thiz, jlong h, jstring group, jstring key)
{
    char path[1100], v[64], *g = jdup(env, group), *k = jdup(env, key);
    int r;
    pthread_mutex_lock(&lock);
    r = cfgPath(path, sizeof(path)) && iniGet(path, g, k, v, sizeof(v)) ? atoi(v) : -1;
    pthread_mutex_unlock(&lock);
    free(g);
    free(k);
    return r;
}

JNIEXPORT jboolean JNICALL Java_de_eldavik_vpn_rsu_rsuclient_CfWriteIntJni(JNIEnv *env, jobject thiz, jlong h, jstring group, jstring key, jint value)
{
    char path[1100], v[32], *g = jdup(env, group), *k = jdup(env, key);
    int ok;
    snprintf(v, sizeof(v), "%d", value);
    pthread_mutex_lock(&lock);
    ok = cfgPath(path, sizeof(path)) && g[0] && k[0] && iniPut(path, g, k, v);
    pthread_mutex_unlock(&lock);
    free(g);
    free(k);
    return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jstring JNICALL Java_de_eldavik_vpn_rsu_rsuclient_CfReadStringJni(JNIEnv *env, jobject thiz, jlong h, jstring group, jstring key)
{
    char path[1100], v[4096], *g = jdup(env, group), *k = jdup(env, key);
    pthread_mutex_lock(&lock);
    if (!cfgPath(path, sizeof(path)) || !iniGet(path, g, k, v, sizeof(v))) v[0] = 0;
    pthread_mutex_unlock(&lock);
    free(g);
    free(k);
    return newStr(env, v);
}

JNIEXPORT jboolean JNICALL Java_de_eldavik_vpn_rsu_rsuclient_CfWriteStringJni(JNIEnv *env, jobject thiz, jlong h, jstring group, jstring key, jstring value)
{
    char path[1100], *g = jdup(env, group), *k = jdup(env, key), *v = jdup(env, value);
    int ok;
    pthread_mutex_lock(&lock);
    ok = cfgPath(path, sizeof(path)) && g[0] && k[0] && !strpbrk(v, "\r\n") && iniPut(path, g, k, v);
    pthread_mutex_unlock(&lock);
    free(g);
    free(k);
    free(v);
    return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_de_eldavik_vpn_rsu_rsuclient_CfDelValueJni(JNIEnv *env, jobject thiz, jlong h, jstring group, jstring key)
{
    char path[1100], *g = jdup(env, group), *k = jdup(env, key);
    int ok;
    pthread_mutex_lock(&lock);
    ok = cfgPath(path, sizeof(path)) && iniPut(path, g, k, NULL);
    pthread_mutex_unlock(&lock);
    free(g);
    free(k);
    return ok ? JNI_TRUE : JNI_FALSE;
}

/*
 * ini2phonejni - plain C stand-in for the VPN engine's profile import library (libini2phonejni.so),
 * used by de.eldavik.vpn.service.ini2phone (the profile-file import wizard, ncpmon/CfgImportWizard).
 *
 * It stands for the engine's converter that turns an imported profile file into phonebook entries.
 * Phonebook and profile file are the same plain INI text (one "[name]" section a profile, then
 * "field=value" lines; XAuth as useXAuth=1, userName=..., password=...), see the README.
 *
 * CompareProfilesJni  reads the profile file and adds one ini2phone.ProfileComparisonResult a
 *                     profile to the list; returns 0, or 1 when the file cannot be read, 2 when it
 *                     holds no profile section, -1 for a closed handle.
 * IntegrateJni        reads the user's choices (the TLV records written by ini2phone.encodeProfiles)
 *                     and merges the chosen profiles into the phonebook given to CompareProfilesJni
 *                     (same name: replaced in place, else appended; XAuth answers written as
 *                     userName/password); reports progress through Logfunc (0 text, 1 success,
 *                     100 warning, 1001/1008 error); returns 0, 1001 for unreadable choices or no
 *                     compared file, 1008 when a chosen profile is not in the profile file.
 * GetConfigurationJni returns the merged phonebook text (the unchanged phonebook before Integrate);
 *                     status[0] is 0, -1 for a closed handle, 1001 when no profile file was compared.
 */
#include <jni.h>
#include "stubutil.h"
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <stdint.h>

typedef struct { char *name; char **lines; int n, cap; } Section;
typedef struct { char **pre; int npre, cappre; Section *sec; int nsec, capsec; } Doc;

typedef struct {
    char *fileData; size_t fileLen;   /* profile file as read by CompareProfilesJni */
    char *bookData; size_t bookLen;   /* phonebook as passed to CompareProfilesJni */
    char *merged; size_t mergedLen;   /* result of IntegrateJni */
    int compared, integrated;
} Conv;

static void addLine(char ***arr, int *n, int *cap, char *line)
{
    if (*n == *cap) {
        *cap = *cap ? *cap * 2 : 8;
        *arr = realloc(*arr, *cap * sizeof(char *));
    }
    (*arr)[(*n)++] = line;
}

static char *trim(char *s)
{
    char *e;
    while (*s == ' ' || *s == '\t') s++;
    e = s + strlen(s);
    while (e > s && (e[-1] == ' ' || e[-1] == '\t')) *--e = 0;
    return s;
}

/* Splits INI text into lines before the first section and sections of non-empty lines. */
static void docParse(Doc *d, const char *buf, size_t len)
{
    size_t pos = 0;
    memset(d, 0, sizeof(*d));
    while (pos < len) {
        size_t end = pos;
        char *line, *t;
        while (end < len && buf[end] != '\n') end++;
        line = malloc(end - pos + 1);
        memcpy(line, buf + pos, end - pos);
        line[end - pos] = 0;
        if (end > pos && line[end - pos - 1] == '\r') line[end - pos - 1] = 0;
        pos = end + 1;
        t = trim(line);
        if (*t == '[' && t[strlen(t) - 1] == ']' && strlen(t) >= 2) {
            Section *s;
            t[strlen(t) - 1] = 0;
            if (d->nsec == d->capsec) {
                d->capsec = d->capsec ? d->capsec * 2 : 8;
                d->sec = realloc(d->sec, d->capsec * sizeof(Section));
            }
            s = &d->sec[d->nsec++];
            memset(s, 0, sizeof(*s));
            s->name = strdup(trim(t + 1));
            free(line);
        } else if (*t == 0) {
            free(line);
        } else if (d->nsec == 0) {
            addLine(&d->pre, &d->npre, &d->cappre, line);
        } else {
            Section *s = &d->sec[d->nsec - 1];
            addLine(&s->lines, &s->n, &s->cap, line);
        }
    }
}

static void secFree(Section *s)
{
    int i;
    for (i = 0; i < s->n; i++) free(s->lines[i]);
    free(s->lines);
    free(s->name);
    memset(s, 0, sizeof(*s));
}

static void docFree(Doc *d)
{
    int i;
    for (i = 0; i < d->npre; i++) free(d->pre[i]);
    free(d->pre);
    for (i = 0; i < d->nsec; i++) secFree(&d->sec[i]);
    free(d->sec);
    memset(d, 0, sizeof(*d));
}

static char *docWrite(const Doc *d, size_t *outLen)
{
    size_t size = 1, pos = 0;
    int i, j;
    char *out;
    for (i = 0; i < d->npre; i++) size += strlen(d->pre[i]) + 1;
    for (i = 0; i < d->nsec; i++) {
        size += strlen(d->sec[i].name) + 3;
        for (j = 0; j < d->sec[i].n; j++) size += strlen(d->sec[i].lines[j]) + 1;
    }
    out = malloc(size);
    for (i = 0; i < d->npre; i++) pos += sprintf(out + pos, "%s\n", d->pre[i]);
    for (i = 0; i < d->nsec; i++) {
        pos += sprintf(out + pos, "[%s]\n", d->sec[i].name);
        for (j = 0; j < d->sec[i].n; j++) pos += sprintf(out + pos, "%s\n", d->sec[i].lines[j]);
    }
    *outLen = pos;
    return out;
}

static int docFind(const Doc *d, const char *name)
{
    int i;
    for (i = 0; i < d->nsec; i++)
        if (d->sec[i].name && strcmp(d->sec[i].name, name) == 0) return i;
    return -1;
}

/* Index of the line "key=..." in the section (key compared without case), or -1. */
static int secKey(const Section *s, const char *key)
{
    int i;
    size_t kl = strlen(key);
    for (i = 0; i < s->n; i++) {
        const char *l = s->lines[i], *eq = strchr(l, '=');
        size_t n;
        while (*l == ' ' || *l == '\t') l++;
        if (!eq) continue;
        n = eq - l;
        while (n > 0 && (l[n - 1] == ' ' || l[n - 1] == '\t')) n--;
        if (n == kl && strncasecmp(l, key, kl) == 0) return i;
    }
    return -1;
}

static const char *secGet(const Section *s, const char *key)
{
    int i = secKey(s, key);
    return i < 0 ? "" : strchr(s->lines[i], '=') + 1;
}

static void secSet(Section *s, const char *key, const char *val)
{
    int i = secKey(s, key);
    char *line = malloc(strlen(key) + strlen(val) + 2);
    sprintf(line, "%s=%s", key, val);
    if (i < 0) addLine(&s->lines, &s->n, &s->cap, line);
    else { free(s->lines[i]); s->lines[i] = line; }
}

/* Calls ini2phone.Logfunc(level, msg); returns nonzero when the call threw. */
static int logf_(JNIEnv *env, jobject thiz, int level, const char *msg)
{
    jclass cls = (*env)->GetObjectClass(env, thiz);
    jmethodID m = (*env)->GetMethodID(env, cls, "Logfunc", "(ILjava/lang/String;)I");
    jstring s = newStr(env, msg);
    (*env)->CallIntMethod(env, thiz, m, (jint)level, s);
    (*env)->DeleteLocalRef(env, s);
    (*env)->DeleteLocalRef(env, cls);
    return (*env)->ExceptionCheck(env);
}

JNIEXPORT jlong JNICALL Java_de_eldavik_vpn_service_ini2phone_InitJni(JNIEnv *env, jobject thiz)
{
    return (jlong)(intptr_t)calloc(1, sizeof(Conv));
}

JNIEXPORT void JNICALL Java_de_eldavik_vpn_service_ini2phone_ExitJni(JNIEnv *env, jobject thiz, jlong handle)
{
    Conv *c = (Conv *)(intptr_t)handle;
    if (!c) return;
    free(c->fileData);
    free(c->bookData);
    free(c->merged);
    free(c);
}

JNIEXPORT jint JNICALL Java_de_eldavik_vpn_service_ini2phone_CompareProfilesJni(JNIEnv *env, jobject thiz,
        jlong handle, jstring fileName, jbyteArray profileData, jobject list)
{
    Conv *c = (Conv *)(intptr_t)handle;
    const char *path;
    char *data;
    size_t len;
    int rc, i;
    Doc file, book;
    jclass rcls, lcls;
    jmethodID ctor, add;
    jfieldID fName, fExists, fUse, fId, fPwd, fIdIni, fPwIni;

    if (!c) return -1;
    path = (*env)->GetStringUTFChars(env, fileName, NULL);
    rc = readFile(path, &data, &len);
    (*env)->ReleaseStringUTFChars(env, fileName, path);
    if (rc != 0) return 1;

    free(c->fileData);
    free(c->bookData);
    free(c->merged);
    c->fileData = data;
    c->fileLen = len;
    c->bookLen = profileData ? (size_t)(*env)->GetArrayLength(env, profileData) : 0;
    c->bookData = malloc(c->bookLen + 1);
    if (c->bookLen) (*env)->GetByteArrayRegion(env, profileData, 0, (jsize)c->bookLen, (jbyte *)c->bookData);
    c->merged = NULL;
    c->integrated = 0;
    c->compared = 0;

    docParse(&file, c->fileData, c->fileLen);
    if (file.nsec == 0) { docFree(&file); return 2; }
    docParse(&book, c->bookData, c->bookLen);

    rcls = (*env)->FindClass(env, "de/eldavik/vpn/service/ini2phone$ProfileComparisonResult");
    ctor = (*env)->GetMethodID(env, rcls, "<init>", "()V");
    fName = (*env)->GetFieldID(env, rcls, "name", "Ljava/lang/String;");
    fExists = (*env)->GetFieldID(env, rcls, "alreadyExists", "Z");
    fUse = (*env)->GetFieldID(env, rcls, "useXauth", "Z");
    fId = (*env)->GetFieldID(env, rcls, "xauthId", "Ljava/lang/String;");
    fPwd = (*env)->GetFieldID(env, rcls, "xauthPwd", "Ljava/lang/String;");
    fIdIni = (*env)->GetFieldID(env, rcls, "xauthIdFromIni", "Z");
    fPwIni = (*env)->GetFieldID(env, rcls, "xauthPwFromIni", "Z");
    lcls = (*env)->GetObjectClass(env, list);
    add = (*env)->GetMethodID(env, lcls, "add", "(Ljava/lang/Object;)Z");

    for (i = 0; i < file.nsec; i++) {
        Section *s = &file.sec[i];
        const char *id = secGet(s, "userName"), *pw = secGet(s, "password");
        jobject r = (*env)->NewObject(env, rcls, ctor);
        jstring js;
        js = newStr(env, s->name);
        (*env)->SetObjectField(env, r, fName, js);
        (*env)->DeleteLocalRef(env, js);
        (*env)->SetBooleanField(env, r, fExists, docFind(&book, s->name) >= 0);
        (*env)->SetBooleanField(env, r, fUse, atoi(secGet(s, "useXAuth")) != 0);
        js = newStr(env, id);
        (*env)->SetObjectField(env, r, fId, js);
        (*env)->DeleteLocalRef(env, js);
        js = newStr(env, pw);
        (*env)->SetObjectField(env, r, fPwd, js);
        (*env)->DeleteLocalRef(env, js);
        (*env)->SetBooleanField(env, r, fIdIni, *id != 0);
        (*env)->SetBooleanField(env, r, fPwIni, *pw != 0);
        (*env)->CallBooleanMethod(env, list, add, r);
        (*env)->DeleteLocalRef(env, r);
        if ((*env)->ExceptionCheck(env)) break;
    }
    docFree(&file);
    docFree(&book);
    c->compared = 1;
    return 0;
}

static int rd16(const unsigned char *p) { return (int16_t)(p[0] | p[1] << 8); }

JNIEXPORT jint JNICALL Java_de_eldavik_vpn_service_ini2phone_IntegrateJni(JNIEnv *env, jobject thiz,
        jlong handle, jobject buffer)
{
    Conv *c = (Conv *)(intptr_t)handle;
    const unsigned char *p = buffer ? (*env)->GetDirectBufferAddress(env, buffer) : NULL;
    jlong cap = p ? (*env)->GetDirectBufferCapacity(env, buffer) : 0;
    jlong pos = 0;
    Doc file, book;
    int rc = 0, count = 0;
    char msg[1024];

    if (!c || !c->compared || !p) {
        logf_(env, thiz, 1001, "Import failed: no profile file has been read.\n");
        return 1001;
    }
    c->integrated = 0;
    docParse(&file, c->fileData, c->fileLen);
    docParse(&book, c->bookData, c->bookLen);

    while (rc == 0 && pos + 2 <= cap) {
        int tag = rd16(p + pos), len, useXauth = 0, idx, old;
        jlong end;
        char *name = NULL, *xid = NULL, *xpw = NULL;
        pos += 2;
        if (tag == -1) break;
        if (tag != 1 || pos + 2 > cap) { rc = 1001; break; }
        len = (unsigned short)rd16(p + pos);
        pos += 2;
        end = pos + len;
        if (end > cap) { rc = 1001; break; }
        while (pos + 2 <= end) {
            int t = rd16(p + pos), l;
            char **dst = NULL;
            pos += 2;
            if (t == -1 || pos + 2 > end) break;
            l = (unsigned short)rd16(p + pos);
            pos += 2;
            if (pos + l > end) break;
            if (t == 1) dst = &name;
            else if (t == 11) dst = &xid;
            else if (t == 12) dst = &xpw;
            else if (t == 10 && l == 4) useXauth = (p[pos] | p[pos + 1] | p[pos + 2] | p[pos + 3]) != 0;
            if (dst) {
                free(*dst);
                *dst = malloc(l + 1);
                memcpy(*dst, p + pos, l);
                (*dst)[l] = 0;
            }
            pos += l;
        }
        pos = end;
        if (!name) {
            rc = 1001;
        } else if ((idx = docFind(&file, name)) < 0) {
            snprintf(msg, sizeof(msg), "Profile \"%s\" is not in the profile file.\n", name);
            logf_(env, thiz, 1008, msg);
            rc = 1008;
        } else {
            Section s = file.sec[idx];
            memset(&file.sec[idx], 0, sizeof(Section));
            if (useXauth) {
                secSet(&s, "userName", xid ? xid : "");
                secSet(&s, "password", xpw ? xpw : "");
            }
            old = docFind(&book, name);
            if (old >= 0) {
                secFree(&book.sec[old]);
                book.sec[old] = s;
                snprintf(msg, sizeof(msg), "Profile \"%s\" replaces the existing profile of that name.\n", name);
                if (logf_(env, thiz, 100, msg)) rc = 1000;
            } else {
                if (book.nsec == book.capsec) {
                    book.capsec = book.capsec ? book.capsec * 2 : 8;
                    book.sec = realloc(book.sec, book.capsec * sizeof(Section));
                }
                book.sec[book.nsec++] = s;
                snprintf(msg, sizeof(msg), "Profile \"%s\" added.\n", name);
                if (logf_(env, thiz, 0, msg)) rc = 1000;
            }
            count++;
        }
        free(name);
        free(xid);
        free(xpw);
    }
    if (rc == 1001) logf_(env, thiz, 1001, "Import failed: the profile choices cannot be read.\n");
    if (rc == 0) {
        free(c->merged);
        c->merged = docWrite(&book, &c->mergedLen);
        c->integrated = 1;
        snprintf(msg, sizeof(msg), "%d profile(s) imported.\n", count);
        logf_(env, thiz, 1, msg);
    }
    docFree(&file);
    docFree(&book);
    return rc;
}

JNIEXPORT jbyteArray JNICALL Java_de_eldavik_vpn_service_ini2phone_GetConfigurationJni(JNIEnv *env, jobject thiz,
        jlong handle, jintArray status)
{
    Conv *c = (Conv *)(intptr_t)handle;
    const char *data = "";
    size_t len = 0;
    jbyteArray res;
    jint st = !c ? -1 : c->compared ? 0 : 1001;
    (*env)->SetIntArrayRegion(env, status, 0, 1, &st);
    if (c && c->integrated) { data = c->merged; len = c->mergedLen; }
    else if (c && c->compared) { data = c->bookData; len = c->bookLen; }
    res = (*env)->NewByteArray(env, (jsize)len);
    (*env)->SetByteArrayRegion(env, res, 0, (jsize)len, (const jbyte *)data);
    return res;
}

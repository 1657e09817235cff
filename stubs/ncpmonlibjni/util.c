/*
 * Stand-in for libncpmonlibjni (the VPN engine's monitor library): INI text, files and JNI helpers.
 * See monlib.h.
 */
#include "monlib.h"

#include <errno.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <unistd.h>

char *xstrdup(const char *s)
{
    char *d = strdup(s ? s : "");
    if (!d) abort();
    return d;
}

char *strfmt(const char *fmt, ...)
{
    va_list ap;
    va_start(ap, fmt);
    char *out = NULL;
    if (vasprintf(&out, fmt, ap) < 0) abort();
    va_end(ap);
    return out;
}

int file_exists(const char *path)
{
    struct stat st;
    return path && *path && stat(path, &st) == 0;
}

void mkdirs(const char *dir)
{
    char *p = xstrdup(dir);
    for (char *s = p + 1; *s; s++)
        if (*s == '/') { *s = 0; mkdir(p, 0700); *s = '/'; }
    mkdir(p, 0700);
    free(p);
}

/* writes through a temporary file so a reader never sees half a file */
int write_file(const char *path, const void *data, size_t len)
{
    char *dir = xstrdup(path), *slash = strrchr(dir, '/');
    if (slash && slash != dir) { *slash = 0; mkdirs(dir); }
    free(dir);
    char *tmp = strfmt("%s.tmp%d", path, (int)getpid());
    FILE *f = fopen(tmp, "wb");
    int ok = f && fwrite(data, 1, len, f) == len;
    if (f && fclose(f) != 0) ok = 0;
    if (ok) ok = rename(tmp, path) == 0;
    if (!ok) unlink(tmp);
    free(tmp);
    return ok;
}

/* ---------------------------------------------------------------- INI */

void ini_free(ini_t *ini)
{
    for (int i = 0; i < ini->n; i++) {
        sect_t *s = &ini->s[i];
        for (int k = 0; k < s->n; k++) { free(s->kv[k].key); free(s->kv[k].val); }
        free(s->kv);
        free(s->name);
    }
    free(ini->s);
    memset(ini, 0, sizeof(*ini));
}

int ini_index(const ini_t *ini, const char *name)
{
    for (int i = 0; i < ini->n; i++)
        if (strcmp(ini->s[i].name, name) == 0) return i;
    return -1;
}

sect_t *ini_find(const ini_t *ini, const char *name)
{
    int i = ini_index(ini, name);
    return i < 0 ? NULL : &ini->s[i];
}

sect_t *ini_add(ini_t *ini, const char *name)
{
    sect_t *s = ini_find(ini, name);
    if (s) return s;
    if (ini->n == ini->cap) {
        ini->cap = ini->cap ? ini->cap * 2 : 8;
        ini->s = realloc(ini->s, ini->cap * sizeof(sect_t));
    }
    s = &ini->s[ini->n++];
    memset(s, 0, sizeof(*s));
    s->name = xstrdup(name);
    return s;
}

void ini_remove(ini_t *ini, int idx)
{
    sect_t *s = &ini->s[idx];
    for (int k = 0; k < s->n; k++) { free(s->kv[k].key); free(s->kv[k].val); }
    free(s->kv);
    free(s->name);
    memmove(s, s + 1, (ini->n - idx - 1) * sizeof(sect_t));
    ini->n--;
}

const char *sect_get(const sect_t *s, const char *key)
{
    if (!s) return NULL;
    for (int k = 0; k < s->n; k++)
        if (strcmp(s->kv[k].key, key) == 0) return s->kv[k].val;
    return NULL;
}

void sect_set(sect_t *s, const char *key, const char *val)
{
    char *clean = xstrdup(val);
    for (char *c = clean; *c; c++)
        if (*c == '\n' || *c == '\r') *c = ' ';
    for (int k = 0; k < s->n; k++)
        if (strcmp(s->kv[k].key, key) == 0) { free(s->kv[k].val); s->kv[k].val = clean; return; }
    if (s->n == s->cap) {
        s->cap = s->cap ? s->cap * 2 : 16;
        s->kv = realloc(s->kv, s->cap * sizeof(kv_t));
    }
    s->kv[s->n].key = xstrdup(key);
    s->kv[s->n++].val = clean;
}

long long sect_num(const sect_t *s, const char *key, long long def)
{
    const char *v = sect_get(s, key);
    if (!v || !*v) return def;
    if (strcmp(v, "true") == 0) return 1;
    if (strcmp(v, "false") == 0) return 0;
    if (v[0] == '0' && (v[1] == 'x' || v[1] == 'X')) return strtoll(v + 2, NULL, 16);
    return strtoll(v, NULL, 10);
}

void sect_set_num(sect_t *s, const char *key, long long val)
{
    char buf[32];
    snprintf(buf, sizeof(buf), "%lld", val);
    sect_set(s, key, buf);
}

void sect_copy(sect_t *dst, const sect_t *src)
{
    for (int k = 0; k < src->n; k++) sect_set(dst, src->kv[k].key, src->kv[k].val);
}

/* "[name]" opens a section, "key=value" adds to it; a repeated section name adds to the first */
void ini_parse(ini_t *ini, const char *text, size_t len)
{
    sect_t *cur = NULL;
    size_t i = 0;
    if (len >= 3 && memcmp(text, "\xEF\xBB\xBF", 3) == 0) i = 3;
    while (i < len) {
        size_t e = i;
        while (e < len && text[e] != '\n') e++;
        size_t l = e;
        while (l > i && (text[l - 1] == '\r')) l--;
        char *line = strndup(text + i, l - i);
        char *p = line;
        while (*p == ' ' || *p == '\t') p++;
        if (*p == '[') {
            char *close = strrchr(p, ']');
            if (close) { *close = 0; cur = ini_add(ini, p + 1); }
        } else if (cur && *p && *p != ';' && *p != '#') {
            char *eq = strchr(p, '=');
            if (eq) {
                char *k = p, *ke = eq;
                while (ke > k && (ke[-1] == ' ' || ke[-1] == '\t')) ke--;
                *ke = 0;
                if (*k) sect_set(cur, k, eq + 1);
            }
        }
        free(line);
        i = e + 1;
    }
}

char *ini_text(const ini_t *ini, size_t *len)
{
    size_t cap = 1024, n = 0;
    char *buf = malloc(cap);
#define PUT(str) do { size_t l_ = strlen(str); \
        while (n + l_ + 1 > cap) buf = realloc(buf, cap *= 2); \
        memcpy(buf + n, str, l_); n += l_; } while (0)
    for (int i = 0; i < ini->n; i++) {
        const sect_t *s = &ini->s[i];
        PUT("["); PUT(s->name); PUT("]\n");
        for (int k = 0; k < s->n; k++) { PUT(s->kv[k].key); PUT("="); PUT(s->kv[k].val); PUT("\n"); }
    }
#undef PUT
    buf[n] = 0;
    if (len) *len = n;
    return buf;
}

int ini_load(ini_t *ini, const char *path)
{
    size_t len;
    char *text;
    if (readFile(path, &text, &len)) return 0;
    ini_parse(ini, text, len);
    free(text);
    return 1;
}

int ini_save(const ini_t *ini, const char *path)
{
    size_t len;
    char *text = ini_text(ini, &len);
    int ok = write_file(path, text, len);
    free(text);
    return ok;
}

/* ---------------------------------------------------------------- JNI */

int exc(JNIEnv *env)
{
    return (*env)->ExceptionCheck(env) ? 1 : 0;
}

/* a static String field of de.eldavik.vpn.service.VpnUtils, e.g. configFile or logDir */
char *vpn_path(JNIEnv *env, const char *field)
{
    if (exc(env)) return xstrdup("");
    jclass cls = (*env)->FindClass(env, "de/eldavik/vpn/service/VpnUtils");
    if (!cls) return xstrdup("");
    jfieldID fid = (*env)->GetStaticFieldID(env, cls, field, "Ljava/lang/String;");
    jstring s = fid ? (jstring)(*env)->GetStaticObjectField(env, cls, fid) : NULL;
    char *out = jdup(env, s);
    if (s) (*env)->DeleteLocalRef(env, s);
    (*env)->DeleteLocalRef(env, cls);
    return out;
}

static jfieldID fid_of(JNIEnv *env, jobject obj, const char *name, const char *sig)
{
    jclass cls = (*env)->GetObjectClass(env, obj);
    jfieldID fid = (*env)->GetFieldID(env, cls, name, sig);
    (*env)->DeleteLocalRef(env, cls);
    return fid;
}

jobject obj_field(JNIEnv *env, jobject obj, const char *name, const char *sig)
{
    if (!obj || exc(env)) return NULL;
    jfieldID fid = fid_of(env, obj, name, sig);
    return fid ? (*env)->GetObjectField(env, obj, fid) : NULL;
}

void fset_int(JNIEnv *env, jobject obj, const char *name, int v)
{
    if (!obj || exc(env)) return;
    jfieldID fid = fid_of(env, obj, name, "I");
    if (fid) (*env)->SetIntField(env, obj, fid, v);
}

void fset_bool(JNIEnv *env, jobject obj, const char *name, int v)
{
    if (!obj || exc(env)) return;
    jfieldID fid = fid_of(env, obj, name, "Z");
    if (fid) (*env)->SetBooleanField(env, obj, fid, v ? JNI_TRUE : JNI_FALSE);
}

void fset_long(JNIEnv *env, jobject obj, const char *name, long long v)
{
    if (!obj || exc(env)) return;
    jfieldID fid = fid_of(env, obj, name, "J");
    if (fid) (*env)->SetLongField(env, obj, fid, (jlong)v);
}

void fset_str(JNIEnv *env, jobject obj, const char *name, const char *v)
{
    if (!obj || exc(env)) return;
    jfieldID fid = fid_of(env, obj, name, "Ljava/lang/String;");
    if (!fid) return;
    jstring s = newStr(env, v);
    (*env)->SetObjectField(env, obj, fid, s);
    (*env)->DeleteLocalRef(env, s);
}

int fget_int(JNIEnv *env, jobject obj, const char *name)
{
    if (!obj || exc(env)) return 0;
    jfieldID fid = fid_of(env, obj, name, "I");
    return fid ? (*env)->GetIntField(env, obj, fid) : 0;
}

int fget_bool(JNIEnv *env, jobject obj, const char *name)
{
    if (!obj || exc(env)) return 0;
    jfieldID fid = fid_of(env, obj, name, "Z");
    return fid ? (*env)->GetBooleanField(env, obj, fid) == JNI_TRUE : 0;
}

char *fget_str(JNIEnv *env, jobject obj, const char *name)
{
    if (!obj || exc(env)) return xstrdup("");
    jfieldID fid = fid_of(env, obj, name, "Ljava/lang/String;");
    jstring s = fid ? (jstring)(*env)->GetObjectField(env, obj, fid) : NULL;
    char *out = jdup(env, s);
    if (s) (*env)->DeleteLocalRef(env, s);
    return out;
}

jobject new_obj(JNIEnv *env, const char *clsName)
{
    if (exc(env)) return NULL;
    jclass cls = (*env)->FindClass(env, clsName);
    if (!cls) return NULL;
    jmethodID ctor = (*env)->GetMethodID(env, cls, "<init>", "()V");
    jobject o = ctor ? (*env)->NewObject(env, cls, ctor) : NULL;
    (*env)->DeleteLocalRef(env, cls);
    return o;
}

int list_add(JNIEnv *env, jobject list, jobject item)
{
    if (!list || exc(env)) return 0;
    jclass cls = (*env)->GetObjectClass(env, list);
    jmethodID add = (*env)->GetMethodID(env, cls, "add", "(Ljava/lang/Object;)Z");
    (*env)->DeleteLocalRef(env, cls);
    if (!add) return 0;
    (*env)->CallBooleanMethod(env, list, add, item);
    return !exc(env);
}

/* calls a Java method of obj (an upcall); 0 when it could not be called or threw */
int up_void(JNIEnv *env, jobject obj, const char *name, const char *sig, ...)
{
    if (!obj || exc(env)) return 0;
    jclass cls = (*env)->GetObjectClass(env, obj);
    jmethodID mid = (*env)->GetMethodID(env, cls, name, sig);
    (*env)->DeleteLocalRef(env, cls);
    if (!mid) return 0;
    va_list ap;
    va_start(ap, sig);
    (*env)->CallVoidMethodV(env, obj, mid, ap);
    va_end(ap);
    return !exc(env);
}

jboolean up_bool(JNIEnv *env, jobject obj, const char *name, const char *sig, ...)
{
    if (!obj || exc(env)) return JNI_FALSE;
    jclass cls = (*env)->GetObjectClass(env, obj);
    jmethodID mid = (*env)->GetMethodID(env, cls, name, sig);
    (*env)->DeleteLocalRef(env, cls);
    if (!mid) return JNI_FALSE;
    va_list ap;
    va_start(ap, sig);
    jboolean r = (*env)->CallBooleanMethodV(env, obj, mid, ap);
    va_end(ap);
    return exc(env) ? JNI_FALSE : r;
}

jint up_int(JNIEnv *env, jobject obj, const char *name, const char *sig, ...)
{
    if (!obj || exc(env)) return 0;
    jclass cls = (*env)->GetObjectClass(env, obj);
    jmethodID mid = (*env)->GetMethodID(env, cls, name, sig);
    (*env)->DeleteLocalRef(env, cls);
    if (!mid) return 0;
    va_list ap;
    va_start(ap, sig);
    jint r = (*env)->CallIntMethodV(env, obj, mid, ap);
    va_end(ap);
    return exc(env) ? 0 : r;
}

/*
 * Every public instance field of a settings object (ncpmonlibProfileSettings) by reflection, so
 * all of them round-trip; profileName is the section name and is skipped here.
 */
typedef void (*field_fn)(JNIEnv *env, jobject obj, jfieldID fid, const char *name, char type, void *ctx);

static int each_field(JNIEnv *env, jobject obj, field_fn fn, void *ctx)
{
    if (!obj || exc(env)) return 0;
    jclass cls = (*env)->GetObjectClass(env, obj);
    jclass ccls = (*env)->FindClass(env, "java/lang/Class");
    jclass fcls = (*env)->FindClass(env, "java/lang/reflect/Field");
    jmethodID getFields = (*env)->GetMethodID(env, ccls, "getFields", "()[Ljava/lang/reflect/Field;");
    jmethodID cname = (*env)->GetMethodID(env, ccls, "getName", "()Ljava/lang/String;");
    jmethodID fname = (*env)->GetMethodID(env, fcls, "getName", "()Ljava/lang/String;");
    jmethodID ftype = (*env)->GetMethodID(env, fcls, "getType", "()Ljava/lang/Class;");
    jmethodID fmods = (*env)->GetMethodID(env, fcls, "getModifiers", "()I");
    jobjectArray fields = (jobjectArray)(*env)->CallObjectMethod(env, cls, getFields);
    if (exc(env) || !fields) return 0;
    jsize n = (*env)->GetArrayLength(env, fields);
    for (jsize i = 0; i < n && !exc(env); i++) {
        jobject f = (*env)->GetObjectArrayElement(env, fields, i);
        jint mods = (*env)->CallIntMethod(env, f, fmods);
        if (exc(env)) break;
        if (mods & 0x0008) { (*env)->DeleteLocalRef(env, f); continue; }
        jobject t = (*env)->CallObjectMethod(env, f, ftype);
        if (exc(env)) break;
        jstring tn = (jstring)(*env)->CallObjectMethod(env, t, cname);
        if (exc(env)) break;
        jstring nm = (jstring)(*env)->CallObjectMethod(env, f, fname);
        if (exc(env)) break;
        char *type = jdup(env, tn), *name = jdup(env, nm);
        char code = strcmp(type, "int") == 0 ? 'I' : strcmp(type, "boolean") == 0 ? 'Z'
                  : strcmp(type, "long") == 0 ? 'J' : strcmp(type, "java.lang.String") == 0 ? 'S' : 0;
        if (code && strcmp(name, "profileName") != 0)
            fn(env, obj, (*env)->FromReflectedField(env, f), name, code, ctx);
        free(type);
        free(name);
        (*env)->DeleteLocalRef(env, nm);
        (*env)->DeleteLocalRef(env, tn);
        (*env)->DeleteLocalRef(env, t);
        (*env)->DeleteLocalRef(env, f);
    }
    (*env)->DeleteLocalRef(env, fields);
    (*env)->DeleteLocalRef(env, fcls);
    (*env)->DeleteLocalRef(env, ccls);
    (*env)->DeleteLocalRef(env, cls);
    return !exc(env);
}

static void field_out(JNIEnv *env, jobject obj, jfieldID fid, const char *name, char type, void *ctx)
{
    sect_t *s = ctx;
    if (type == 'I') sect_set_num(s, name, (*env)->GetIntField(env, obj, fid));
    else if (type == 'J') sect_set_num(s, name, (*env)->GetLongField(env, obj, fid));
    else if (type == 'Z') sect_set_num(s, name, (*env)->GetBooleanField(env, obj, fid) ? 1 : 0);
    else {
        jstring v = (jstring)(*env)->GetObjectField(env, obj, fid);
        char *c = jdup(env, v);
        sect_set(s, name, c);
        free(c);
        if (v) (*env)->DeleteLocalRef(env, v);
    }
}

static void field_in(JNIEnv *env, jobject obj, jfieldID fid, const char *name, char type, void *ctx)
{
    const char *v = sect_get(ctx, name);
    if (!v) return;     /* missing keys keep the Java field initializer's value */
    if (type == 'I') (*env)->SetIntField(env, obj, fid, (jint)sect_num(ctx, name, 0));
    else if (type == 'J') (*env)->SetLongField(env, obj, fid, (jlong)sect_num(ctx, name, 0));
    else if (type == 'Z') (*env)->SetBooleanField(env, obj, fid, sect_num(ctx, name, 0) ? JNI_TRUE : JNI_FALSE);
    else {
        jstring s = newStr(env, v);
        (*env)->SetObjectField(env, obj, fid, s);
        (*env)->DeleteLocalRef(env, s);
    }
}

int java_to_sect(JNIEnv *env, jobject settings, sect_t *s)
{
    return each_field(env, settings, field_out, s);
}

int sect_to_java(JNIEnv *env, const sect_t *s, jobject settings)
{
    fset_str(env, settings, "profileName", s->name);
    return each_field(env, settings, field_in, (void *)s);
}

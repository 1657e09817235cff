/*
 * Stand-in for libncpmonlibjni, the native monitor library of the VPN engine (service/ncpmonlib),
 * which can't be had here. It keeps the phonebook of VPN profiles as INI text in
 * VpnUtils.configFile, runs a small connect state machine driven by CallTimer and reaches the
 * VPN driver (service/rwsga, stand-in stubs/rwsdroid.c) through the Java upcalls of ncpmonlib.
 * No gateway is contacted: the stand-in plays the gateway's part. It never grants a licence.
 */
#ifndef MONLIB_H
#define MONLIB_H

#define _GNU_SOURCE

#include <jni.h>
#include <stddef.h>

#include "../stubutil.h"   /* readFile, jdup, newStr */

#pragma GCC visibility push(hidden)

/* INI text: sections of key=value lines, kept in file order */
typedef struct { char *key, *val; } kv_t;
typedef struct { char *name; kv_t *kv; int n, cap; } sect_t;
typedef struct { sect_t *s; int n, cap; } ini_t;

void ini_free(ini_t *ini);
void ini_parse(ini_t *ini, const char *text, size_t len);
char *ini_text(const ini_t *ini, size_t *len);
int ini_load(ini_t *ini, const char *path);
int ini_save(const ini_t *ini, const char *path);
int ini_index(const ini_t *ini, const char *name);
sect_t *ini_find(const ini_t *ini, const char *name);
sect_t *ini_add(ini_t *ini, const char *name);
void ini_remove(ini_t *ini, int idx);
void sect_copy(sect_t *dst, const sect_t *src);
const char *sect_get(const sect_t *s, const char *key);
void sect_set(sect_t *s, const char *key, const char *val);
long long sect_num(const sect_t *s, const char *key, long long def);
void sect_set_num(sect_t *s, const char *key, long long val);

/* plain C helpers */
char *xstrdup(const char *s);
char *strfmt(const char *fmt, ...);
int write_file(const char *path, const void *data, size_t len);
void mkdirs(const char *dir);
int file_exists(const char *path);

/* JNI helpers; strings handed out are malloc'd UTF-8 and never NULL */
int exc(JNIEnv *env);
char *vpn_path(JNIEnv *env, const char *field);
jobject obj_field(JNIEnv *env, jobject obj, const char *name, const char *sig);
void fset_int(JNIEnv *env, jobject obj, const char *name, int v);
void fset_bool(JNIEnv *env, jobject obj, const char *name, int v);
void fset_long(JNIEnv *env, jobject obj, const char *name, long long v);
void fset_str(JNIEnv *env, jobject obj, const char *name, const char *v);
int fget_int(JNIEnv *env, jobject obj, const char *name);
int fget_bool(JNIEnv *env, jobject obj, const char *name);
char *fget_str(JNIEnv *env, jobject obj, const char *name);
jobject new_obj(JNIEnv *env, const char *cls);
int list_add(JNIEnv *env, jobject list, jobject item);
int up_void(JNIEnv *env, jobject obj, const char *name, const char *sig, ...);
jboolean up_bool(JNIEnv *env, jobject obj, const char *name, const char *sig, ...);
jint up_int(JNIEnv *env, jobject obj, const char *name, const char *sig, ...);
int java_to_sect(JNIEnv *env, jobject settings, sect_t *s);
int sect_to_java(JNIEnv *env, const sect_t *s, jobject settings);

/* engine object behind the handle */
enum { PH_IDLE, PH_START, PH_PIN, PH_XAUTH, PH_IKE, PH_CONNECTED };

typedef struct {
    ini_t pb;               /* the phonebook, as in VpnUtils.configFile */
    char *active;           /* selected profile ("" none) */
    int phase;
    char *con;              /* profile being connected */
    char *pin;              /* PIN entered this session, NULL none */
    char *xuser, *xpass;    /* XAuth answer of the running connect */
    int pinNeeded, driverUp, adapterUp;
    int compression, pathFinder, timeout, medium, encMode, otp;
    int conTime, conCount, errorCode;
    long long tx, rx;
    char *ip, *dns, *gw;
    char lastErr[256];
    int sentConnState, sentFlags[8];
} monlib_t;

extern monlib_t *g_live;

void eng_log(JNIEnv *env, jobject thiz, const char *fmt, ...);
int pb_save(JNIEnv *env, monlib_t *m);
void pb_reload(JNIEnv *env, monlib_t *m);
void state_save(JNIEnv *env, monlib_t *m);
int trial_left(JNIEnv *env);
jobject profile_obj(JNIEnv *env, monlib_t *m, const char *name);
sect_t *cert_config(JNIEnv *env, ini_t *pki, int id);

#pragma GCC visibility pop

#endif

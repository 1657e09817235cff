/*
 * Stand-in for libncpmonlibjni (the VPN engine's monitor library): certificate configurations,
 * licence information (an unlicensed trial, never a licence), parameter locks, path finder
 * proxies and the files written for the device management (MDM).
 *
 * Files (paths from de.eldavik.vpn.service.VpnUtils):
 *  pkiConfFile    certificate configurations: [<configName>] configId, pkiType, userP12FileName
 *  clientConfFile parameter locks: [ParamLocks] page1, page2, page3, unlockUser, unlockPassword
 *  filesDir/ncpmonlib.state  the stand-in's own state: [State] activeProfile, trialStart,
 *                 activeProxy; [Proxy <index>] flags, name, ip, port, user, password
 *  filesDir/rwsconf.mif      its presence is what CheckRwsconfMifPresent reports
 */
#include "monlib.h"

#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define F(name) Java_de_eldavik_vpn_service_ncpmonlib_##name
#define HANDLE(h) ((monlib_t *)(intptr_t)(h))

static int g_init;

JNIEXPORT jboolean JNICALL F(Init)(JNIEnv *env, jobject thiz)
{
    g_init = 1;
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL F(Exit)(JNIEnv *env, jobject thiz)
{
    int was = g_init;
    g_init = 0;
    return was ? JNI_TRUE : JNI_FALSE;
}

/* number of profiles of the running monitor, -1 without one */
JNIEXPORT jint JNICALL F(Test)(JNIEnv *env, jobject thiz)
{
    return g_live ? g_live->pb.n : -1;
}

/* ---------------------------------------------------------------- certificate configurations */

sect_t *cert_config(JNIEnv *env, ini_t *pki, int id)
{
    for (int i = 0; i < pki->n; i++)
        if (sect_num(&pki->s[i], "configId", 0) == id) return &pki->s[i];
    return NULL;
}

static char *pki_load(JNIEnv *env, ini_t *pki)
{
    char *path = vpn_path(env, "pkiConfFile");
    ini_load(pki, path);
    return path;
}

JNIEXPORT jboolean JNICALL F(GetCertConfigList)(JNIEnv *env, jobject thiz, jlong h, jobject list)
{
    if (!HANDLE(h) || !list) return JNI_FALSE;
    ini_t pki = {0};
    free(pki_load(env, &pki));
    int ok = 1;
    for (int i = 0; i < pki.n && ok; i++) {
        jobject info = new_obj(env, "de/eldavik/vpn/service/ncpmonlibCertConfInfo");
        const char *file = sect_get(&pki.s[i], "userP12FileName");
        jstring name = newStr(env, pki.s[i].name), jfile = newStr(env, file ? file : "");
        up_void(env, info, "setValues", "(Ljava/lang/String;IILjava/lang/String;)V", name,
                (jint)sect_num(&pki.s[i], "configId", 0), (jint)sect_num(&pki.s[i], "pkiType", 2), jfile);
        ok = list_add(env, list, info);
        (*env)->DeleteLocalRef(env, jfile);
        (*env)->DeleteLocalRef(env, name);
        if (info) (*env)->DeleteLocalRef(env, info);
    }
    ini_free(&pki);
    return ok ? JNI_TRUE : JNI_FALSE;
}

/* a PKCS#12 file configuration; returns its new id, 0 when it can't be made */
JNIEXPORT jint JNICALL F(CreateNewCertConfigJni)(JNIEnv *env, jobject thiz, jlong h, jstring jname, jstring jfile)
{
    if (!HANDLE(h)) return 0;
    char *name = jdup(env, jname), *file = jdup(env, jfile);
    int id = 0;
    if (*file) {
        ini_t pki = {0};
        char *path = pki_load(env, &pki);
        char *unique = xstrdup(*name ? name : "Certificate");
        for (int n = 2; ini_find(&pki, unique); n++) {
            free(unique);
            unique = strfmt("%s (%d)", *name ? name : "Certificate", n);
        }
        for (int i = 0; i < pki.n; i++)
            if (sect_num(&pki.s[i], "configId", 0) > id) id = (int)sect_num(&pki.s[i], "configId", 0);
        sect_t *s = ini_add(&pki, unique);
        sect_set_num(s, "configId", ++id);
        sect_set_num(s, "pkiType", 2);
        sect_set(s, "userP12FileName", file);
        if (!ini_save(&pki, path)) id = 0;
        else eng_log(env, thiz, "Certificate configuration \"%s\" (%d) created for %s", unique, id, file);
        free(unique);
        free(path);
        ini_free(&pki);
    }
    free(name);
    free(file);
    return id;
}

static jboolean cert_delete(JNIEnv *env, jobject thiz, int id, const char *name)
{
    ini_t pki = {0};
    char *path = pki_load(env, &pki);
    int idx = name ? ini_index(&pki, name) : -1;
    for (int i = 0; !name && i < pki.n; i++)
        if (sect_num(&pki.s[i], "configId", 0) == id) idx = i;
    int ok = idx >= 0;
    if (ok) {
        eng_log(env, thiz, "Certificate configuration \"%s\" deleted", pki.s[idx].name);
        ini_remove(&pki, idx);
        ok = ini_save(&pki, path);
    }
    ini_free(&pki);
    free(path);
    return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL F(DeleteCertConfigJni)(JNIEnv *env, jobject thiz, jlong h, jint id)
{
    return HANDLE(h) ? cert_delete(env, thiz, id, NULL) : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL F(DeleteCertConfigWithNameJni)(JNIEnv *env, jobject thiz, jlong h, jstring jname)
{
    if (!HANDLE(h)) return JNI_FALSE;
    char *name = jdup(env, jname);
    jboolean r = cert_delete(env, thiz, 0, name);
    free(name);
    return r;
}

JNIEXPORT jboolean JNICALL F(UpdateCertConfigJni)(JNIEnv *env, jobject thiz, jlong h, jint id, jstring jname, jstring jfile)
{
    if (!HANDLE(h)) return JNI_FALSE;
    char *name = jdup(env, jname), *file = jdup(env, jfile);
    ini_t pki = {0};
    char *path = pki_load(env, &pki);
    sect_t *s = cert_config(env, &pki, id);
    sect_t *other = *name ? ini_find(&pki, name) : NULL;
    int ok = s && (!other || other == s);
    if (ok) {
        if (*name) { free(s->name); s->name = xstrdup(name); }
        if (*file) sect_set(s, "userP12FileName", file);
        ok = ini_save(&pki, path);
    }
    ini_free(&pki);
    free(path);
    free(name);
    free(file);
    return ok ? JNI_TRUE : JNI_FALSE;
}

/* an empty configuration name takes the profile's configuration away */
JNIEXPORT jboolean JNICALL F(SetCertConfigForProfileJni)(JNIEnv *env, jobject thiz, jlong h, jstring jprofile, jstring jconf)
{
    monlib_t *m = HANDLE(h);
    if (!m) return JNI_FALSE;
    char *profile = jdup(env, jprofile), *conf = jdup(env, jconf);
    ini_t pki = {0};
    free(pki_load(env, &pki));
    sect_t *c = *conf ? ini_find(&pki, conf) : NULL;
    sect_t *s = ini_find(&m->pb, profile);
    int ok = s && (c || !*conf);
    if (ok) {
        sect_set_num(s, "certConfigId", c ? sect_num(c, "configId", 0) : 0);
        ok = pb_save(env, m);
    }
    ini_free(&pki);
    free(profile);
    free(conf);
    return ok ? JNI_TRUE : JNI_FALSE;
}

/* looks at the files of the certificate configurations */
JNIEXPORT void JNICALL F(CheckRenewCert)(JNIEnv *env, jobject thiz, jlong h)
{
    if (!HANDLE(h)) return;
    ini_t pki = {0};
    free(pki_load(env, &pki));
    for (int i = 0; i < pki.n; i++) {
        const char *file = sect_get(&pki.s[i], "userP12FileName");
        if (file && *file)
            eng_log(env, thiz, "Certificate configuration \"%s\": %s %s", pki.s[i].name, file,
                    file_exists(file) ? "present" : "missing");
    }
    ini_free(&pki);
}

/* ---------------------------------------------------------------- licence: an unlicensed trial */

JNIEXPORT jboolean JNICALL F(GetLicenseInfo)(JNIEnv *env, jobject thiz, jlong h, jobject info)
{
    if (!HANDLE(h) || !info) return JNI_FALSE;
    int left = trial_left(env);
    fset_int(env, info, "state", 0);            /* LLS_STATE_OFF: no licence server */
    fset_int(env, info, "valid", left > 0 ? 1 : 0);
    fset_int(env, info, "verSw", 100);
    fset_int(env, info, "servicePackNr", 0);
    fset_int(env, info, "swProdType", 0);
    fset_int(env, info, "oemVersion", 0);
    fset_int(env, info, "verLic", 0);
    fset_bool(env, info, "withPki", 1);
    fset_bool(env, info, "isTestVer", 1);
    fset_bool(env, info, "govNet", 0);
    fset_bool(env, info, "business", 0);
    fset_bool(env, info, "ipSecOnly", 1);
    fset_bool(env, info, "isActivated", 0);
    fset_int(env, info, "secToRun", left);
    fset_str(env, info, "serNr", "");
    fset_str(env, info, "key", "");
    fset_str(env, info, "versionExt", "(engine stand-in)");
    fset_str(env, info, "productName", "eldavik VPN");
    fset_str(env, info, "scmId", "stand-in");
    fset_int(env, info, "g_intInternalVerNr", 0);
    fset_bool(env, info, "withVPN", 1);
    fset_bool(env, info, "withFirewall", 0);
    fset_bool(env, info, "isTrial", 1);
    fset_bool(env, info, "isAcademicEdition", 0);
    fset_bool(env, info, "isAndroidPremium", 0);
    fset_str(env, info, "newKey", "");
    fset_str(env, info, "newSerial", "");
    fset_str(env, info, "displayVersion", "1.0");
    return exc(env) ? JNI_FALSE : JNI_TRUE;
}

JNIEXPORT jboolean JNICALL F(UpdateLicInfoJni)(JNIEnv *env, jobject thiz, jlong h)
{
    if (!HANDLE(h)) return JNI_FALSE;
    eng_log(env, thiz, "Licence: no licence, trial with %d second(s) left", trial_left(env));
    return JNI_TRUE;
}

/* no key is ever valid here: -1 */
JNIEXPORT jint JNICALL F(CheckKey)(JNIEnv *env, jobject thiz, jlong h, jstring key, jstring pw)
{
    if (HANDLE(h)) eng_log(env, thiz, "Licence: key check refused");
    return -1;
}

JNIEXPORT jboolean JNICALL F(EnterNewLicense)(JNIEnv *env, jobject thiz, jlong h, jstring key, jstring pw)
{
    if (HANDLE(h)) eng_log(env, thiz, "Licence: new licence refused");
    return JNI_FALSE;
}

/* there is no licence from a management server to reset */
JNIEXPORT jboolean JNICALL F(ResetLicenseFromSem)(JNIEnv *env, jobject thiz, jlong h)
{
    return JNI_FALSE;
}

/* there is no licence to hand to the driver */
JNIEXPORT jboolean JNICALL F(SendLicToDriver)(JNIEnv *env, jobject thiz, jlong h, jint nonblocking)
{
    return JNI_FALSE;
}

/* ---------------------------------------------------------------- parameter locks */

static void locks_load(JNIEnv *env, ini_t *conf)
{
    char *path = vpn_path(env, "clientConfFile");
    ini_load(conf, path);
    free(path);
}

JNIEXPORT jboolean JNICALL F(GetParamLocks)(JNIEnv *env, jobject thiz, jlong h, jobject locks)
{
    if (!HANDLE(h) || !locks) return JNI_FALSE;
    ini_t conf = {0};
    locks_load(env, &conf);
    sect_t *s = ini_find(&conf, "ParamLocks");
    up_bool(env, locks, "SetLocksPage1", "(I)Z", (jint)sect_num(s, "page1", 0));
    up_bool(env, locks, "SetLocksPage2", "(I)Z", (jint)sect_num(s, "page2", 0));
    up_bool(env, locks, "SetLocksPage3", "(I)Z", (jint)sect_num(s, "page3", 0));
    ini_free(&conf);
    return exc(env) ? JNI_FALSE : JNI_TRUE;
}

/* succeeds with the stored unlock user and password, or when none are stored */
JNIEXPORT jboolean JNICALL F(CheckUnlockParams)(JNIEnv *env, jobject thiz, jlong h, jstring juser, jstring jpass)
{
    if (!HANDLE(h)) return JNI_FALSE;
    ini_t conf = {0};
    locks_load(env, &conf);
    sect_t *s = ini_find(&conf, "ParamLocks");
    const char *su = sect_get(s, "unlockUser"), *sp = sect_get(s, "unlockPassword");
    char *user = jdup(env, juser), *pass = jdup(env, jpass);
    int none = (!su || !*su) && (!sp || !*sp);
    int ok = none || (strcmp(su ? su : "", user) == 0 && strcmp(sp ? sp : "", pass) == 0);
    eng_log(env, thiz, "Parameter unlock %s", ok ? "granted" : "refused: wrong user or password");
    free(user);
    free(pass);
    ini_free(&conf);
    return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL F(CheckRwsconfMifPresent)(JNIEnv *env, jobject thiz, jlong h)
{
    if (!HANDLE(h)) return JNI_FALSE;
    char *dir = vpn_path(env, "filesDir");
    char *path = strfmt("%s/rwsconf.mif", dir);
    int r = file_exists(path);
    free(path);
    free(dir);
    return r ? JNI_TRUE : JNI_FALSE;
}

/* ---------------------------------------------------------------- path finder proxies */

static char *proxy_load(JNIEnv *env, ini_t *st)
{
    char *dir = vpn_path(env, "filesDir");
    char *path = strfmt("%s/ncpmonlib.state", dir);
    free(dir);
    ini_load(st, path);
    return path;
}

JNIEXPORT jboolean JNICALL F(GetPathFinderProxySettings)(JNIEnv *env, jobject thiz, jlong h, jobject list)
{
    if (!HANDLE(h) || !list) return JNI_FALSE;
    ini_t st = {0};
    free(proxy_load(env, &st));
    int ok = 1;
    for (int i = 0; i < st.n && ok; i++) {
        sect_t *s = &st.s[i];
        if (strncmp(s->name, "Proxy ", 6) != 0) continue;
        jobject d = new_obj(env, "de/eldavik/vpn/service/ncpmonlibPathFinderProxyData");
        const char *keys[5] = { "name", "ip", "port", "user", "password" };
        jstring v[5];
        for (int k = 0; k < 5; k++) v[k] = newStr(env, sect_get(s, keys[k]));
        up_void(env, d, "setValues", "(IILjava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V",
                (jint)strtol(s->name + 6, NULL, 10), (jint)sect_num(s, "flags", 0), v[0], v[1], v[2], v[3], v[4]);
        ok = list_add(env, list, d);
        for (int k = 0; k < 5; k++) (*env)->DeleteLocalRef(env, v[k]);
        if (d) (*env)->DeleteLocalRef(env, d);
    }
    ini_free(&st);
    return ok ? JNI_TRUE : JNI_FALSE;
}

/* -1 when none is active */
JNIEXPORT jint JNICALL F(GetActivePathFinderProxyIdx)(JNIEnv *env, jobject thiz, jlong h)
{
    if (!HANDLE(h)) return -1;
    ini_t st = {0};
    free(proxy_load(env, &st));
    int idx = (int)sect_num(ini_find(&st, "State"), "activeProxy", -1);
    ini_free(&st);
    return idx;
}

JNIEXPORT jboolean JNICALL F(SetActivePathFinderProxyIdx)(JNIEnv *env, jobject thiz, jlong h, jint idx)
{
    if (!HANDLE(h)) return JNI_FALSE;
    ini_t st = {0};
    char *path = proxy_load(env, &st);
    char name[32];
    snprintf(name, sizeof(name), "Proxy %d", (int)idx);
    int ok = idx == -1 || ini_find(&st, name);
    if (ok) {
        sect_set_num(ini_add(&st, "State"), "activeProxy", idx);
        ok = ini_save(&st, path);
    }
    ini_free(&st);
    free(path);
    return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL F(DeleteAllPathFinderProxySettings)(JNIEnv *env, jobject thiz, jlong h)
{
    if (!HANDLE(h)) return JNI_FALSE;
    ini_t st = {0};
    char *path = proxy_load(env, &st);
    for (int i = st.n - 1; i >= 0; i--)
        if (strncmp(st.s[i].name, "Proxy ", 6) == 0) ini_remove(&st, i);
    sect_set_num(ini_add(&st, "State"), "activeProxy", -1);
    int ok = ini_save(&st, path);
    ini_free(&st);
    free(path);
    return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL F(AddPathFinderProxySetting)(JNIEnv *env, jobject thiz, jlong h, jint idx, jint flags,
        jstring jname, jstring jip, jstring jport, jstring juser, jstring jpass)
{
    if (!HANDLE(h)) return JNI_FALSE;
    ini_t st = {0};
    char *path = proxy_load(env, &st);
    char name[32];
    snprintf(name, sizeof(name), "Proxy %d", (int)idx);
    sect_t *s = ini_add(&st, name);
    const char *keys[5] = { "name", "ip", "port", "user", "password" };
    jstring vals[5] = { jname, jip, jport, juser, jpass };
    sect_set_num(s, "flags", flags);
    for (int k = 0; k < 5; k++) {
        char *v = jdup(env, vals[k]);
        sect_set(s, keys[k], v);
        free(v);
    }
    int ok = ini_save(&st, path);
    ini_free(&st);
    free(path);
    return ok ? JNI_TRUE : JNI_FALSE;
}

/* ---------------------------------------------------------------- files from the device management */

/* strict base64; returns the length or -1 */
static long b64_decode(const char *in, unsigned char *out)
{
    long n = 0;
    int bits = 0, pad = 0;
    unsigned acc = 0;
    for (; *in; in++) {
        int c = *in, v;
        if (c == ' ' || c == '\n' || c == '\r' || c == '\t') continue;
        if (c == '=') { pad++; continue; }
        if (pad) return -1;
        if (c >= 'A' && c <= 'Z') v = c - 'A';
        else if (c >= 'a' && c <= 'z') v = c - 'a' + 26;
        else if (c >= '0' && c <= '9') v = c - '0' + 52;
        else if (c == '+' || c == '/') v = c == '+' ? 62 : 63;
        else return -1;
        acc = acc << 6 | v;
        if ((bits += 6) >= 8) { bits -= 8; out[n++] = (unsigned char)(acc >> bits); }
    }
    return pad > 2 || bits >= 6 ? -1 : n;
}

/*
 * One argument is the destination path (it starts with '/'), the other the data; callers pass
 * them in either order (ncpmonlib's note on WriteToPhonebook and the cert variants). Phonebook
 * text may come plain or in base64, certificates in base64.
 */
static jboolean decode_write(JNIEnv *env, jobject thiz, jstring a, jstring b, int textAllowed, const char *what)
{
    char *sa = jdup(env, a), *sb = jdup(env, b);
    char *path = sb[0] == '/' ? sb : sa[0] == '/' ? sa : NULL;
    char *data = path == sb ? sa : sb;
    int ok = 0;
    if (path && *data) {
        unsigned char *bin = malloc(strlen(data) + 1);
        long n = b64_decode(data, bin);
        if (n > 0) ok = write_file(path, bin, n);
        else if (textAllowed) ok = write_file(path, data, strlen(data));
        free(bin);
        eng_log(env, thiz, "%s %s %s", what, path, ok ? "written" : "not written");
    }
    free(sa);
    free(sb);
    return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL F(DecodeAndWriteToNcpPhonebook)(JNIEnv *env, jobject thiz, jstring a, jstring b)
{
    return decode_write(env, thiz, a, b, 1, "Phonebook");
}

JNIEXPORT jboolean JNICALL F(DecodeAndWriteCertToImportDir)(JNIEnv *env, jobject thiz, jstring a, jstring b)
{
    return decode_write(env, thiz, a, b, 0, "Certificate");
}

JNIEXPORT jboolean JNICALL F(DecodeAndWriteCaCertToImportDir)(JNIEnv *env, jobject thiz, jstring a, jstring b)
{
    return decode_write(env, thiz, a, b, 0, "CA certificate");
}

/* the bytes of VpnUtils.dbFile, empty without one */
JNIEXPORT jbyteArray JNICALL F(GetReadNcpDbBufJni)(JNIEnv *env, jobject thiz)
{
    char *path = vpn_path(env, "dbFile");
    size_t len = 0;
    char *data = NULL;
    readFile(path, &data, &len);
    free(path);
    jbyteArray arr = (*env)->NewByteArray(env, (jsize)len);
    if (arr && len) (*env)->SetByteArrayRegion(env, arr, 0, (jsize)len, (const jbyte *)data);
    free(data);
    return arr;
}

/* a buffer of the given size holding the text of the last connect error */
JNIEXPORT jbyteArray JNICALL F(GetSendErrBufJni)(JNIEnv *env, jobject thiz, jint size)
{
    if (size < 0) return NULL;
    jbyteArray arr = (*env)->NewByteArray(env, size);
    const char *err = g_live ? g_live->lastErr : "";
    jsize n = (jsize)strlen(err);
    if (arr && n) (*env)->SetByteArrayRegion(env, arr, 0, n < size ? n : size, (const jbyte *)err);
    return arr;
}

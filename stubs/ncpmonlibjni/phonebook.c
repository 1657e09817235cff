/*
 * Stand-in for libncpmonlibjni (the VPN engine's monitor library): the phonebook of VPN profiles.
 * The phonebook is INI text in VpnUtils.configFile, one [profile name] section a profile, its keys
 * the public fields of ncpmonlibProfileSettings. Keys of the stand-in's own beside them:
 * entryLocks (GetProfileConfList), downloadUrl (GetDownloadUrlForProfile / DeleteProfilesForUrl),
 * certPin (SaveCertificatePinToProfile). Every change is written to the file at once.
 */
#include "monlib.h"

#include <stdint.h>
#include <stdlib.h>
#include <string.h>

#define F(name) Java_de_eldavik_vpn_service_ncpmonlib_##name
#define HANDLE(h) ((monlib_t *)(intptr_t)(h))

int pb_save(JNIEnv *env, monlib_t *m)
{
    char *path = vpn_path(env, "configFile");
    int ok = *path && ini_save(&m->pb, path);
    free(path);
    return ok;
}

void pb_reload(JNIEnv *env, monlib_t *m)
{
    char *path = vpn_path(env, "configFile");
    ini_free(&m->pb);
    ini_load(&m->pb, path);
    free(path);
    if (*m->active && !ini_find(&m->pb, m->active)) {
        free(m->active);
        m->active = xstrdup("");
        state_save(env, m);
    }
}

/* a new ncpmonlibProfileSettings (its constructor gives the defaults) filled from the phonebook */
jobject profile_obj(JNIEnv *env, monlib_t *m, const char *name)
{
    sect_t *s = ini_find(&m->pb, name);
    if (!s) return NULL;
    jobject o = new_obj(env, "de/eldavik/vpn/service/ncpmonlibProfileSettings");
    if (o) sect_to_java(env, s, o);
    return exc(env) ? NULL : o;
}

static void renamed(JNIEnv *env, monlib_t *m, const char *from, const char *to)
{
    if (strcmp(m->active, from) == 0) { free(m->active); m->active = xstrdup(to); state_save(env, m); }
    if (m->con && strcmp(m->con, from) == 0) { free(m->con); m->con = xstrdup(to); }
}

JNIEXPORT jboolean JNICALL F(GetProfileList)(JNIEnv *env, jobject thiz, jlong h, jobject list)
{
    monlib_t *m = HANDLE(h);
    if (!m || !list) return JNI_FALSE;
    for (int i = 0; i < m->pb.n; i++) {
        jstring s = newStr(env, m->pb.s[i].name);
        int ok = list_add(env, list, s);
        (*env)->DeleteLocalRef(env, s);
        if (!ok) return JNI_FALSE;
    }
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL F(GetProfileConfList)(JNIEnv *env, jobject thiz, jlong h, jobject list)
{
    monlib_t *m = HANDLE(h);
    if (!m || !list) return JNI_FALSE;
    for (int i = 0; i < m->pb.n; i++) {
        jobject info = new_obj(env, "de/eldavik/vpn/service/ncpmonlibProfileConfInfo");
        jstring name = newStr(env, m->pb.s[i].name);
        up_void(env, info, "setValues", "(Ljava/lang/String;I)V", name,
                (jint)sect_num(&m->pb.s[i], "entryLocks", 0));
        int ok = list_add(env, list, info);
        (*env)->DeleteLocalRef(env, name);
        (*env)->DeleteLocalRef(env, info);
        if (!ok) return JNI_FALSE;
    }
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL F(GetSettingsFromProfile)(JNIEnv *env, jobject thiz, jlong h, jstring jname, jobject settings)
{
    monlib_t *m = HANDLE(h);
    if (!m || !settings) return JNI_FALSE;
    char *name = jdup(env, jname);
    sect_t *s = ini_find(&m->pb, name);
    free(name);
    return s && sect_to_java(env, s, settings) ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL F(WriteSettingsToProfile)(JNIEnv *env, jobject thiz, jlong h, jstring jname, jobject settings)
{
    monlib_t *m = HANDLE(h);
    if (!m || !settings) return JNI_FALSE;
    char *name = jdup(env, jname), *newName = fget_str(env, settings, "profileName");
    int idx = ini_index(&m->pb, name);
    int ok = idx >= 0 && (!*newName || strcmp(newName, name) == 0 || ini_index(&m->pb, newName) < 0);
    if (ok) {
        sect_t tmp = {0};
        sect_copy(&tmp, &m->pb.s[idx]);
        ok = java_to_sect(env, settings, &tmp);
        if (ok) {
            sect_t *s = &m->pb.s[idx];
            for (int k = 0; k < tmp.n; k++) sect_set(s, tmp.kv[k].key, tmp.kv[k].val);
            if (*newName && strcmp(newName, name) != 0) {
                free(s->name);
                s->name = xstrdup(newName);
                renamed(env, m, name, newName);
                eng_log(env, thiz, "Phonebook: profile \"%s\" renamed to \"%s\"", name, newName);
            }
            ok = pb_save(env, m);
        }
        for (int k = 0; k < tmp.n; k++) { free(tmp.kv[k].key); free(tmp.kv[k].val); }
        free(tmp.kv);
    }
    free(name);
    free(newName);
    return ok ? JNI_TRUE : JNI_FALSE;
}

/* adds the settings as a new profile named settings.profileName, starting from the keys of src */
static jboolean add_profile(JNIEnv *env, jobject thiz, monlib_t *m, const sect_t *src, jobject settings)
{
    char *name = fget_str(env, settings, "profileName");
    int ok = *name && ini_index(&m->pb, name) < 0;
    if (ok) {
        sect_t *s = ini_add(&m->pb, name);
        if (src) {
            sect_copy(s, src);
            /* a copy takes over neither the stored certificate PIN nor the download origin */
            if (sect_get(s, "certPin")) sect_set(s, "certPin", "");
            if (sect_get(s, "downloadUrl")) sect_set(s, "downloadUrl", "");
        }
        ok = java_to_sect(env, settings, &m->pb.s[m->pb.n - 1]);
        if (ok) ok = pb_save(env, m);
        else ini_remove(&m->pb, m->pb.n - 1);
        if (ok) eng_log(env, thiz, "Phonebook: profile \"%s\" added", name);
    }
    free(name);
    return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL F(CopyProfile)(JNIEnv *env, jobject thiz, jlong h, jstring jsrc, jobject settings)
{
    monlib_t *m = HANDLE(h);
    if (!m || !settings) return JNI_FALSE;
    char *src = jdup(env, jsrc);
    int idx = ini_index(&m->pb, src);
    free(src);
    if (idx < 0) return JNI_FALSE;
    sect_t copy = {0};
    sect_copy(&copy, &m->pb.s[idx]);
    jboolean r = add_profile(env, thiz, m, &copy, settings);
    for (int k = 0; k < copy.n; k++) { free(copy.kv[k].key); free(copy.kv[k].val); }
    free(copy.kv);
    return r;
}

JNIEXPORT jboolean JNICALL F(AddNewProfile)(JNIEnv *env, jobject thiz, jlong h, jobject settings)
{
    monlib_t *m = HANDLE(h);
    if (!m || !settings) return JNI_FALSE;
    return add_profile(env, thiz, m, NULL, settings);
}

JNIEXPORT jboolean JNICALL F(DeleteProfile)(JNIEnv *env, jobject thiz, jlong h, jstring jname)
{
    monlib_t *m = HANDLE(h);
    if (!m) return JNI_FALSE;
    char *name = jdup(env, jname);
    int idx = ini_index(&m->pb, name);
    /* the profile of a running connection stays */
    int ok = idx >= 0 && !(m->phase != PH_IDLE && m->con && strcmp(m->con, name) == 0);
    if (ok) {
        ini_remove(&m->pb, idx);
        ok = pb_save(env, m);
        if (strcmp(m->active, name) == 0) { free(m->active); m->active = xstrdup(""); state_save(env, m); }
        eng_log(env, thiz, "Phonebook: profile \"%s\" deleted", name);
    }
    free(name);
    return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL F(ClearAllSavedProfilePasswords)(JNIEnv *env, jobject thiz, jlong h)
{
    monlib_t *m = HANDLE(h);
    if (!m) return JNI_FALSE;
    for (int i = 0; i < m->pb.n; i++) {
        if (sect_get(&m->pb.s[i], "password")) sect_set(&m->pb.s[i], "password", "");
        if (sect_get(&m->pb.s[i], "certPin")) sect_set(&m->pb.s[i], "certPin", "");
    }
    eng_log(env, thiz, "Phonebook: saved passwords cleared");
    return pb_save(env, m) ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jstring JNICALL F(GetDownloadUrlForProfile)(JNIEnv *env, jobject thiz, jlong h, jstring jname)
{
    monlib_t *m = HANDLE(h);
    if (!m) return NULL;
    char *name = jdup(env, jname);
    const char *url = sect_get(ini_find(&m->pb, name), "downloadUrl");
    free(name);
    return newStr(env, url ? url : "");
}

JNIEXPORT jboolean JNICALL F(DeleteProfilesForUrl)(JNIEnv *env, jobject thiz, jlong h, jstring jurl, jobject list)
{
    monlib_t *m = HANDLE(h);
    if (!m || !list) return JNI_FALSE;
    char *url = jdup(env, jurl);
    int ok = 1;
    for (int i = 0; i < m->pb.n && ok; i++) {
        const char *u = sect_get(&m->pb.s[i], "downloadUrl");
        if (u && *u && strcmp(u, url) == 0) {
            jstring s = newStr(env, m->pb.s[i].name);
            ok = list_add(env, list, s);
            (*env)->DeleteLocalRef(env, s);
        }
    }
    free(url);
    return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL F(GetLocalAuthStateJni)(JNIEnv *env, jobject thiz, jlong h, jstring jname)
{
    monlib_t *m = HANDLE(h);
    if (!m) return JNI_FALSE;
    char *name = jdup(env, jname);
    jobject p = profile_obj(env, m, name);
    free(name);
    return p && fget_bool(env, p, "enableLocalAuth") ? JNI_TRUE : JNI_FALSE;
}

/* the profile's connectionMode, -1 for no such profile */
JNIEXPORT jint JNICALL F(GetConnectionModeJni)(JNIEnv *env, jobject thiz, jlong h, jstring jname)
{
    monlib_t *m = HANDLE(h);
    if (!m) return -1;
    char *name = jdup(env, jname);
    jobject p = profile_obj(env, m, name);
    free(name);
    return p ? fget_int(env, p, "connectionMode") : -1;
}

JNIEXPORT jboolean JNICALL F(ReloadPhonebook)(JNIEnv *env, jobject thiz, jlong h)
{
    monlib_t *m = HANDLE(h);
    if (!m) return JNI_FALSE;
    pb_reload(env, m);
    eng_log(env, thiz, "Phonebook reloaded: %d profile(s)", m->pb.n);
    return JNI_TRUE;
}

JNIEXPORT jbyteArray JNICALL F(GetPhonebookData)(JNIEnv *env, jobject thiz, jlong h)
{
    monlib_t *m = HANDLE(h);
    if (!m) return NULL;
    size_t len;
    char *text = ini_text(&m->pb, &len);
    jbyteArray arr = (*env)->NewByteArray(env, (jsize)len);
    if (arr) (*env)->SetByteArrayRegion(env, arr, 0, (jsize)len, (const jbyte *)text);
    free(text);
    return arr;
}

JNIEXPORT jboolean JNICALL F(SetNewPhonebookData)(JNIEnv *env, jobject thiz, jlong h, jbyteArray data, jint size)
{
    monlib_t *m = HANDLE(h);
    if (!m || !data || size < 0 || size > (*env)->GetArrayLength(env, data)) return JNI_FALSE;
    char *buf = malloc(size + 1);
    (*env)->GetByteArrayRegion(env, data, 0, size, (jbyte *)buf);
    ini_t pb = {0};
    ini_parse(&pb, buf, size);
    free(buf);
    ini_free(&m->pb);
    m->pb = pb;
    int ok = pb_save(env, m);
    pb_reload(env, m);
    eng_log(env, thiz, "Phonebook replaced: %d profile(s)", m->pb.n);
    return ok ? JNI_TRUE : JNI_FALSE;
}

/* removes the section of a profile from a phonebook file given by path */
JNIEXPORT jboolean JNICALL F(DeleteProfileFromCfg)(JNIEnv *env, jobject thiz, jstring jprofile, jstring jfile)
{
    char *profile = jdup(env, jprofile), *file = jdup(env, jfile);
    ini_t ini = {0};
    int ok = ini_load(&ini, file);
    int idx = ok ? ini_index(&ini, profile) : -1;
    ok = idx >= 0;
    if (ok) {
        ini_remove(&ini, idx);
        ok = ini_save(&ini, file);
    }
    ini_free(&ini);
    char *live = vpn_path(env, "configFile");
    if (ok && g_live && strcmp(live, file) == 0) pb_reload(env, g_live);
    free(live);
    free(profile);
    free(file);
    return ok ? JNI_TRUE : JNI_FALSE;
}

/*
 * VpnUtils.configFileCnf (ncpphone.cnf, from the management server, an import or MDM) holds
 * profiles in the phonebook's form: each replaces or adds the profile of its name.
 */
JNIEXPORT jboolean JNICALL F(CheckAndReadCnfFile)(JNIEnv *env, jobject thiz, jlong h)
{
    monlib_t *m = HANDLE(h);
    if (!m) return JNI_FALSE;
    char *path = vpn_path(env, "configFileCnf");
    ini_t cnf = {0};
    int ok = ini_load(&cnf, path);
    if (ok) {
        for (int i = 0; i < cnf.n; i++) sect_copy(ini_add(&m->pb, cnf.s[i].name), &cnf.s[i]);
        ok = pb_save(env, m);
        eng_log(env, thiz, "Configuration %s read: %d profile(s)", path, cnf.n);
    }
    ini_free(&cnf);
    free(path);
    return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL F(SaveCertificatePinToProfile)(JNIEnv *env, jobject thiz, jlong h, jstring jname, jstring jpin)
{
    monlib_t *m = HANDLE(h);
    if (!m) return JNI_FALSE;
    char *name = jdup(env, jname), *pin = jdup(env, jpin);
    sect_t *s = ini_find(&m->pb, name);
    if (s) sect_set(s, "certPin", pin);
    int ok = s && pb_save(env, m);
    free(name);
    free(pin);
    return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jstring JNICALL F(GetCertificatePinForProfile)(JNIEnv *env, jobject thiz, jlong h, jstring jname)
{
    monlib_t *m = HANDLE(h);
    if (!m) return NULL;
    char *name = jdup(env, jname);
    const char *pin = sect_get(ini_find(&m->pb, name), "certPin");
    free(name);
    return newStr(env, pin ? pin : "");
}

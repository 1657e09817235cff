/*
 * Stand-in for libncpmonlibjni (the VPN engine's monitor library): the monitor object, its log and
 * the connect state machine. No gateway is contacted; the stand-in plays the gateway's part.
 *
 * CallTimer is one engine second. Connect (state 1, pending) -> on the next tick the checks (trial,
 * gateway, PIN, XAuth), each of which may wait for a dialog answer -> next tick IKE done, the
 * driver's virtual adapter is started through rwsga (PrepareVpnApi, StartVirtualAdapter) -> state 2,
 * connected; statistics grow by one DPD exchange a tick. Disconnect or a failure goes back to 0.
 */
#include "monlib.h"

#include <arpa/inet.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define F(name) Java_de_eldavik_vpn_service_ncpmonlib_##name
#define HANDLE(h) ((monlib_t *)(intptr_t)(h))
#define DRIVER_SIG "Lde/eldavik/vpn/service/rwsga;"
#define CONN_ID 1           /* connection id used with the driver */
#define MIB_TUNNEL 1        /* driver MIB entry holding the tunnel parameters (text) */
#define MIB_STATUS 2        /* driver MIB entry with the engine's items of the monitor packet */
#define TRIAL_DAYS 30
#define DPD_BYTES 92        /* one dead peer detection exchange each way per engine second */

/* error codes as ncpmon/NetErrorMessages lists them */
#define ERR_LIC_TRIAL 3001  /* trial period over, no licence */
#define ERR_NO_GATEWAY 4001 /* the profile names no gateway */
#define ERR_CERT 2314       /* certificate of the profile's certificate configuration missing */
#define ERR_XAUTH 2101      /* user name or password for extended authentication missing */
#define ERR_ADAPTER 1401    /* the driver's virtual adapter could not be started */

monlib_t *g_live;

/* ---------------------------------------------------------------- log and own state */

void eng_log(JNIEnv *env, jobject thiz, const char *fmt, ...)
{
    if (exc(env)) return;
    va_list ap;
    va_start(ap, fmt);
    char *text = NULL;
    if (vasprintf(&text, fmt, ap) < 0) abort();
    va_end(ap);
    char ts[32];
    time_t now = time(NULL);
    strftime(ts, sizeof(ts), "%d.%m.%Y %H:%M:%S", localtime(&now));
    char *line = strfmt("%s %s\n", ts, text);
    free(text);

    /* the file MonLogScreen shows: VpnUtils.logDir + "/" + VpnUtils.currentLogFileName() */
    char *dir = vpn_path(env, "logDir");
    jclass cls = (*env)->FindClass(env, "de/eldavik/vpn/service/VpnUtils");
    jmethodID mid = cls ? (*env)->GetStaticMethodID(env, cls, "currentLogFileName", "()Ljava/lang/String;") : NULL;
    jstring jn = mid ? (jstring)(*env)->CallStaticObjectMethod(env, cls, mid) : NULL;
    char *name = jdup(env, jn);
    if (*dir && *name) {
        mkdirs(dir);
        char *path = strfmt("%s/%s", dir, name);
        FILE *f = fopen(path, "a");
        if (f) { fputs(line, f); fclose(f); }
        free(path);
    }
    free(name);
    free(dir);
    if (jn) (*env)->DeleteLocalRef(env, jn);
    if (cls) (*env)->DeleteLocalRef(env, cls);
    if (thiz && !exc(env)) {
        jstring js = newStr(env, line);
        up_void(env, thiz, "WriteToLogbook", "(Ljava/lang/String;)V", js);
        (*env)->DeleteLocalRef(env, js);
    }
    free(line);
}

/* the stand-in's own state: <filesDir>/ncpmonlib.state ([State] activeProfile, trialStart, ...) */
static char *state_path(JNIEnv *env)
{
    char *dir = vpn_path(env, "filesDir");
    char *p = strfmt("%s/ncpmonlib.state", dir);
    free(dir);
    return p;
}

void state_save(JNIEnv *env, monlib_t *m)
{
    char *path = state_path(env);
    ini_t st = {0};
    ini_load(&st, path);
    sect_set(ini_add(&st, "State"), "activeProfile", m->active);
    ini_save(&st, path);
    ini_free(&st);
    free(path);
}

/* seconds of the trial left; the trial starts when the engine first runs */
int trial_left(JNIEnv *env)
{
    char *path = state_path(env);
    ini_t st = {0};
    ini_load(&st, path);
    sect_t *s = ini_add(&st, "State");
    long long now = time(NULL), start = sect_num(s, "trialStart", 0);
    if (start <= 0) {
        start = now;
        sect_set_num(s, "trialStart", start);
        ini_save(&st, path);
    }
    ini_free(&st);
    free(path);
    long long left = start + TRIAL_DAYS * 86400LL - now;
    return left > 0 ? (int)left : 0;
}

/* ---------------------------------------------------------------- upcalls to Java */

static int conn_state(const monlib_t *m)
{
    return m->phase == PH_IDLE ? 0 : m->phase == PH_CONNECTED ? 2 : 1;
}

static void push_state(JNIEnv *env, jobject thiz, monlib_t *m)
{
    int st = conn_state(m);
    if (st != m->sentConnState) {
        m->sentConnState = st;
        up_void(env, thiz, "SetConnectionState", "(I)V", st);
    }
    /* Java passes it on only on a change or when forceStateUpdate is set */
    up_void(env, thiz, "SetButtonState", "(II)V", st, *m->active ? 1 : 0);
}

static void push_flags(JNIEnv *env, jobject thiz, monlib_t *m)
{
    int on = m->phase == PH_CONNECTED, busy = m->phase != PH_IDLE;
    int f[8] = {
        0,                                                          /* iCardState: no chip card */
        m->pin ? 1 : (busy && m->pinNeeded ? 2 : 0),                 /* iPin */
        on ? 2 : busy ? 1 : 0,                                      /* iLink */
        on ? 2 : m->phase >= PH_PIN ? 1 : 0,                        /* iAuth */
        on ? 2 : 0,                                                 /* iCrypt */
        on && m->compression ? 2 : 0,                               /* iComp */
        m->phase >= PH_IKE && m->pathFinder ? 1 : 0,                /* iPathFinder */
        1                                                           /* sent */
    };
    if (memcmp(f, m->sentFlags, sizeof(f)) == 0) return;
    memcpy(m->sentFlags, f, sizeof(f));
    jobject g = obj_field(env, thiz, "gFlags", "Lde/eldavik/vpn/service/ncpmonlibGuiFlags;");
    fset_int(env, g, "iCardState", f[0]);
    fset_int(env, g, "iPin", f[1]);
    fset_int(env, g, "iLink", f[2]);
    fset_int(env, g, "iAuth", f[3]);
    fset_int(env, g, "iCrypt", f[4]);
    fset_int(env, g, "iComp", f[5]);
    fset_int(env, g, "iPathFinder", f[6]);
    fset_int(env, g, "iFw", 0);
    fset_int(env, g, "iEpSec", 0);
    fset_bool(env, g, "iEapEnabled", 0);
    fset_int(env, g, "iEapState", 0);
    fset_int(env, g, "iEapType", 0);
    fset_int(env, thiz, "iLink", f[2]);
    if (g) (*env)->DeleteLocalRef(env, g);
    up_void(env, thiz, "SetGuiFlags", "()V");
}

static void push_stats(JNIEnv *env, jobject thiz, monlib_t *m)
{
    int on = m->phase == PH_CONNECTED;
    jobject d = obj_field(env, thiz, "statData", "Lde/eldavik/vpn/service/ncpmonlibStatisticData;");
    if (!d) return;
    fset_int(env, d, "mediatype", m->medium);
    fset_int(env, d, "twophasecon", 0);
    fset_int(env, d, "crypt", on);
    fset_int(env, d, "comp", on && m->compression);
    fset_int(env, d, "pppFinish", 0);
    fset_int(env, d, "errorCode", m->errorCode);
    fset_int(env, d, "conCount", m->conCount);
    fset_int(env, d, "localConCount", m->conCount);
    fset_int(env, d, "comStat", m->phase);
    fset_int(env, d, "firewallState", 0);
    fset_int(env, d, "friendlyNetState", 0);
    fset_int(env, d, "fwActiveState", 0);
    fset_int(env, d, "eapState", 0);
    fset_int(env, d, "epsecState", 0);
    fset_int(env, d, "eapType", 0);
    fset_int(env, d, "aceMsgLen", 0);
    fset_str(env, d, "aceMsg", "");
    fset_int(env, d, "aceBufLen", 0);
    fset_str(env, d, "aceBuf", "");
    fset_int(env, d, "chan0S", on);
    fset_int(env, d, "chan1S", 0);
    fset_int(env, d, "pathFinder", on && m->pathFinder);
    fset_int(env, d, "conStatsConTime", m->conTime);
    fset_long(env, d, "conStatsTotTxBytes", m->tx);
    fset_int(env, d, "conStatsTotRxBytes", (int)m->rx);
    fset_int(env, d, "conStatsIPTxBytes", (int)m->tx);
    fset_int(env, d, "conStatsIPRxBytes", (int)m->rx);
    fset_int(env, d, "conStatsIPXTxBytes", 0);
    fset_int(env, d, "conStatsIPXRxBytes", 0);
    fset_str(env, d, "conStatsIpAddress", on && m->ip ? m->ip : "");
    fset_str(env, d, "conStatsIpAddressNas", "");
    fset_str(env, d, "conStatsIpAddressDns", on && m->dns ? m->dns : "");
    fset_str(env, d, "conStatsIpAddressGw", m->gw ? m->gw : "");
    fset_int(env, d, "conStatsSecMode", on ? 4 : 0);
    fset_int(env, d, "conStatsEncryptMode", on ? m->encMode : 0);
    fset_int(env, d, "conStatsConTimeout", m->timeout);
    fset_int(env, d, "confDataSecMode", 4);
    fset_int(env, d, "confDataCryptMode", m->encMode);
    fset_int(env, d, "confDataL2TPMode", 0);
    fset_int(env, d, "confDataCompMode", m->compression);
    fset_int(env, d, "confDataMultiLink", 0);
    fset_int(env, d, "confDataOTPMode", m->otp);
    fset_int(env, d, "licState", 0);
    (*env)->DeleteLocalRef(env, d);
    up_void(env, thiz, "SetStatisticData", "()V");
}

static void push_all(JNIEnv *env, jobject thiz, monlib_t *m)
{
    push_state(env, thiz, m);
    push_flags(env, thiz, m);
    push_stats(env, thiz, m);
}

/* ends a connection in any phase; code != 0 is reported through statData.errorCode */
static void teardown(JNIEnv *env, jobject thiz, monlib_t *m, int code, const char *why)
{
    if (m->adapterUp) {
        jobject drv = obj_field(env, thiz, "mif32Driver", DRIVER_SIG);
        up_int(env, drv, "StopVirtualAdapter", "()I");
        jbyteArray none = (*env)->NewByteArray(env, 0);
        up_int(env, thiz, "mif32DelMib", "(II[BI)I", CONN_ID, MIB_TUNNEL, none, 0);
        up_int(env, thiz, "mif32DelMib", "(II[BI)I", CONN_ID, MIB_STATUS, none, 0);
        if (none) (*env)->DeleteLocalRef(env, none);
        if (drv) (*env)->DeleteLocalRef(env, drv);
        m->adapterUp = 0;
    }
    if (m->driverUp) {
        up_void(env, thiz, "mif32Disconnect", "(I)V", 0);
        m->driverUp = 0;
    }
    m->phase = PH_IDLE;
    m->errorCode = code;
    m->conTime = 0;
    m->tx = m->rx = 0;
    free(m->xuser); free(m->xpass); free(m->ip); free(m->dns);
    m->xuser = m->xpass = m->ip = m->dns = NULL;
    if (code) {
        snprintf(m->lastErr, sizeof(m->lastErr), "Error %d: %s", code, why);
        eng_log(env, thiz, "Connection \"%s\" failed: error %d: %s", m->con ? m->con : "", code, why);
    } else {
        eng_log(env, thiz, "Disconnected \"%s\": %s", m->con ? m->con : "", why);
    }
    push_all(env, thiz, m);
}

/* ---------------------------------------------------------------- connect steps */

static char *ip_text(uint32_t a)
{
    return strfmt("%u.%u.%u.%u", a >> 24 & 255, a >> 16 & 255, a >> 8 & 255, a & 255);
}

static uint32_t fnv(const char *s)
{
    uint32_t h = 2166136261u;
    for (; *s; s++) h = (h ^ (unsigned char)*s) * 16777619u;
    return h;
}

/* whether the profile's certificate configuration needs a PIN; *file gets its file, if any */
static int pin_needed(JNIEnv *env, jobject p, char **file)
{
    int id = fget_int(env, p, "certConfigId");
    *file = NULL;
    if (id == 0) return 0;
    char *path = vpn_path(env, "pkiConfFile");
    ini_t pki = {0};
    ini_load(&pki, path);
    free(path);
    sect_t *c = cert_config(env, &pki, id);
    int need = c && sect_num(c, "pkiType", 2) != 0;
    if (need && sect_num(c, "pkiType", 2) == 2) *file = xstrdup(sect_get(c, "userP12FileName"));
    ini_free(&pki);
    return need;
}

static jboolean start_connect(JNIEnv *env, jobject thiz, monlib_t *m)
{
    jobject p = profile_obj(env, m, m->active);
    if (!p) return JNI_FALSE;
    free(m->con);
    m->con = xstrdup(m->active);
    free(m->gw);
    m->gw = fget_str(env, p, "gateway");
    m->compression = fget_bool(env, p, "compression");
    m->pathFinder = fget_bool(env, p, "usePathFinder");
    m->timeout = fget_int(env, p, "timeout");
    m->medium = fget_int(env, p, "connectionMedium");
    m->otp = fget_int(env, p, "useOtpToken") == 2;
    int keylen = fget_int(env, p, "ipsecPolKeylen");
    m->encMode = fget_int(env, p, "ipsecPolIndex") == -1 || keylen >= 256 ? 8 : keylen >= 192 ? 7 : 6;
    char *file;
    m->pinNeeded = pin_needed(env, p, &file);
    free(file);
    m->errorCode = 0;
    m->lastErr[0] = 0;
    m->conTime = 0;
    m->tx = m->rx = 0;
    m->phase = PH_START;
    (*env)->DeleteLocalRef(env, p);
    eng_log(env, thiz, "Connect: profile \"%s\", gateway \"%s\"", m->con, m->gw);
    up_void(env, thiz, "mif32Connect", "(I)V", CONN_ID);
    m->driverUp = !exc(env);
    push_all(env, thiz, m);
    return exc(env) ? JNI_FALSE : JNI_TRUE;
}

static void ask_pin(JNIEnv *env, jobject thiz, monlib_t *m)
{
    m->phase = PH_PIN;
    eng_log(env, thiz, "PIN required for the certificate of \"%s\"", m->con);
    push_flags(env, thiz, m);
    up_void(env, thiz, "ShowPinDialog", "()V");
}

static void ask_xauth(JNIEnv *env, jobject thiz, monlib_t *m, jobject p)
{
    jobject xa = obj_field(env, thiz, "xAuthData", "Lde/eldavik/vpn/service/ncpmonlibXAuthData;");
    char *user = fget_str(env, p, "userName"), *pass = fget_str(env, p, "password");
    char *text = strfmt(m->otp ? "Profile \"%s\": user name and one-time password for %s"
                               : "Profile \"%s\": user name and password for %s", m->con, m->gw);
    fset_int(env, xa, "type", 1);
    fset_int(env, xa, "mask", 0x3 | (m->otp ? 0x100 : 0));
    fset_int(env, xa, "textId", 0);
    fset_str(env, xa, "text", text);
    fset_str(env, xa, "username", user);
    fset_str(env, xa, "password", m->otp ? "" : pass);
    fset_str(env, xa, "tokencode", "");
    fset_str(env, xa, "domainname", "");
    fset_str(env, xa, "passcode", "");
    fset_int(env, xa, "saveToProfile", 0);
    fset_bool(env, xa, "ret", 0);
    fset_bool(env, xa, "usernameLocked", 0);
    fset_bool(env, xa, "passwordLocked", 0);
    fset_bool(env, xa, "disableSaveInProfile", m->otp);
    free(text); free(user); free(pass);
    if (xa) (*env)->DeleteLocalRef(env, xa);
    /* set before the upcall: with preset credentials Java answers from inside it */
    m->phase = PH_XAUTH;
    eng_log(env, thiz, "Extended authentication: credentials required for \"%s\"", m->con);
    push_flags(env, thiz, m);
    up_void(env, thiz, "ShowXauthDialog", "()V");
}

/* trial, gateway, PIN, XAuth; runs again after each answer until all are met */
static void step_start(JNIEnv *env, jobject thiz, monlib_t *m)
{
    if (trial_left(env) == 0) { teardown(env, thiz, m, ERR_LIC_TRIAL, "the trial period is over"); return; }
    jobject p = profile_obj(env, m, m->con);
    if (!p) { teardown(env, thiz, m, 0, "the profile no longer exists"); return; }
    if (!*m->gw) {
        teardown(env, thiz, m, ERR_NO_GATEWAY, "no gateway address in the profile");
    } else {
        char *file, *stored = NULL;
        m->pinNeeded = pin_needed(env, p, &file);
        sect_t *s = ini_find(&m->pb, m->con);
        if (sect_get(s, "certPin")) stored = xstrdup(sect_get(s, "certPin"));
        int user = fget_int(env, p, "useXAuth") == 1;
        char *u = fget_str(env, p, "userName"), *pw = fget_str(env, p, "password");
        if (file && !file_exists(file)) {
            char *why = strfmt("certificate file \"%s\" not found", file);
            teardown(env, thiz, m, ERR_CERT, why);
            free(why);
        } else if (m->pinNeeded && !m->pin && !(stored && *stored)) {
            ask_pin(env, thiz, m);
        } else if (user && !m->xuser && (!*u || !*pw || m->otp)) {
            ask_xauth(env, thiz, m, p);
        } else {
            if (user && !m->xuser) { m->xuser = xstrdup(u); m->xpass = xstrdup(pw); }
            m->phase = PH_IKE;
            eng_log(env, thiz, "IKE: negotiating with gateway %s%s%s", m->gw,
                    m->xuser ? " as user " : "", m->xuser ? m->xuser : "");
            push_flags(env, thiz, m);
            push_stats(env, thiz, m);
        }
        free(file); free(stored); free(u); free(pw);
    }
    (*env)->DeleteLocalRef(env, p);
}

static jbyteArray bytes(JNIEnv *env, const void *data, int len)
{
    jbyteArray a = (*env)->NewByteArray(env, len);
    if (a && len) (*env)->SetByteArrayRegion(env, a, 0, len, data);
    return a;
}

/* IKE done: the address is assigned and the driver's virtual adapter started */
static void step_ike(JNIEnv *env, jobject thiz, monlib_t *m)
{
    jobject p = profile_obj(env, m, m->con);
    if (!p) { teardown(env, thiz, m, 0, "the profile no longer exists"); return; }
    uint32_t h = fnv(m->gw) ^ fnv(m->con) * 31u;
    uint32_t net = 10u << 24 | (h >> 16 & 255) << 16 | (h >> 8 & 255) << 8;
    uint32_t addr = fget_bool(env, p, "addrAssignmentManualSelected") && fget_int(env, p, "addrAssignment")
                    ? (uint32_t)fget_int(env, p, "addrAssignment") : net | (2 + h % 250);
    uint32_t dns[2] = { fget_int(env, p, "dnsAddr1") ? (uint32_t)fget_int(env, p, "dnsAddr1") : net | 1,
                        (uint32_t)fget_int(env, p, "dnsAddr2") };
    int ndns = dns[1] ? 2 : 1;
    free(m->ip); free(m->dns);
    m->ip = ip_text(addr);
    m->dns = ip_text(dns[0]);

    /* split tunnel networks of the profile; none or vpnAllThruTunnelIPv4 means all through the tunnel */
    jint start[5], end[5];
    unsigned char r4[5][5], r6[5][17];
    int n4 = 0, n6 = 0;
    for (int i = 1; i <= 5; i++) {
        char k[32], km[32];
        snprintf(k, sizeof(k), "vpnNetwork%d", i);
        snprintf(km, sizeof(km), "vpnNetwork%dMask", i);
        uint32_t a = (uint32_t)fget_int(env, p, k), mask = (uint32_t)fget_int(env, p, km);
        if (mask && !fget_bool(env, p, "vpnAllThruTunnelIPv4")) {
            int prefix = 0;
            for (uint32_t b = mask; b & 0x80000000u; b <<= 1) prefix++;
            start[n4] = (jint)(a & mask);
            end[n4] = (jint)((a & mask) | ~mask);
            uint32_t be = htonl(a & mask);
            memcpy(r4[n4], &be, 4);
            r4[n4++][4] = (unsigned char)prefix;
        }
        snprintf(k, sizeof(k), "vpnNetworkIPv6%d", i);
        snprintf(km, sizeof(km), "vpnNetworkIpv6%dMask", i);
        char *a6 = fget_str(env, p, k);
        int plen = fget_int(env, p, km);
        if (plen > 0 && plen <= 128 && !fget_bool(env, p, "vpnAllThruTunnelIPv6") && inet_pton(AF_INET6, a6, r6[n6]) == 1)
            r6[n6++][16] = (unsigned char)plen;
        free(a6);
    }
    int split = n4 > 0;
    /* the engine's items of the driver's monitor packet (rwsdroid.c): op, length, data, little endian */
    unsigned char st[600];
    int sl = 0;
    char *uid = m->xuser ? xstrdup(m->xuser) : fget_str(env, p, "userName");
    int ival[4] = { trial_left(env) > 0 ? 2 : 1, fget_int(env, p, "semAddr1"), fget_int(env, p, "semAddr2"), m->medium };
    int iop[4] = { 'I', 'g', 'h', 0xc9 };
    for (int i = 0; i < 4; i++) {
        unsigned v = (unsigned)ival[i];
        unsigned char item[8] = { (unsigned char)iop[i], (unsigned char)(iop[i] >> 8), 4, 0,
                                  (unsigned char)v, (unsigned char)(v >> 8), (unsigned char)(v >> 16), (unsigned char)(v >> 24) };
        memcpy(st + sl, item, 8);
        sl += 8;
    }
    int ul = (int)strlen(uid);
    if (ul > 255) ul = 255;
    if (ul) {
        unsigned char head[4] = { 0xd6, 0, (unsigned char)ul, 0 };
        memcpy(st + sl, head, 4);
        memcpy(st + sl + 4, uid, ul);
        sl += 4 + ul;
    }
    free(uid);
    (*env)->DeleteLocalRef(env, p);

    jobject drv = obj_field(env, thiz, "mif32Driver", DRIVER_SIG);
    if (!drv) { teardown(env, thiz, m, ERR_ADAPTER, "no VPN driver"); return; }
    jstring jip = newStr(env, m->ip);
    jint ok = up_int(env, drv, "PrepareVpnApi", "(Ljava/lang/String;II)I", jip, split ? 0 : 1, split ? 1 : 0);
    (*env)->DeleteLocalRef(env, jip);
    if (exc(env)) return;
    if (!ok) {
        (*env)->DeleteLocalRef(env, drv);
        teardown(env, thiz, m, 0, "the VPN service of the system is not prepared");
        return;
    }

    uint32_t ipBe = htonl(addr), dnsBe[2] = { htonl(dns[0]), htonl(dns[1]) };
    jbyteArray aIp = bytes(env, &ipBe, 4), aDns = bytes(env, dnsBe, 4 * ndns), aOut = bytes(env, NULL, 0);
    jintArray ports = (*env)->NewIntArray(env, 1), aStart = (*env)->NewIntArray(env, n4), aEnd = (*env)->NewIntArray(env, n4);
    jint dnsPort = 53;
    (*env)->SetIntArrayRegion(env, ports, 0, 1, &dnsPort);
    (*env)->SetIntArrayRegion(env, aStart, 0, n4, start);
    (*env)->SetIntArrayRegion(env, aEnd, 0, n4, end);
    jclass bcls = (*env)->FindClass(env, "[B");
    jobjectArray routes = (*env)->NewObjectArray(env, n4 + n6, bcls, NULL);
    for (int i = 0; i < n4 + n6; i++) {
        jbyteArray r = i < n4 ? bytes(env, r4[i], 5) : bytes(env, r6[i - n4], 17);
        (*env)->SetObjectArrayElement(env, routes, i, r);
        (*env)->DeleteLocalRef(env, r);
    }
    jstring jgw = newStr(env, m->gw);
    ok = up_int(env, drv, "StartVirtualAdapter", "([B[B[ILjava/lang/String;[I[I[[B[BZ)I",
                aIp, aDns, ports, jgw, aStart, aEnd, routes, aOut, split ? JNI_FALSE : JNI_TRUE);
    (*env)->DeleteLocalRef(env, jgw);
    (*env)->DeleteLocalRef(env, routes);
    (*env)->DeleteLocalRef(env, bcls);
    (*env)->DeleteLocalRef(env, aEnd);
    (*env)->DeleteLocalRef(env, aStart);
    (*env)->DeleteLocalRef(env, ports);
    (*env)->DeleteLocalRef(env, aOut);
    (*env)->DeleteLocalRef(env, aDns);
    (*env)->DeleteLocalRef(env, aIp);
    (*env)->DeleteLocalRef(env, drv);
    if (exc(env)) return;
    if (!ok) { teardown(env, thiz, m, ERR_ADAPTER, "the virtual adapter could not be started"); return; }
    m->adapterUp = 1;

    char *mib = strfmt("ip=%s;dns=%s;gateway=%s;split=%d;routes4=%d;routes6=%d", m->ip, m->dns, m->gw, split, n4, n6);
    jbyteArray aMib = bytes(env, mib, (int)strlen(mib));
    up_int(env, thiz, "mif32UpdMib", "(II[BI)I", CONN_ID, MIB_TUNNEL, aMib, (jint)strlen(mib));
    (*env)->DeleteLocalRef(env, aMib);
    free(mib);
    aMib = bytes(env, st, sl);
    up_int(env, thiz, "mif32UpdMib", "(II[BI)I", CONN_ID, MIB_STATUS, aMib, sl);
    (*env)->DeleteLocalRef(env, aMib);

    m->phase = PH_CONNECTED;
    m->conCount++;
    eng_log(env, thiz, "Connected \"%s\": address %s, DNS %s, %s tunnel", m->con, m->ip, m->dns,
            split ? "split" : "full");
    push_all(env, thiz, m);
}

/* ---------------------------------------------------------------- natives */

JNIEXPORT jlong JNICALL F(CreateMonlibObject)(JNIEnv *env, jobject thiz, jint type, jint flags, jboolean init)
{
    monlib_t *m = calloc(1, sizeof(monlib_t));
    m->sentConnState = -1;
    char *path = vpn_path(env, "configFile");
    ini_load(&m->pb, path);
    free(path);
    path = state_path(env);
    ini_t st = {0};
    ini_load(&st, path);
    const char *act = sect_get(ini_find(&st, "State"), "activeProfile");
    m->active = xstrdup(act && ini_find(&m->pb, act) ? act : "");
    ini_free(&st);
    free(path);
    int left = trial_left(env);
    g_live = m;
    eng_log(env, thiz, "Monitor started (type %d, flags 0x%x): %d profile(s), active profile \"%s\", trial: %d day(s) left",
            type, flags, m->pb.n, m->active, (left + 86399) / 86400);
    return (jlong)(intptr_t)m;
}

JNIEXPORT void JNICALL F(DeleteMonlibObject)(JNIEnv *env, jobject thiz, jlong h)
{
    monlib_t *m = HANDLE(h);
    if (!m) return;
    if (m->phase != PH_IDLE) teardown(env, thiz, m, 0, "monitor closed");
    eng_log(env, thiz, "Monitor closed");
    if (g_live == m) g_live = NULL;
    ini_free(&m->pb);
    free(m->active); free(m->con); free(m->pin); free(m->xuser); free(m->xpass);
    free(m->ip); free(m->dns); free(m->gw);
    free(m);
}

JNIEXPORT void JNICALL F(CallLog)(JNIEnv *env, jobject thiz, jlong h, jint level, jstring msg)
{
    if (!HANDLE(h)) return;
    char *text = jdup(env, msg);
    eng_log(env, thiz, "%s", text);
    free(text);
}

JNIEXPORT void JNICALL F(CallTimer)(JNIEnv *env, jobject thiz, jlong h)
{
    monlib_t *m = HANDLE(h);
    if (!m) return;
    switch (m->phase) {
    case PH_START: step_start(env, thiz, m); break;
    case PH_IKE: step_ike(env, thiz, m); break;
    case PH_CONNECTED:
        m->conTime++;
        m->tx += DPD_BYTES;
        m->rx += DPD_BYTES;
        push_stats(env, thiz, m);
        break;
    default: break;     /* idle, or waiting for the PIN or XAuth answer */
    }
    push_state(env, thiz, m);
}

JNIEXPORT jboolean JNICALL F(CallConnect)(JNIEnv *env, jobject thiz, jlong h)
{
    monlib_t *m = HANDLE(h);
    if (!m || m->phase != PH_IDLE) return JNI_FALSE;
    jobject p = *m->active ? profile_obj(env, m, m->active) : NULL;
    if (!p) { eng_log(env, thiz, "Connect: no profile selected"); return JNI_FALSE; }
    int local = fget_bool(env, p, "enableLocalAuth") && fget_int(env, p, "connectionMode") != 3;
    (*env)->DeleteLocalRef(env, p);
    if (local) {
        /* goes on when Java calls ConnectAfterLocalAuthentication */
        eng_log(env, thiz, "Connect: local authentication requested for \"%s\"", m->active);
        return up_void(env, thiz, "StartLocalAuthentication", "()V") ? JNI_TRUE : JNI_FALSE;
    }
    return start_connect(env, thiz, m);
}

JNIEXPORT jboolean JNICALL F(CallConnectAfterLocalAuthentication)(JNIEnv *env, jobject thiz, jlong h)
{
    monlib_t *m = HANDLE(h);
    if (!m || m->phase != PH_IDLE || !*m->active) return JNI_FALSE;
    return start_connect(env, thiz, m);
}

JNIEXPORT jboolean JNICALL F(CallDisconnect)(JNIEnv *env, jobject thiz, jlong h)
{
    monlib_t *m = HANDLE(h);
    if (!m || m->phase == PH_IDLE) return JNI_FALSE;
    teardown(env, thiz, m, 0, "disconnect requested");
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL F(CallSelectProfile)(JNIEnv *env, jobject thiz, jlong h, jstring jname)
{
    monlib_t *m = HANDLE(h);
    if (!m) return JNI_FALSE;
    char *name = jdup(env, jname);
    /* no other profile while a connection runs */
    int ok = ini_find(&m->pb, name) && (m->phase == PH_IDLE || strcmp(name, m->con) == 0);
    if (ok && strcmp(name, m->active) != 0) {
        free(m->active);
        m->active = xstrdup(name);
        state_save(env, m);
        eng_log(env, thiz, "Profile \"%s\" selected", name);
    }
    free(name);
    return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jstring JNICALL F(GetActiveUser)(JNIEnv *env, jobject thiz, jlong h)
{
    monlib_t *m = HANDLE(h);
    return m ? newStr(env, m->active) : NULL;
}

JNIEXPORT jboolean JNICALL F(CallResetActiveUser)(JNIEnv *env, jobject thiz, jlong h)
{
    monlib_t *m = HANDLE(h);
    if (!m || m->phase != PH_IDLE) return JNI_FALSE;
    free(m->active);
    m->active = xstrdup("");
    state_save(env, m);
    return JNI_TRUE;
}

/* stores user and password in the active profile and answers a pending XAuth request with them */
JNIEXPORT jboolean JNICALL F(UpdateActiveUserAndSendToServ)(JNIEnv *env, jobject thiz, jlong h, jstring juser, jstring jpass)
{
    monlib_t *m = HANDLE(h);
    sect_t *s = m ? ini_find(&m->pb, m->active) : NULL;
    if (!s) return JNI_FALSE;
    char *user = jdup(env, juser), *pass = jdup(env, jpass);
    sect_set(s, "userName", user);
    sect_set(s, "password", pass);
    int ok = pb_save(env, m);
    if (m->phase == PH_XAUTH && *user && *pass) {
        free(m->xuser); free(m->xpass);
        m->xuser = user; m->xpass = pass;
        m->phase = PH_START;
    } else {
        free(user); free(pass);
    }
    return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL F(CallPinDlgClosed)(JNIEnv *env, jobject thiz, jlong h, jint code, jstring jpin)
{
    monlib_t *m = HANDLE(h);
    if (!m) return;
    char *pin = jdup(env, jpin);
    if (code == 1 && *pin) { free(m->pin); m->pin = xstrdup(pin); }
    if (m->phase == PH_PIN) {
        if (code != 1) {
            teardown(env, thiz, m, 0, "PIN entry cancelled");
        } else if (!*pin) {
            eng_log(env, thiz, "Empty PIN for \"%s\"", m->con);
            up_void(env, thiz, "ShowPinDialog", "()V");
        } else {
            eng_log(env, thiz, "PIN entered for \"%s\"", m->con);
            m->phase = PH_START;
        }
    }
    push_flags(env, thiz, m);
    free(pin);
}

JNIEXPORT jboolean JNICALL F(CallEnterPin)(JNIEnv *env, jobject thiz, jlong h, jstring jpin)
{
    monlib_t *m = HANDLE(h);
    if (!m) return JNI_FALSE;
    char *pin = jdup(env, jpin);
    int ok = *pin != 0;
    if (ok) {
        free(m->pin);
        m->pin = pin;
        if (m->phase == PH_PIN) m->phase = PH_START;
        push_flags(env, thiz, m);
    } else {
        free(pin);
    }
    return ok ? JNI_TRUE : JNI_FALSE;
}

/* changes the session PIN, or the one stored with the active profile, when the old one matches */
JNIEXPORT jboolean JNICALL F(CallChangePin)(JNIEnv *env, jobject thiz, jlong h, jstring jold, jstring jnew)
{
    monlib_t *m = HANDLE(h);
    if (!m) return JNI_FALSE;
    char *old = jdup(env, jold), *neu = jdup(env, jnew);
    sect_t *s = ini_find(&m->pb, m->active);
    const char *stored = sect_get(s, "certPin");
    int ok = 0;
    if (*neu && stored && *stored && strcmp(stored, old) == 0) {
        sect_set(s, "certPin", neu);
        ok = pb_save(env, m);
    }
    if (*neu && m->pin && strcmp(m->pin, old) == 0) {
        free(m->pin);
        m->pin = xstrdup(neu);
        ok = 1;
    }
    if (ok) eng_log(env, thiz, "PIN changed");
    free(old); free(neu);
    return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL F(CallResetPin)(JNIEnv *env, jobject thiz, jlong h)
{
    monlib_t *m = HANDLE(h);
    if (!m) return;
    if (m->pin) eng_log(env, thiz, "PIN reset");
    free(m->pin);
    m->pin = NULL;
    push_flags(env, thiz, m);
}

JNIEXPORT jboolean JNICALL F(CallXauthDlgClosed)(JNIEnv *env, jobject thiz, jlong h, jobject xa)
{
    monlib_t *m = HANDLE(h);
    if (!m || !xa || m->phase != PH_XAUTH) return JNI_FALSE;
    if (!fget_bool(env, xa, "ret")) {
        teardown(env, thiz, m, 0, "extended authentication cancelled");
        return JNI_TRUE;
    }
    char *user = fget_str(env, xa, "username"), *pass = fget_str(env, xa, "password");
    char *code = fget_str(env, xa, "passcode");
    if (!*user || (!*pass && !*code)) {
        teardown(env, thiz, m, ERR_XAUTH, "user name or password missing");
        free(user); free(pass); free(code);
        return JNI_TRUE;
    }
    if (fget_int(env, xa, "saveToProfile")) {
        sect_t *s = ini_find(&m->pb, m->con);
        if (s) {
            sect_set(s, "userName", user);
            if (!m->otp) sect_set(s, "password", pass);
            pb_save(env, m);
        }
    }
    free(m->xuser); free(m->xpass);
    m->xuser = user;
    m->xpass = *pass ? pass : xstrdup(code);
    if (m->xpass != pass) free(pass);
    free(code);
    eng_log(env, thiz, "Extended authentication: credentials of user \"%s\" received", m->xuser);
    m->phase = PH_START;
    return JNI_TRUE;
}

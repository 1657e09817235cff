/*
 * ncpcfgdljni - plain C stand-in for the VPN engine's configuration download library
 * (libncpcfgdljni.so), used by de.eldavik.vpn.service.ncpcfgdl (configuration-download build:
 * MainScreenJsc / ConMainScreen, TrustCertificateDlg).
 *
 * It stands for the client that fetches a phonebook from a VPN gateway over HTTPS. The gateway
 * cannot be had here, so a folder on this machine plays it: the Java system property
 * "ncp.gateway.dir", or else the environment variable NCP_GATEWAY_DIR, names a folder of gateways,
 * and the gateway for a URL is its subfolder named by the URL's host in lower case
 * ("https://VPN.example.com:443/x" -> <dir>/vpn.example.com). A gateway folder holds
 *   config.ini   the configuration it delivers (phonebook text, passed on unchanged)
 *   server.crt   its certificate (PEM or DER); optional, without it no certificate is checked.
 *
 * StartCfgDownloadJni(ip = gateway URL, user, pwd, port, flags, proxy, trustedFingerprint = SHA-256
 * fingerprint of the gateway certificate (hex, ':' and blanks ignored, " " or "" for none),
 * ignoreCrlDlError, log) works at once on the calling thread and reports through SetDownloadState:
 *   - no setting, no such gateway folder, an unreadable server.crt, or no config.ini:
 *     SetDownloadState(3201, 0, text), returns false;
 *   - certificate whose SHA-256 fingerprint is not trustedFingerprint: SetDownloadState(0, 5, text)
 *     when no fingerprint was given, (0, 6, text) when another one was given (5/6 are
 *     TrustCertificateDlg's DialogType), returns false; GetCertDataJni then fills the certificate's
 *     data;
 *   - otherwise the configuration is kept for GetDataJni: SetDownloadState(0, 0, text), returns true.
 * Progress and errors also go to LogFunction (0 progress, 1 success, 1001 error).
 * user, pwd, port, flags, proxy, ignoreCrlDlError and log are accepted and not used.
 * GetDataJni returns the configuration the last download delivered (an empty array when none).
 * GetCertDataJni fills ncpcfgdlCertData from the last download's certificate (issuer, commonName,
 * fingerprintSHA1/SHA256 as lower-case hex without separators, validTo "YYYY-MM-DD HH:MM:SS UTC",
 * SAN) and returns true, or returns false when that download saw none.
 */
#include <jni.h>
#include "stubutil.h"
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <stdint.h>
#include <ctype.h>
#include <sys/stat.h>

/* ---- SHA-1 and SHA-256 ---- */

#define ROL(x, n) (((x) << (n)) | ((x) >> (32 - (n))))
#define ROR(x, n) (((x) >> (n)) | ((x) << (32 - (n))))

static const uint32_t K256[64] = {
    0x428a2f98, 0x71374491, 0xb5c0fbcf, 0xe9b5dba5, 0x3956c25b, 0x59f111f1, 0x923f82a4, 0xab1c5ed5,
    0xd807aa98, 0x12835b01, 0x243185be, 0x550c7dc3, 0x72be5d74, 0x80deb1fe, 0x9bdc06a7, 0xc19bf174,
    0xe49b69c1, 0xefbe4786, 0x0fc19dc6, 0x240ca1cc, 0x2de92c6f, 0x4a7484aa, 0x5cb0a9dc, 0x76f988da,
    0x983e5152, 0xa831c66d, 0xb00327c8, 0xbf597fc7, 0xc6e00bf3, 0xd5a79147, 0x06ca6351, 0x14292967,
    0x27b70a85, 0x2e1b2138, 0x4d2c6dfc, 0x53380d13, 0x650a7354, 0x766a0abb, 0x81c2c92e, 0x92722c85,
    0xa2bfe8a1, 0xa81a664b, 0xc24b8b70, 0xc76c51a3, 0xd192e819, 0xd6990624, 0xf40e3585, 0x106aa070,
    0x19a4c116, 0x1e376c08, 0x2748774c, 0x34b0bcb5, 0x391c0cb3, 0x4ed8aa4a, 0x5b9cca4f, 0x682e6ff3,
    0x748f82ee, 0x78a5636f, 0x84c87814, 0x8cc70208, 0x90befffa, 0xa4506ceb, 0xbef9a3f7, 0xc67178f2
};

static void sha1Block(uint32_t h[5], const uint8_t *b)
{
    uint32_t w[80], a = h[0], bb = h[1], c = h[2], d = h[3], e = h[4], f, k, t;
    int i;
    for (i = 0; i < 16; i++) w[i] = (uint32_t)b[4 * i] << 24 | b[4 * i + 1] << 16 | b[4 * i + 2] << 8 | b[4 * i + 3];
    for (i = 16; i < 80; i++) w[i] = ROL(w[i - 3] ^ w[i - 8] ^ w[i - 14] ^ w[i - 16], 1);
    for (i = 0; i < 80; i++) {
        if (i < 20) { f = (bb & c) | (~bb & d); k = 0x5a827999; }
        else if (i < 40) { f = bb ^ c ^ d; k = 0x6ed9eba1; }
        else if (i < 60) { f = (bb & c) | (bb & d) | (c & d); k = 0x8f1bbcdc; }
        else { f = bb ^ c ^ d; k = 0xca62c1d6; }
        t = ROL(a, 5) + f + e + k + w[i];
        e = d; d = c; c = ROL(bb, 30); bb = a; a = t;
    }
    h[0] += a; h[1] += bb; h[2] += c; h[3] += d; h[4] += e;
}

static void sha256Block(uint32_t h[8], const uint8_t *b)
{
    uint32_t w[64], s[8], t1, t2;
    int i;
    for (i = 0; i < 16; i++) w[i] = (uint32_t)b[4 * i] << 24 | b[4 * i + 1] << 16 | b[4 * i + 2] << 8 | b[4 * i + 3];
    for (i = 16; i < 64; i++)
        w[i] = (ROR(w[i - 2], 17) ^ ROR(w[i - 2], 19) ^ (w[i - 2] >> 10)) + w[i - 7]
             + (ROR(w[i - 15], 7) ^ ROR(w[i - 15], 18) ^ (w[i - 15] >> 3)) + w[i - 16];
    memcpy(s, h, sizeof(s));
    for (i = 0; i < 64; i++) {
        t1 = s[7] + (ROR(s[4], 6) ^ ROR(s[4], 11) ^ ROR(s[4], 25)) + ((s[4] & s[5]) ^ (~s[4] & s[6])) + K256[i] + w[i];
        t2 = (ROR(s[0], 2) ^ ROR(s[0], 13) ^ ROR(s[0], 22)) + ((s[0] & s[1]) ^ (s[0] & s[2]) ^ (s[1] & s[2]));
        memmove(s + 1, s, 7 * sizeof(uint32_t));
        s[4] += t1;
        s[0] = t1 + t2;
    }
    for (i = 0; i < 8; i++) h[i] += s[i];
}

/* Big-endian Merkle-Damgard padding shared by both; writes the digest as lower-case hex. */
static void digestHex(int sha256, const uint8_t *data, size_t len, char *hex)
{
    uint32_t h[8] = {0x6a09e667, 0xbb67ae85, 0x3c6ef372, 0xa54ff53a, 0x510e527f, 0x9b05688c, 0x1f83d9ab, 0x5be0cd19};
    static const uint32_t h1[5] = {0x67452301, 0xefcdab89, 0x98badcfe, 0x10325476, 0xc3d2e1f0};
    uint8_t blk[128];
    size_t i, n = sha256 ? 8 : 5, full = len / 64, rest = len % 64, last = rest < 56 ? 1 : 2;
    uint64_t bits = (uint64_t)len * 8;
    if (!sha256) memcpy(h, h1, sizeof(h1));
    memset(blk, 0, sizeof(blk));
    memcpy(blk, data + 64 * full, rest);
    blk[rest] = 0x80;
    for (i = 0; i < 8; i++) blk[64 * last - 1 - i] = (uint8_t)(bits >> (8 * i));
    for (i = 0; i < full + last; i++) {
        const uint8_t *b = i < full ? data + 64 * i : blk + 64 * (i - full);
        if (sha256) sha256Block(h, b); else sha1Block(h, b);
    }
    for (i = 0; i < n * 4; i++) sprintf(hex + 2 * i, "%02x", (h[i / 4] >> (24 - 8 * (i % 4))) & 0xff);
}

/* ---- certificate file: PEM/DER and the few X.509 fields the trust dialog shows ---- */

typedef struct { int tag; const uint8_t *v; size_t len; const uint8_t *start; } Tlv;

static int derNext(const uint8_t **p, const uint8_t *end, Tlv *t)
{
    const uint8_t *q = *p;
    size_t len;
    if (end - q < 2) return 0;
    t->start = q;
    t->tag = *q++;
    len = *q++;
    if (len & 0x80) {
        int n = len & 0x7f;
        if (n < 1 || n > 4 || end - q < n) return 0;
        for (len = 0; n > 0; n--) len = len << 8 | *q++;
    }
    if ((size_t)(end - q) < len) return 0;
    t->v = q;
    t->len = len;
    *p = q + len;
    return 1;
}

static size_t base64Decode(const char *in, uint8_t *out)
{
    unsigned acc = 0;
    int bits = 0;
    size_t n = 0;
    for (; *in && *in != '-'; in++) {
        const char *al = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
        const char *c = strchr(al, *in);
        if (!c || !*in) continue;
        acc = acc << 6 | (unsigned)(c - al);
        bits += 6;
        if (bits >= 8) { bits -= 8; out[n++] = (uint8_t)(acc >> bits); }
    }
    return n;
}

static void appendStr(char *dst, size_t cap, const char *s)
{
    size_t l = strlen(dst);
    snprintf(dst + l, cap - l, "%s", s);
}

static void appendBytes(char *dst, size_t cap, int tag, const uint8_t *v, size_t len)
{
    size_t l = strlen(dst), i;
    for (i = 0; i < len && l + 1 < cap; i++) {
        if (tag == 0x1e) { if (i % 2 == 0) continue; }   /* BMPString: keep the low bytes */
        dst[l++] = (char)v[i];
    }
    dst[l] = 0;
}

static void oidName(const uint8_t *v, size_t len, char *out, size_t cap)
{
    static const char *names[] = {0, 0, 0, "CN", "SN", "serialNumber", "C", "L", "ST", "street", "O", "OU"};
    static const uint8_t email[] = {0x2a, 0x86, 0x48, 0x86, 0xf7, 0x0d, 0x01, 0x09, 0x01};
    unsigned long x = 0;
    size_t i;
    if (len == 3 && v[0] == 0x55 && v[1] == 0x04 && v[2] < 12 && names[v[2]]) { snprintf(out, cap, "%s", names[v[2]]); return; }
    if (len == sizeof(email) && memcmp(v, email, len) == 0) { snprintf(out, cap, "emailAddress"); return; }
    snprintf(out, cap, "%u.%u", len ? v[0] / 40 : 0, len ? v[0] % 40 : 0);
    for (i = 1; i < len; i++) {
        x = x << 7 | (v[i] & 0x7f);
        if (!(v[i] & 0x80)) { size_t l = strlen(out); snprintf(out + l, cap - l, ".%lu", x); x = 0; }
    }
}

/* Name ::= SEQUENCE OF SET OF { OID, value } -> "CN=..., O=..."; cn gets the last CN. */
static void nameString(const Tlv *name, char *out, size_t cap, char *cn, size_t cnCap)
{
    const uint8_t *p = name->v, *end = name->v + name->len;
    Tlv set, atv, oid, val;
    out[0] = 0;
    while (derNext(&p, end, &set)) {
        const uint8_t *q = set.v, *qe = set.v + set.len;
        while (derNext(&q, qe, &atv)) {
            const uint8_t *r = atv.v, *re = atv.v + atv.len;
            char key[64];
            if (!derNext(&r, re, &oid) || !derNext(&r, re, &val)) continue;
            oidName(oid.v, oid.len, key, sizeof(key));
            if (out[0]) appendStr(out, cap, ", ");
            appendStr(out, cap, key);
            appendStr(out, cap, "=");
            appendBytes(out, cap, val.tag, val.v, val.len);
            if (cn && strcmp(key, "CN") == 0) { cn[0] = 0; appendBytes(cn, cnCap, val.tag, val.v, val.len); }
        }
    }
}

typedef struct {
    int have;
    char issuer[512], commonName[256], sha1[41], sha256[65], validTo[32], san[512];
} CertInfo;

/* Parses the certificate file contents; returns 0 when it is no X.509 certificate. */
static int certParse(const char *file, size_t flen, CertInfo *ci)
{
    uint8_t *der = malloc(flen + 1);
    const uint8_t *p, *end, *q, *qe;
    const char *pem = NULL;
    size_t len;
    Tlv cert, tbs, t, issuer, validity, subject;
    int ok = 0;
    char *copy = malloc(flen + 1);
    memcpy(copy, file, flen);
    copy[flen] = 0;
    if (flen == strlen(copy)) pem = strstr(copy, "-----BEGIN CERTIFICATE-----");
    if (pem) len = base64Decode(strchr(pem + 11, '\n') ? strchr(pem + 11, '\n') : pem + 27, der);
    else { memcpy(der, file, flen); len = flen; }
    free(copy);
    memset(ci, 0, sizeof(*ci));
    p = der;
    end = der + len;
    if (!derNext(&p, end, &cert) || cert.tag != 0x30) goto out;
    q = cert.v;
    qe = cert.v + cert.len;
    if (!derNext(&q, qe, &tbs) || tbs.tag != 0x30) goto out;
    q = tbs.v;
    qe = tbs.v + tbs.len;
    if (!derNext(&q, qe, &t)) goto out;
    if (t.tag == 0xa0 && !derNext(&q, qe, &t)) goto out;       /* version, then serial */
    if (!derNext(&q, qe, &t) || !derNext(&q, qe, &issuer) || !derNext(&q, qe, &validity)
        || !derNext(&q, qe, &subject) || !derNext(&q, qe, &t)) goto out;
    digestHex(0, cert.start, (size_t)(p - cert.start), ci->sha1);
    digestHex(1, cert.start, (size_t)(p - cert.start), ci->sha256);
    nameString(&issuer, ci->issuer, sizeof(ci->issuer), NULL, 0);
    {
        char subj[512];
        nameString(&subject, subj, sizeof(subj), ci->commonName, sizeof(ci->commonName));
    }
    {
        const uint8_t *v = validity.v, *ve = validity.v + validity.len;
        Tlv nb, na;
        if (derNext(&v, ve, &nb) && derNext(&v, ve, &na) && na.len >= 12) {
            char y[5];
            const char *s = (const char *)na.v;
            if (na.tag == 0x17) { snprintf(y, sizeof(y), "%s%.2s", (s[0] < '5') ? "20" : "19", s); s += 2; }
            else { snprintf(y, sizeof(y), "%.4s", s); s += 4; }
            snprintf(ci->validTo, sizeof(ci->validTo), "%s-%.2s-%.2s %.2s:%.2s:%.2s UTC", y, s, s + 2, s + 4, s + 6, s + 8);
        }
    }
    while (derNext(&q, qe, &t)) {                                /* [1], [2], [3] extensions */
        const uint8_t *e, *ee;
        Tlv exts, ext, oid, val;
        if (t.tag != 0xa3) continue;
        e = t.v;
        ee = t.v + t.len;
        if (!derNext(&e, ee, &exts)) break;
        e = exts.v;
        ee = exts.v + exts.len;
        while (derNext(&e, ee, &ext)) {
            const uint8_t *x = ext.v, *xe = ext.v + ext.len;
            if (!derNext(&x, xe, &oid) || oid.len != 3 || memcmp(oid.v, "\x55\x1d\x11", 3) != 0) continue;
            if (!derNext(&x, xe, &val)) continue;
            if (val.tag == 0x01 && !derNext(&x, xe, &val)) continue;
            {
                const uint8_t *g = val.v, *ge = val.v + val.len;
                Tlv names, gn;
                char item[300];
                if (!derNext(&g, ge, &names)) continue;
                g = names.v;
                ge = names.v + names.len;
                while (derNext(&g, ge, &gn)) {
                    item[0] = 0;
                    if (gn.tag == 0x82) { appendStr(item, sizeof(item), "DNS:"); appendBytes(item, sizeof(item), 0, gn.v, gn.len); }
                    else if (gn.tag == 0x81) { appendStr(item, sizeof(item), "email:"); appendBytes(item, sizeof(item), 0, gn.v, gn.len); }
                    else if (gn.tag == 0x87 && gn.len == 4) snprintf(item, sizeof(item), "IP:%u.%u.%u.%u", gn.v[0], gn.v[1], gn.v[2], gn.v[3]);
                    else if (gn.tag == 0x87 && gn.len == 16) {
                        int k;
                        strcpy(item, "IP:");
                        for (k = 0; k < 16; k += 2) {
                            char h[8];
                            snprintf(h, sizeof(h), k ? ":%x" : "%x", gn.v[k] << 8 | gn.v[k + 1]);
                            appendStr(item, sizeof(item), h);
                        }
                    }
                    if (!item[0]) continue;
                    if (ci->san[0]) appendStr(ci->san, sizeof(ci->san), ", ");
                    appendStr(ci->san, sizeof(ci->san), item);
                }
            }
        }
    }
    ci->have = 1;
    ok = 1;
out:
    free(der);
    return ok;
}

/* ---- state and JNI ---- */

static uint8_t *cfgData;
static size_t cfgLen;
static CertInfo lastCert;

/* Calls ncpcfgdl.LogFunction; returns nonzero when an exception is pending. */
static int logFunction(JNIEnv *env, jobject thiz, int level, const char *msg)
{
    jclass cls = (*env)->GetObjectClass(env, thiz);
    jmethodID m = (*env)->GetMethodID(env, cls, "LogFunction", "(ILjava/lang/String;)V");
    jstring s = newStr(env, msg);
    if (!(*env)->ExceptionCheck(env)) (*env)->CallVoidMethod(env, thiz, m, (jint)level, s);
    (*env)->DeleteLocalRef(env, s);
    (*env)->DeleteLocalRef(env, cls);
    return (*env)->ExceptionCheck(env);
}

static void setDownloadState(JNIEnv *env, jobject thiz, int error, int alert, const char *text)
{
    jclass cls = (*env)->GetObjectClass(env, thiz);
    jmethodID m = (*env)->GetMethodID(env, cls, "SetDownloadState", "(IILjava/lang/String;)V");
    jstring s = newStr(env, text);
    if (!(*env)->ExceptionCheck(env)) (*env)->CallVoidMethod(env, thiz, m, (jint)error, (jint)alert, s);
    (*env)->DeleteLocalRef(env, s);
    (*env)->DeleteLocalRef(env, cls);
    (*env)->ExceptionCheck(env);
}

/* System property ncp.gateway.dir, else environment NCP_GATEWAY_DIR; NULL when neither is set. */
static char *gatewayRoot(JNIEnv *env)
{
    jclass sys = (*env)->FindClass(env, "java/lang/System");
    jmethodID gp = (*env)->GetStaticMethodID(env, sys, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
    jstring v = (jstring)(*env)->CallStaticObjectMethod(env, sys, gp, (*env)->NewStringUTF(env, "ncp.gateway.dir"));
    const char *e;
    if (!(*env)->ExceptionCheck(env) && v) {
        char *r = jdup(env, v);
        if (*r) return r;
        free(r);
    }
    e = getenv("NCP_GATEWAY_DIR");
    return e && *e ? strdup(e) : NULL;
}

/* Host part of a URL, lower case: scheme, user, port, path and IPv6 brackets removed. */
static void urlHost(const char *url, char *host, size_t cap)
{
    const char *p = strstr(url, "://"), *e, *at;
    size_t n = 0;
    p = p ? p + 3 : url;
    while (*p == ' ') p++;
    e = p + strcspn(p, "/?# ");
    at = memchr(p, '@', e - p);
    if (at) p = at + 1;
    if (*p == '[') {
        p++;
        e = memchr(p, ']', e - p) ? memchr(p, ']', e - p) : e;
    } else {
        const char *c = memchr(p, ':', e - p);
        if (c) e = c;
    }
    for (; p < e && n + 1 < cap; p++) host[n++] = (char)tolower((unsigned char)*p);
    host[n] = 0;
}

JNIEXPORT jboolean JNICALL Java_de_eldavik_vpn_service_ncpcfgdl_InitCfgDldJni(JNIEnv *env, jobject thiz)
{
    free(cfgData);
    cfgData = NULL;
    cfgLen = 0;
    memset(&lastCert, 0, sizeof(lastCert));
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_de_eldavik_vpn_service_ncpcfgdl_ExitCfgDldJni(JNIEnv *env, jobject thiz)
{
    return Java_de_eldavik_vpn_service_ncpcfgdl_InitCfgDldJni(env, thiz);
}

JNIEXPORT jboolean JNICALL Java_de_eldavik_vpn_service_ncpcfgdl_StartCfgDownloadJni(JNIEnv *env, jobject thiz,
        jstring ip, jstring user, jstring pwd, jint port, jint flags, jstring proxy, jstring trustedFingerprint,
        jboolean ignoreCrlDlError, jstring log)
{
    char *url = jdup(env, ip), *trusted = jdup(env, trustedFingerprint), *root = gatewayRoot(env);
    char host[256], msg[1024], fp[128], *path = NULL, *data = NULL;
    size_t len, i, n = 0;
    struct stat st;
    jboolean ok = JNI_FALSE;

    free(cfgData);                      /* each download starts without data and certificate */
    cfgData = NULL;
    cfgLen = 0;
    memset(&lastCert, 0, sizeof(lastCert));
    urlHost(url, host, sizeof(host));
    for (i = 0; trusted[i] && n + 1 < sizeof(fp); i++)
        if (trusted[i] != ':' && trusted[i] != ' ') fp[n++] = (char)tolower((unsigned char)trusted[i]);
    fp[n] = 0;

    if (!root) {
        snprintf(msg, sizeof(msg), "failed: gateway %s not reachable", url);
        goto fail;
    }
    path = malloc(strlen(root) + strlen(host) + 16);
    sprintf(path, "%s/%s", root, host);
    if (!host[0] || host[0] == '.' || strchr(host, '/') || stat(path, &st) != 0 || !S_ISDIR(st.st_mode)) {
        snprintf(msg, sizeof(msg), "failed: gateway %s not reachable", url);
        goto fail;
    }
    snprintf(msg, sizeof(msg), "Configuration download from %s", host);
    if (logFunction(env, thiz, 0, msg)) goto out;

    sprintf(path, "%s/%s/server.crt", root, host);
    if (readFile(path, &data, &len) == 0) {
        CertInfo ci;
        int parsed = certParse(data, len, &ci);
        free(data);
        data = NULL;
        if (!parsed) {
            snprintf(msg, sizeof(msg), "failed: the certificate of gateway %s cannot be read", host);
            goto fail;
        }
        lastCert = ci;
        if (strcmp(fp, ci.sha256) != 0) {
            snprintf(msg, sizeof(msg), "certificate of gateway %s is not trusted (CN=%s, SHA-256 %s)", host, ci.commonName, ci.sha256);
            if (!logFunction(env, thiz, 1001, msg)) setDownloadState(env, thiz, 0, fp[0] ? 6 : 5, msg);
            goto out;
        }
    }

    sprintf(path, "%s/%s/config.ini", root, host);
    if (readFile(path, &data, &len) != 0) {
        snprintf(msg, sizeof(msg), "failed: gateway %s has no configuration", host);
        goto fail;
    }
    free(cfgData);
    cfgData = (uint8_t *)data;
    cfgLen = len;
    snprintf(msg, sizeof(msg), "received %lu bytes from %s", (unsigned long)len, host);
    if (!logFunction(env, thiz, 1, msg)) setDownloadState(env, thiz, 0, 0, msg);
    ok = JNI_TRUE;
    goto out;

fail:
    if (!logFunction(env, thiz, 1001, msg)) setDownloadState(env, thiz, 3201, 0, msg);
out:
    free(url);
    free(trusted);
    free(root);
    free(path);
    return ok;
}

JNIEXPORT jbyteArray JNICALL Java_de_eldavik_vpn_service_ncpcfgdl_GetDataJni(JNIEnv *env, jobject thiz)
{
    jbyteArray res = (*env)->NewByteArray(env, (jsize)cfgLen);
    if (cfgLen) (*env)->SetByteArrayRegion(env, res, 0, (jsize)cfgLen, (const jbyte *)cfgData);
    return res;
}

JNIEXPORT jboolean JNICALL Java_de_eldavik_vpn_service_ncpcfgdl_GetCertDataJni(JNIEnv *env, jobject thiz, jobject cb)
{
    jclass cls;
    struct { const char *field, *value; } f[6];
    int i;
    if (!lastCert.have || !cb) return JNI_FALSE;
    f[0].field = "issuer"; f[0].value = lastCert.issuer;
    f[1].field = "commonName"; f[1].value = lastCert.commonName;
    f[2].field = "fingerprintSHA1"; f[2].value = lastCert.sha1;
    f[3].field = "fingerprintSHA256"; f[3].value = lastCert.sha256;
    f[4].field = "validTo"; f[4].value = lastCert.validTo;
    f[5].field = "SAN"; f[5].value = lastCert.san;
    cls = (*env)->GetObjectClass(env, cb);
    for (i = 0; i < 6; i++) {
        jstring s = newStr(env, f[i].value);
        (*env)->SetObjectField(env, cb, (*env)->GetFieldID(env, cls, f[i].field, "Ljava/lang/String;"), s);
        (*env)->DeleteLocalRef(env, s);
    }
    return JNI_TRUE;
}

/*
 * Maps a numeric connection error code to two localized texts, fetched through Context.getString.
 * getBelowErrorText returns a detailed message and getAboveErrorText returns a heading for the
 * code's family. The two methods share no state and neither calls the other, so a caller may use
 * either or both, in any order, with the same code. Codes are grouped by value: 1000s by link
 * type, 2000s for PPP-level protocols and SSL, 3000s for license, admin and HTTP, 4000s for IKE,
 * plus a few small codes and 102008.
 */
package de.eldavik.vpn.ncpmon;

import android.content.Context;

import de.eldavik.vpn.R;

/**
 * Holds only static methods and no fields, so nothing needs an instance and there is no state to
 * set up first.
 */
public class NetErrorMessages {

    // Detailed text for an error code; empty when none is known
    public static String getBelowErrorText(final Context ctx, int err) {
        // Stays empty unless a case below assigns a resource string, which is how unmatched codes
        // end up with "".
        String res = "";
        // Java matches an int switch by value, so the order of the case groups carries no meaning;
        // HTTP 3201 is listed before ADM 3101 with no effect.
        switch (err) {
            // type ISDN
            case 1001:
                // Each matched case fetches one string resource through ctx, but the default
                // branch never touches ctx, so a null ctx with an unmatched code returns ""
                // instead of throwing.
                res = ctx.getString(R.string.errBelowIsdn1);
                break;
            case 1002:
                res = ctx.getString(R.string.errBelowIsdn2);
                break;
            case 1003:
                res = ctx.getString(R.string.errBelowIsdn3);
                break;
            case 1004:
                res = ctx.getString(R.string.errBelowIsdn4);
                break;
            case 1005:
                res = ctx.getString(R.string.errBelowIsdn5);
                break;
            case 1006:
                res = ctx.getString(R.string.errBelowIsdn6);
                break;
            case 1007:
                res = ctx.getString(R.string.errBelowIsdn7);
                break;
            case 1008:
                res = ctx.getString(R.string.errBelowIsdn8);
                break;
            case 1009:
                res = ctx.getString(R.string.errBelowIsdn9);
                break;
            // type COMX
            case 1101:
                res = ctx.getString(R.string.errBelowComx1);
                break;
            case 1102:
                res = ctx.getString(R.string.errBelowComx2);
                break;
            case 1103:
                res = ctx.getString(R.string.errBelowComx3);
                break;
            case 1104:
                res = ctx.getString(R.string.errBelowComx4);
                break;
            case 1105:
                res = ctx.getString(R.string.errBelowComx5);
                break;
            case 1106:
                res = ctx.getString(R.string.errBelowComx6);
                break;
            case 1107:
                res = ctx.getString(R.string.errBelowComx7);
                break;
            // type PPPoE
            case 1201:
                res = ctx.getString(R.string.errBelowPppoe1);
                break;
            case 1202:
                res = ctx.getString(R.string.errBelowPppoe2);
                break;
            // type L2TP
            case 1401:
                res = ctx.getString(R.string.errBelowL2Tp1);
                break;
            case 1402:
                res = ctx.getString(R.string.errBelowL2Tp2);
                break;
            case 1403:
                res = ctx.getString(R.string.errBelowL2Tp3);
                break;
            case 1404:
                res = ctx.getString(R.string.errBelowL2Tp4);
                break;
            case 1405:
                res = ctx.getString(R.string.errBelowL2Tp5);
                break;
            case 1406:
                res = ctx.getString(R.string.errBelowL2Tp6);
                break;
            case 1407:
                res = ctx.getString(R.string.errBelowL2Tp7);
                break;
            case 1408:
                res = ctx.getString(R.string.errBelowL2Tp8);
                break;
            case 1409:
                res = ctx.getString(R.string.errBelowL2Tp9);
                break;
            case 1410:
                res = ctx.getString(R.string.errBelowL2Tp10);
                break;
            case 1411:
                res = ctx.getString(R.string.errBelowL2Tp11);
                break;
            // type RAS
            case 1501:
                res = ctx.getString(R.string.errBelowRas1);
                break;
            case 1502:
                res = ctx.getString(R.string.errBelowRas2);
                break;
            // type LCP
            case 2001:
                res = ctx.getString(R.string.errBelowLcp1);
                break;
            case 2002:
                res = ctx.getString(R.string.errBelowLcp2);
                break;
            case 2003:
                res = ctx.getString(R.string.errBelowLcp3);
                break;
            // type PAP
            case 2101:
                res = ctx.getString(R.string.errBelowPap1);
                break;
            case 2102:
                res = ctx.getString(R.string.errBelowPap2);
                break;
            case 2103:
                res = ctx.getString(R.string.errBelowPap3);
                break;
            case 2104:
                res = ctx.getString(R.string.errBelowPap4);
                break;
            case 2105:
                res = ctx.getString(R.string.errBelowPap5);
                break;
            case 2106:
                res = ctx.getString(R.string.errBelowPap6);
                break;
            case 2107:
                res = ctx.getString(R.string.errBelowPap7);
                break;
            case 2108:
                res = ctx.getString(R.string.errBelowPap8);
                break;
            // 2109 has no case, so it returns "" even though its neighbours 2108 and 2110 both
            // have texts.
            case 2110:
                res = ctx.getString(R.string.errBelowPap10);
                break;
            // type ECP
            case 2201:
                res = ctx.getString(R.string.errBelowEcp1);
                break;
            case 2202:
                res = ctx.getString(R.string.errBelowEcp2);
                break;
            // type SSL
            case 2301:
                res = ctx.getString(R.string.errBelowSsl1);
                break;
            case 2302:
                res = ctx.getString(R.string.errBelowSsl2);
                break;
            case 2303:
                res = ctx.getString(R.string.errBelowSsl3);
                break;
            case 2304:
                res = ctx.getString(R.string.errBelowSsl4);
                break;
            case 2305:
                res = ctx.getString(R.string.errBelowSsl5);
                break;
            case 2306:
                res = ctx.getString(R.string.errBelowSsl6);
                break;
            case 2307:
                res = ctx.getString(R.string.errBelowSsl7);
                break;
            case 2308:
                res = ctx.getString(R.string.errBelowSsl8);
                break;
            case 2309:
                res = ctx.getString(R.string.errBelowSsl9);
                break;
            case 2310:
                res = ctx.getString(R.string.errBelowSsl10);
                break;
            case 2311:
                res = ctx.getString(R.string.errBelowSsl11);
                break;
            case 2312:
                res = ctx.getString(R.string.errBelowSsl12);
                break;
            case 2313:
                res = ctx.getString(R.string.errBelowSsl13);
                break;
            case 2314:
                res = ctx.getString(R.string.errBelowSsl14);
                break;
            // type IPCP
            case 2501:
                res = ctx.getString(R.string.errBelowIpcp1);
                break;
            // LIC
            case 3001:
                // 3001 is the only code that maps to errBelowLic1_2.
                res = ctx.getString(R.string.errBelowLic1_2);
                break;
            case 3002:
                res = ctx.getString(R.string.errBelowLic2);
                break;
            case 3003:
                res = ctx.getString(R.string.errBelowLic3);
                break;
            case 3004:
                res = ctx.getString(R.string.errBelowLic4);
                break;
            case 3005:
                res = ctx.getString(R.string.errBelowLic5);
                break;
            case 3006:
                res = ctx.getString(R.string.errBelowLic6);
                break;
            // License codes jump from 3006 to 3020, so 3007 through 3019 give "".
            case 3020:
                res = ctx.getString(R.string.errBelowLic20);
                break;
            case 3021:
                res = ctx.getString(R.string.errBelowLic21);
                break;
            case 3022:
                res = ctx.getString(R.string.errBelowLic22);
                break;
            // HTTP
            case 3201:
                res = ctx.getString(R.string.errBelowHttp1);
                break;
            // ADM
            case 3101:
                res = ctx.getString(R.string.errBelowAdm1);
                break;
            case 3102:
                res = ctx.getString(R.string.errBelowAdm2);
                break;
            case 3104:
                res = ctx.getString(R.string.errBelowAdm4);
                break;
            case 3105:
                res = ctx.getString(R.string.errBelowAdm5);
                break;
            case 3106:
                res = ctx.getString(R.string.errBelowAdm6);
                break;
            case 3107:
                res = ctx.getString(R.string.errBelowAdm7);
                break;
            // IKE
            case 4001:
                res = ctx.getString(R.string.errBelowIke1);
                break;
            case 4002:
                res = ctx.getString(R.string.errBelowIke2);
                break;
            case 4003:
                res = ctx.getString(R.string.errBelowIke3);
                break;
            case 4004:
                res = ctx.getString(R.string.errBelowIke4);
                break;
            case 4005:
                res = ctx.getString(R.string.errBelowIke5);
                break;
            case 4006:
                res = ctx.getString(R.string.errBelowIke6);
                break;
            case 4007:
                res = ctx.getString(R.string.errBelowIke7);
                break;
            case 4008:
                res = ctx.getString(R.string.errBelowIke8);
                break;
            case 4009:
                res = ctx.getString(R.string.errBelowIke9);
                break;
            case 4011:
                res = ctx.getString(R.string.errBelowIke11);
                break;
            case 4012:
                res = ctx.getString(R.string.errBelowIke12);
                break;
            case 4013:
                res = ctx.getString(R.string.errBelowIke13);
                break;
            case 4014:
                res = ctx.getString(R.string.errBelowIke14);
                break;
            case 4015:
                res = ctx.getString(R.string.errBelowIke15);
                break;
            case 4016:
                res = ctx.getString(R.string.errBelowIke16);
                break;
            case 4017:
                res = ctx.getString(R.string.errBelowIke17);
                break;
            case 4018:
                res = ctx.getString(R.string.errBelowIke18);
                break;
            case 4019:
                res = ctx.getString(R.string.errBelowIke19);
                break;
            case 4020:
                res = ctx.getString(R.string.errBelowIke20);
                break;
            case 4021:
                res = ctx.getString(R.string.errBelowIke21);
                break;
            case 4022:
                res = ctx.getString(R.string.errBelowIke22);
                break;
            case 4023:
                res = ctx.getString(R.string.errBelowIke23);
                break;
            case 4024:
                res = ctx.getString(R.string.errBelowIke24);
                break;
            case 4025:
                res = ctx.getString(R.string.errBelowIke25);
                break;
            case 4026:
                res = ctx.getString(R.string.errBelowIke26);
                break;
            case 4027:
                res = ctx.getString(R.string.errBelowIke27);
                break;
            case 4028:
                res = ctx.getString(R.string.errBelowIke28);
                break;
            case 4029:
                res = ctx.getString(R.string.errBelowIke29);
                break;
            case 4030:
                res = ctx.getString(R.string.errBelowIke30);
                break;
            case 4031:
                res = ctx.getString(R.string.errBelowIke31);
                break;
            case 4032:
                res = ctx.getString(R.string.errBelowIke32);
                break;
            case 4033:
                res = ctx.getString(R.string.errBelowIke33);
                break;
            case 4034:
                res = ctx.getString(R.string.errBelowIke34);
                break;
            case 4035:
                res = ctx.getString(R.string.errBelowIke35);
                break;
            case 4036:
                res = ctx.getString(R.string.errBelowIke36);
                break;
            case 4037:
                res = ctx.getString(R.string.errBelowIke37);
                break;
            // PKI
            case 100:
                res = ctx.getString(R.string.errBelowPkiClrErr);
                break;
            case 102008:
                res = ctx.getString(R.string.errBelowPki102008);
                break;
            // G3
            case 201:
                res = ctx.getString(R.string.errBelowG3NoModem);
                break;
            case 202:
                res = ctx.getString(R.string.errBelowG3Sim);
                break;
            case 203:
                res = ctx.getString(R.string.errBelowG3NoRespond);
                break;
            // Budget manager
            case 300:
                res = ctx.getString(R.string.errBelowBudMax);
                break;
            case 301:
                res = ctx.getString(R.string.errBelowBudProvider);
                break;
            // Any other value, including 0 and negative codes, lands here.
            default:
                res = "";
                break;
        }
        return res;
    }

    // Heading text for an error code; "Error: <code>" when the code is unknown
    public static String getAboveErrorText(final Context ctx, int err) {
        // Unlike the detail lookup, this result stays empty only for codes 0 and 2104. Every other
        // unmatched code gets the formatted fallback from the default branch.
        String res = "";
        switch (err) {
            // G3
            case 201:
            case 202:
            case 203:
                res = ctx.getString(R.string.errAbove3g);
                break;
            // Budget manager
            case 300:
            case 301:
                res = ctx.getString(R.string.errAboveBud);
                break;
            // ISDN
            case 1001:
            case 1002:
            case 1003:
            case 1004:
            case 1005:
            case 1006:
            case 1007:
            case 1008:
            case 1009:
                // The nine codes 1001 to 1009 that have detail texts all share this single
                // heading.
                res = ctx.getString(R.string.errAboveIsdn);
                break;
            // COMX
            case 1101:
            case 1102:
            case 1103:
            case 1104:
            case 1105:
            case 1106:
            case 1107:
                res = ctx.getString(R.string.errAboveCom);
                break;
            // PPPoE
            case 1201:
            case 1202:
                res = ctx.getString(R.string.errAbovePppoe);
                break;
            // L2TP
            case 1401:
            case 1402:
            case 1403:
            case 1404:
            case 1405:
            case 1406:
            case 1407:
            case 1408:
            case 1409:
            case 1410:
            case 1411:
                res = ctx.getString(R.string.errAboveVpn);
                break;
            // RAS
            case 1501:
            case 1502:
                res = ctx.getString(R.string.errAboveRas);
                break;
            // LCP
            case 2001:
            case 2002:
            case 2003:
                res = ctx.getString(R.string.errAboveLcp);
                break;
            // ECP
            case 2201:
            case 2202:
                res = ctx.getString(R.string.errAboveEcp);
                break;
            // PAP
            case 2101:
            case 2102:
            case 2103:
            case 2105:
            case 2106:
            case 2107:
            case 2108:
                res = ctx.getString(R.string.errAbovePap);
                break;
            // For 2104 the heading is empty even though getBelowErrorText returns a text for it,
            // so a caller showing both gets a detail with no heading.
            case 2104:
                res = "";
                break;
            // 2110 reaches the same PAP heading as 2101 to 2108 through a separate case. 2109 is
            // unmatched and becomes "Error: 2109".
            case 2110:
                res = ctx.getString(R.string.errAbovePap);
                break;
            // IPCP
            case 2501:
                res = ctx.getString(R.string.errAboveIpcp);
                break;
            // SSL
            case 2301:
            case 2302:
            case 2303:
            case 2304:
            case 2305:
            case 2306:
            case 2307:
            case 2308:
            case 2309:
            case 2310:
            case 2311:
            case 2312:
            case 2313:
                res = ctx.getString(R.string.errAboveSsl);
                break;
            // 2314 is grouped with SSL in the detail lookup but gets the PKI heading here, the
            // same heading used for codes 100 and 102008.
            case 2314:
                res = ctx.getString(R.string.errAbovePki);
                break;
            // LIC
            case 3001:
            case 3002:
            case 3003:
            case 3004:
            case 3005:
            case 3006:
                res = ctx.getString(R.string.errAboveLic);
                break;
            // 3020 to 3022 reach the same errAboveLic heading as 3001 to 3006, so these two case
            // groups give an identical result.
            case 3020:
            case 3021:
            case 3022:
                res = ctx.getString(R.string.errAboveLic);
                break;
            // ADM
            case 3101:
            case 3102:
                res = ctx.getString(R.string.errAboveGen);
                break;
            // Within ADM, only 3104 maps to errAboveAmd. 3101, 3102 and 3105 to 3107 share
            // errAboveGen, and 3103 is unmatched and becomes "Error: 3103".
            case 3104:
                res = ctx.getString(R.string.errAboveAmd);
                break;
            case 3105:
            case 3106:
            case 3107:
                res = ctx.getString(R.string.errAboveGen);
                break;
            // HTTP
            case 3201:
                res = ctx.getString(R.string.errAboveHttp);
                break;
            // IKE
            case 4001:
            // IKE headings split by value. 4001 to 4007 give errAboveIke1, 4008 to 4010 give
            // errAboveIke2, and 4011 to 4037 give errAboveVpn.
            case 4002:
            case 4003:
            case 4004:
            case 4005:
            case 4006:
            case 4007:
                res = ctx.getString(R.string.errAboveIke1);
                break;
            case 4008:
            case 4009:
            // 4010 has a heading here but no case in getBelowErrorText, so its detail text is "".
            case 4010:
                res = ctx.getString(R.string.errAboveIke2);
                break;
            case 4011:
            case 4012:
            case 4013:
            case 4014:
            case 4015:
            case 4016:
            case 4017:
            case 4018:
            case 4019:
            case 4020:
            case 4021:
            case 4022:
            case 4023:
            case 4024:
            case 4025:
            case 4026:
            case 4027:
            case 4028:
            case 4029:
            case 4030:
            case 4031:
            case 4032:
            case 4033:
            case 4034:
            case 4035:
            case 4036:
            case 4037:
                res = ctx.getString(R.string.errAboveVpn);
                break;
            // PKI
            case 100:
            case 102008:
                res = ctx.getString(R.string.errAbovePki);
                break;
            // no error
            case 0:
                res = "";
                break;
            // Unknown codes get a fixed English text built from the number, not a resource, so
            // this text is not localized. For example, 9999 gives "Error: 9999" and -5 gives
            // "Error: -5". ctx is not touched on this path or for code 0, so a null ctx still
            // works for these codes.
            default:
                res = "Error: " + err;
                break;
        }
        return res;
    }
}

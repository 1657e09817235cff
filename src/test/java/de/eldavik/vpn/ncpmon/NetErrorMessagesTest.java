/*
 * Checks the two texts NetErrorMessages gives for a code: getAboveErrorText returns the heading
 * and getBelowErrorText the detail line, and assertTexts compares both with the app's English
 * strings. The codes cover several families, cases where the two texts come from different groups,
 * and codes that have no text at all.
 */
package de.eldavik.vpn.ncpmon;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The heading and the detail line the main screen shows for a connection error code. */
@RunWith(RobolectricTestRunner.class)
public class NetErrorMessagesTest {

    private final Context ctx = RuntimeEnvironment.getApplication();

    private void assertTexts(int code, String heading, String detail) {
        assertEquals(heading, NetErrorMessages.getAboveErrorText(ctx, code));
        assertEquals(detail, NetErrorMessages.getBelowErrorText(ctx, code));
    }

    @Test
    public void codesOfSeveralFamilies() {
        // 4001 and 4020 share the same detail wording but carry different headings, so heading and
        // detail are looked up separately.
        assertTexts(1003, "ISDN error", "The ISDN connection failed (code 1003).");
        assertTexts(202, "Mobile network error", "The SIM card is missing or locked.");
        assertTexts(3001, "Licence error", "The licence check failed (code 3001).");
        assertTexts(3104, "Administration error", "The administration request failed (code 3104).");
        assertTexts(4001, "IKE error", "The IKE negotiation failed (code 4001).");
        assertTexts(4020, "VPN error", "The IKE negotiation failed (code 4020).");
    }

    @Test
    public void codesWhoseTwoTextsComeFromDifferentGroups() {
        // 2314 is an SSL detail under the certificate heading.
        assertTexts(2314, "Certificate error", "The SSL connection failed (code 2314).");
        // 2104 has a detail but no heading; 4010 a heading but no detail.
        assertTexts(2104, "", "The user authentication failed (code 2104).");
        assertTexts(4010, "IKE policy error", "");
    }

    @Test
    public void noErrorAndUnknownCodes() {
        // 0 yields two empty strings, while an unknown code such as 5000, 2109 or -1 gets "Error:
        // " plus the number as its heading and an empty detail.
        assertTexts(0, "", "");
        assertTexts(5000, "Error: 5000", "");
        assertTexts(2109, "Error: 2109", "");
        assertTexts(-1, "Error: -1", "");
    }
}

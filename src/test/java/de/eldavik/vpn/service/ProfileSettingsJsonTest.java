/*
 * Round-trips a ncpmonlibProfileSettings through getJsonKnoxString and setValuesFromJsonKnox, and
 * checks that an import lacking the advanced or vendor object is refused.
 */
package de.eldavik.vpn.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A profile's JSON export and import. */
@RunWith(RobolectricTestRunner.class)
public class ProfileSettingsJsonTest
{
	/**
	 * Fails the test at once if the exported JSON cannot be imported again.
	 */
	private static ncpmonlibProfileSettings reimport(ncpmonlibProfileSettings profile)
	{
		ncpmonlibProfileSettings copy = new ncpmonlibProfileSettings();
		assertTrue(copy.setValuesFromJsonKnox(profile.getJsonKnoxString()));
		return copy;
	}

	@Test
	public void reimportKeepsTheExportedSettings()
	{
		ncpmonlibProfileSettings profile = new ncpmonlibProfileSettings();
		profile.profileName = "Office";
		// The zero value is checked first and 14 afterwards, so both a zero and a nonzero group
		// survive the round trip.
		profile.pfsGroup = 0;
		profile.enableDpd = true;
		profile.knoxConType = "keepon";
		profile.ikeIdType = 9;
		ncpmonlibProfileSettings copy = reimport(profile);
		assertEquals(0, copy.pfsGroup);
		assertTrue(copy.enableDpd);
		assertEquals("keepon", copy.knoxConType);
		assertEquals(9, copy.ikeIdType);

		profile.pfsGroup = 14;
		assertEquals(14, reimport(profile).pfsGroup);
	}

	@Test
	public void importWithoutAdvancedOrVendorObjectFails()
	{
		// Has vendor but no advanced object under ipsec.
		assertFalse(new ncpmonlibProfileSettings().setValuesFromJsonKnox("{\"KNOX_VPN_PARAMETERS\":{"
				+ "\"profile_attribute\":{\"profileName\":\"Office\"},\"ipsec\":{\"basic\":{}},\"vendor\":{}}}"));
		// Has advanced but no vendor object.
		assertFalse(new ncpmonlibProfileSettings().setValuesFromJsonKnox("{\"KNOX_VPN_PARAMETERS\":{"
				+ "\"profile_attribute\":{\"profileName\":\"Office\"},\"ipsec\":{\"basic\":{},\"advanced\":{}}}}"));
	}
}

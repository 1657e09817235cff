/*
 * Holds the indicator values for the user interface as plain ints, all starting at 0, with the
 * constant groups by prefix giving the codes for the card, PIN, firewall and tunnel picture
 * indicators. Nothing here checks that an assigned value matches a constant.
 */
package de.eldavik.vpn.service;

public class ncpmonlibGuiFlags
{
	public static final int E_CCARD_OFF = 0;
	public static final int E_CCARD_NOTPRESENT = 1;
	public static final int E_CCARD_PRESENT = 2;

	public static final int E_PIN_OFF = 0;
	public static final int E_PIN_GREEN = 1;
	public static final int E_PIN_RED = 2;
	
	public static final int E_FW_UNFRIENDLY_IN = 0;
	public static final int E_FW_UNFRIENDLY_EXTENDED = 0;
	public static final int E_FW_FRIENDLY_IN = 0;
	public static final int E_FW_FRIENDLY_EXTENDED = 0;
	public static final int E_FW_UNFRIENDLY_INOUT = 0;
	public static final int E_FW_FRIENDLY_INOUT = 0;
	public static final int E_FW_OFF = 0;

	public static final int PICTURE_TUNNEL_NAS_GREEN = 1;
	public static final int PICTURE_TUNNEL_NAS_YELLOW = 2;
	public static final int PICTURE_TUNNEL_VPN_GREEN = 3;
	public static final int PICTURE_TUNNEL_VPN_YELLOW = 4;

	public int iCardState = 0;		// Chipkart; siehe E_CCARD_*
	public int iPin = 0;			// Chipkart-Pin; siehe E_PIN_*
	public int iFw = 0;				// Personal Firewall
	public int iLink = 0;			// Datenleitung
	public int iAuth = 0;			// Authentisierung
	public int iCrypt = 0;			// Konvertierung
	public int iComp = 0;			// Komprimierung
	
	// Erweiterung für Path-Finder
	public int iPathFinder = 0;		// Verbindungsweg des Tunnels
	
	// Erweiterung für ep-sec
	public int iEpSec = 0;
	
	// EAP
	public boolean iEapEnabled = false;
	/**
	 * iEapState and iEapType have no named constants in this class and start at 0 like the other
	 * indicators.
	 */
	public int iEapState = 0;
	public int iEapType = 0;
	
	public void setLink(int id)
	{
		// Changes only this object's iLink; the separate iLink field on ncpmonlib is left as it
		// is.
		iLink = id;
	}
}

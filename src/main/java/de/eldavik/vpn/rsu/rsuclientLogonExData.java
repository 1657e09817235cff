package de.eldavik.vpn.rsu;

/**
 * Passed to LogonEx as its callback object; fields marked in are inputs.
 */
public class rsuclientLogonExData {
    public int SWProduct          = 0;
    public int AddProdInfo        = 0;
    public String SWVersion       = new String("");         // in:  Software version
    public int SWSPNr             = 0;                      // in:  Servicepack number
    public String SwBuild         = new String("");         // in:  Software build number
    public String RsuCfgId        = new String("");         // in:  RSU Config id/profile
    public int OEMNr              = 0;
    public int ConnectOverVpn     = 0;                      // in:  if we're already connected to the RSU server over a VPN connection
    public int ClientVersion      = 0;                      // in:  VPN Client version

    /**
     * Starts true; as the only Out field, native code is expected to write the result here.
     */
    public boolean OutCancel      = true;
}

/*
 * Holds one certificate configuration entry whose pkiType is one of the CERTTYP_* codes 0 to 9;
 * the constructor starts it with empty strings, id 0 and CERTTYP_NONE.
 */
package de.eldavik.vpn.service;

public class ncpmonlibCertConfInfo
{
	public static final int CERTTYP_NONE = 0;
	
	public static final int CERTTYP_SMARTCARD = 1;
	
	public static final int CERTTYP_PKCS12FILE = 2;
	
	public static final int CERTTYP_PKCS11 = 3;
	
	public static final int CERTTYP_ENTRUST = 4;
	
	public static final int CERTTYP_CSP = 5;
	
	public static final int CERTTYP_DATEV = 6;
	
	public static final int CERTTYP_NCPPKIPROV = 7;
	
	public static final int CERTTYP_CSP_USER = 8;
	
	public static final int CERTTYP_KEYCHAIN = 9;
	
	public String configName;
	public int configId;
	public int pkiType;
	public String userP12FileName;
	
	public ncpmonlibCertConfInfo() {
		configName = "";
		userP12FileName = "";
		configId = 0;
		pkiType = CERTTYP_NONE;
	}
	
	public void setValues(String configName, int configId, int pkiType, String userP12FileName){
		// Both strings must be non-null, because new String(null) throws NullPointerException; the
		// fields receive fresh String copies.
		this.configName = new String(configName);
		this.userP12FileName = new String(userP12FileName);
		this.configId = configId;
		this.pkiType = pkiType;
	}

}

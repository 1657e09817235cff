/*
 * Holds certificate details as plain strings, each starting empty rather than null, for passing to
 * GetCertData.
 */
package de.eldavik.vpn.service;

public class ncpcfgdlCertData { 
	public String issuer;
	public String commonName;
	public String fingerprintSHA1;
	public String fingerprintSHA256;
	public String validTo;

	public String SAN;

	public ncpcfgdlCertData() {
		issuer = "";
		commonName = "";
		fingerprintSHA1 = "";
		fingerprintSHA256 = "";
		validTo = "";
		SAN = "";
	}
}

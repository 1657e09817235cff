/*
 * Carries the newFiles flag for RequestPackage and RequestPackageEx; it starts as false.
 */
package de.eldavik.vpn.rsu;

public class rsuclientRequestPkgRet {
    public boolean newFiles = false;
}

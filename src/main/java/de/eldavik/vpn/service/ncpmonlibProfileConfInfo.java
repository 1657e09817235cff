/*
 * Pairs a profile name with its lock value. setValues replaces both and copies the name into a new
 * String.
 */
package de.eldavik.vpn.service;

public class ncpmonlibProfileConfInfo {

    public String profileName = "";
    public int entryLocks = 0;

    public void setValues(String valProfileName, int valEntryLocks) {
        this.profileName = new String(valProfileName);
        this.entryLocks = valEntryLocks;
    }


}

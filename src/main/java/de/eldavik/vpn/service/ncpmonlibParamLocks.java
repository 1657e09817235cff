/*
 * Stores three int lock values, one per page, and each can be read or replaced on its own. The
 * no-argument constructor starts all three at 0.
 */
package de.eldavik.vpn.service;

public class ncpmonlibParamLocks {

    private int page1;
    private int page2;
    private int page3;

    public ncpmonlibParamLocks() {
        this.page1 = 0;
        this.page2 = 0;
        this.page3 = 0;
    }

    public ncpmonlibParamLocks(int page1, int page2, int page3) {
        this.page1 = page1;
        this.page2 = page2;
        this.page3 = page3;
    }

    public int GetLocksPage1() {
        return this.page1;
    }

    public int GetLocksPage2() {
        return this.page2;
    }

    public int GetLocksPage3() {
        return this.page3;
    }

    /**
     * Stores the value as given with no range check and always returns true, so the result carries
     * no information.
     */
    public boolean SetLocksPage1(int page1) {
        this.page1 = page1;
        return true;
    }

    public boolean SetLocksPage2(int page2) {
        this.page2 = page2;
        return true;
    }

    public boolean SetLocksPage3(int page3) {
        this.page3 = page3;
        return true;
    }


}

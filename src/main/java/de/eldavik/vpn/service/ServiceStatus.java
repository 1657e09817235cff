package de.eldavik.vpn.service;

/**
 * Snapshot of the state the configuration screen needs: the parameter locks in effect (page 1 of
 * the locks in LicenseInfo, none while the parameters are unlocked) and whether the engine's
 * connection is up.
 */
public class ServiceStatus {

    // parameter locks page 1; 0x10 locks the profile list
    public int flags;
    public boolean connected;

    /**
     * Returns a new snapshot each call; the fields hold the values read at call time and don't
     * follow later changes.
     */
    public static ServiceStatus getStatus() {
        ServiceStatus status = new ServiceStatus();
        LicenseInfo info = LicenseInfo.getInstance();
        // While spareFlag is set there are no locks, so flags is 0; otherwise flags is
        // versionMajor.
        status.flags = info.spareFlag ? 0 : info.versionMajor;
        // the engine's button state 2 is connected (ncpmonlib.SetButtonState)
        status.connected = (ncpmonlib.lastConnectionState == 2);
        return status;
    }
}

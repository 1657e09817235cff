package de.eldavik.vpn.rsu;

/**
 * Inputs are filled before RequestLicense or WriteLlsInfo; ret* fields hold results written back
 * by the native side.
 */
public class rsuclientLlsData {
    //## Last license server check time
    public int llsLastCheck;

    public String llsAddress = "";

    //## License Server Port
    public int llsPort = 0;

    public String serialNumber = "";

    //## LLS Authentication Code
    public String llsAuthCode = "";

    //## LLS Secrets
    public String llsSecret1 = "";
    public String llsSecret2 = "";
    public String llsSecret3 = "";
    public String llsSecret4 = "";
    public String llsSecret5 = "";

    public String bundleSerialNumber = "";

    //## LLS Check Intervall on Connect Failed
    public int llsCheckIntervalFailed = 0;

    //## LLS Check Intervall on Connect Success
    public int llsCheckIntervalSuccess = 0;

    //## LLS internal next check, time
    public int llsNextCheck = 0;

    //## LLS internal next step
    public int llsState = 0;

    /**
     * The ret* fields below are outputs, filled in by the native side after the request.
     */
    public int retAction = 0;

    public String retSerialNumber = "";

    public String retLicenseKey = "";

    public String retSecret = "";

    public int retTimeToRun = 0;

    public int retConFailedIntervall = 0;

    public int retConSuccessIntervall = 0;

    public String retProdName = "";

    public int retVersionNumber = 0;

    public int retProdNumber = 0;

    public int retLicData = 0;

    public String retProdVerStr = "";

    public String retLicense1 = "";

    public String retLicense2 = "";

    public String retLicense3 = "";

    /**
     * Package-private, so only classes in this package can create one.
     */
    rsuclientLlsData() {}
}

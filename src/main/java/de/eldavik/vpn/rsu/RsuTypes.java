/*
 * Plain mutable holder classes nested in one container, for status, connection, error, sync,
 * check, config, request, credential and option values. Each field starts as false, 0 or an empty
 * string, and each constructor is package-private, so only code in de.eldavik.vpn.rsu can create
 * instances with new.
 */
package de.eldavik.vpn.rsu;

public class RsuTypes {
    public static class StatusFlags {
        public int resultCode = 0;
        public boolean newData = false;
        public boolean updated = false;
        public boolean failed = false;
        public boolean configChanged = false;
        public boolean certificateChanged = false;
        /**
         * Package-private, as in every nested class here, so instances come only from this
         * package.
         */
        StatusFlags() {}
    }

    public static class Flags {
        public boolean connected = false;
        public boolean trySecondAddress = false;
        Flags() {}
    }

    public static class ErrorInfo {
        public boolean ok = false;
        /**
         * Starts empty rather than null, so a reader can use the message without a null check even
         * if nothing was set.
         */
        public String message = "";
        public int checkInterval = 0;
        ErrorInfo() {}
    }

    public static class SyncState {
        public boolean active = false;
        public boolean done = false;
        public int checkInterval = 0;
        SyncState() {}
    }

    public static class CheckResult {
        public boolean valid = false;
        public int nextCheckTime = 0;
        CheckResult() {}
    }

    public static class ConfigFlags {
        public boolean running = false;
        public boolean paused = false;
        public int mode = 0;
        ConfigFlags() {}
    }

    public static class RequestInfo {
        public boolean startUpdate = false;
        /**
         * Both host strings start empty rather than null, so an unset second address is an empty
         * string.
         */
        public String host = "";
        public String secondHost = "";
        public String userId = "";
        public int port = 0;
        public int flags = 0;
        public boolean ready = false;
        RequestInfo() {}
    }

    public static class Credentials {
        public boolean valid = false;
        public String lanIp1 = "";
        public String lanIp2 = "";
        public String lanId = "";
        Credentials() {}
    }

    public static class Option {
        public boolean ready = false;
        public int size = 0;
        Option() {}
    }
}

/*
 * Holds one proxy entry: an index, flags and five text fields, each of which starts empty.
 * setValues fills every field at once through the single-field setters.
 */
package de.eldavik.vpn.service;

public class ncpmonlibPathFinderProxyData {

    private int index = 0;
    private int flags = 0;
    private String name = "";
    private String ipAddress = "";
    private String port = "";
    private String userId = "";
    private String password = "";

    public ncpmonlibPathFinderProxyData() { /* empty */ }

    /**
     * Passes each argument to its setter in declaration order. A null text argument makes new
     * String throw NullPointerException, and the fields set before it stay changed.
     */
    public void setValues(int index, int flags, String name, String ipAddress, String port, String userId, String password) {
        this.setIndex(index);
        this.setFlags(flags);
        this.setName(name);
        this.setIpAddress(ipAddress);
        this.setPort(port);
        this.setUserId(userId);
        this.setPassword(password);
    }

    public int getIndex() {
        return index;
    }

    public int getFlags() {
        return flags;
    }

    public String getName() {
        return name;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public String getPort() {
        return port;
    }

    public String getUserId() {
        return userId;
    }

    public String getPassword() {
        return password;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    /**
     * Copies the text into a new String object rather than keeping the caller's reference. The
     * other text setters do the same.
     */
    public void setName(String name) {
        this.name = new String(name);
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = new String(ipAddress);
    }

    public void setPort(String port) {
        this.port = new String(port);
    }

    public void setUserId(String userId) {
        this.userId = new String(userId);
    }

    public void setPassword(String password) {
        this.password = new String(password);
    }


}

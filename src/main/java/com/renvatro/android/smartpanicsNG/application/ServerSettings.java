package com.renvatro.android.smartpanicsNG.application;

/**
 * The server the app talks to and the user registered on it. RenvaTroApplication fills it from
 * the server table (loadConfigFromDatabase) and saves it there (saveServerConfig). The ip holds
 * the host with its scheme, e.g. "http://127.0.0.1", and the port is kept apart as text.
 */
public class ServerSettings {

    private String ip;
    private String port;
    private String name;
    private String phone;

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getPort() {
        return port;
    }

    public void setPort(String port) {
        this.port = port;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    /**
     * The login identifies the user by the registered name and phone, so they are the
     * credentials.
     */
    public String getUsername() {
        return name;
    }

    public String getPassword() {
        return phone;
    }
}

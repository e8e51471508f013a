package app.login.model;

import d9.c_2;

import java.util.List;

/**
 * Account data from the SmartPanic section. The int fields keep Java's default of 0 unless they
 * are set.
 */
public class SmartPanicConfig {

    @c_2("idcuenta")
    private int accountId;
    @c_2("grupoid")
    private String groupId;
    @c_2("awccusertoken")
    private String userToken;
    @c_2("telefono")
    private String phone;
    @c_2("awccUserId")
    private int awccUserId;
    @c_2("nombre")
    private String name;
    /**
     * When present, this config takes precedence over the top-level Config in every LoginResponse
     * getConfig* accessor.
     */
    @c_2("config")
    private AccountConfig config;
    /**
     * Starts as an empty string so it is non-null even when the field is never set.
     */
    @c_2("tel_idKey")
    private String telKey = "";
    @c_2("appVersions")
    private List<String> appVersions;
    @c_2("cue_clinea")
    private String lineId;

    public int getAwccUserId() {
        return awccUserId;
    }

    public String getUserToken() {
        return userToken;
    }

    public AccountConfig getConfig() {
        return config;
    }

    public String getLineId() {
        return lineId;
    }

    public String getGroupId() {
        return groupId;
    }

    public int getAccountId() {
        return accountId;
    }

    public String getName() {
        return name;
    }

    /**
     * An explicit null is also mapped to an empty string, so callers never receive null here.
     */
    public String getTelKey() {
        if(telKey == null) {
            return "";
        }
        return telKey;
    }

    public String getPhone() {
        return phone;
    }

    public void setUserToken(String userToken) {
        this.userToken = userToken;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public void setAccountId(int accountId) {
        this.accountId = accountId;
    }

    /**
     * telKey is not included in this output.
     */
    @Override
    public String toString() {
        return "SmartPanic{" +
                "idcuenta = '" + accountId + '\'' +
                ",grupoid = '" + groupId + '\'' +
                ",awccusertoken = '" + userToken + '\'' +
                ",telefono = '" + phone + '\'' +
                ",awccUserId = '" + awccUserId + '\'' +
                ",nombre = '" + name + '\'' +
                ",config = '" + config + '\'' +
                ",appVersions = '" + appVersions + '\'' +
                ",cueCLinea = '" + lineId + '\'' +
                "}";
    }
}

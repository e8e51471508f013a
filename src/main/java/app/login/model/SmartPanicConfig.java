/*
 * Gson model of the SmartPanic account block, with each field filled from the JSON key named on
 * its annotation. Its nested config is the source LoginResponse checks before its own top-level
 * config. Most getters return the raw values; getTelKey, getHost and getPort add null handling.
 */
package app.login.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class SmartPanicConfig {

    /**
     * These are primitive ints, so a missing idcuenta or awccUserId leaves 0 rather than null.
     */
    @SerializedName("idcuenta")
    private int accountId;
    @SerializedName("grupoid")
    private String groupId;
    @SerializedName("awccusertoken")
    private String userToken;
    @SerializedName("telefono")
    private String phone;
    @SerializedName("awccUserId")
    private int awccUserId;
    @SerializedName("nombre")
    private String name;
    @SerializedName("config")
    private AccountConfig config;
    /**
     * The "" default survives only when the key is absent. An explicit JSON null overwrites it,
     * and getTelKey turns that null back into "".
     */
    @SerializedName("tel_idKey")
    private String telKey = "";
    @SerializedName("appVersions")
    private List<String> appVersions;
    @SerializedName("cue_clinea")
    private String lineId;

    public int getAwccUserId() {
        return awccUserId;
    }

    public String getUserToken() {
        return userToken;
    }

    /**
     * Same type as LoginResponse's top-level Config; getHost and getPort below read from it.
     */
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

    public String getTelKey() {
        if(telKey == null) {
            return "";
        }
        return telKey;
    }

    public String getPhone() {
        return phone;
    }

    /**
     * The server named by this account's own config, or null when it names none.
     */
    public String getHost() {
        return config != null ? config.getHost() : null;
    }

    /**
     * The port of getHost() as text, or null when the config has none (-1).
     */
    public String getPort() {
        return config != null && config.getPort() != -1 ? String.valueOf(config.getPort()) : null;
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
     * Labels follow the JSON keys except lineId, which prints as cueCLinea; telKey is not printed.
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

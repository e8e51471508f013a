package app.login.model;

import com.google.gson.annotations.SerializedName;

/**
 * The account configuration that the login answers, at the top level ("Config") and inside the
 * SmartPanic section ("config"). A missing String is null; a missing int is -1.
 */
public class AccountConfig {

    @SerializedName("statusCode")
    private String statusCode;
    @SerializedName("sessionTimeout")
    private String sessionTimeout;
    @SerializedName("url")
    private String url;
    @SerializedName("host")
    private String host;
    @SerializedName("port")
    private int port = -1;
    @SerializedName("user")
    private String user;
    @SerializedName("retries")
    private String retries;
    @SerializedName("delay")
    private String delay;
    @SerializedName("token")
    private String token;
    @SerializedName("region")
    private String region;
    @SerializedName("limit")
    private int limit = -1;
    @SerializedName("label")
    private String label;
    @SerializedName("level")
    private String level;
    @SerializedName("mode")
    private String mode;
    @SerializedName("key")
    private String key;
    @SerializedName("offset")
    private int offset = -1;
    @SerializedName("scope")
    private String scope;
    @SerializedName("secret")
    private String secret;
    @SerializedName("prefix")
    private String prefix;
    @SerializedName("suffix")
    private String suffix;

    public String getStatusCode() {
        return statusCode;
    }

    public String getSessionTimeout() {
        return sessionTimeout;
    }

    public String getUrl() {
        return url;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public String getUser() {
        return user;
    }

    public String getRetries() {
        return retries;
    }

    public String getDelay() {
        return delay;
    }

    public String getToken() {
        return token;
    }

    public String getRegion() {
        return region;
    }

    public int getLimit() {
        return limit;
    }

    public String getLabel() {
        return label;
    }

    public String getLevel() {
        return level;
    }

    public String getMode() {
        return mode;
    }

    public String getKey() {
        return key;
    }

    public int getOffset() {
        return offset;
    }

    public String getScope() {
        return scope;
    }

    public String getSecret() {
        return secret;
    }

    public String getPrefix() {
        return prefix;
    }

    public String getSuffix() {
        return suffix;
    }
}
